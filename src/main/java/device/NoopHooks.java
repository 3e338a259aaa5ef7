/*
 * Provides static attach and detach hooks whose bodies do nothing.
 */
package device;

import android.content.Context;

public class NoopHooks {

    public static void onAttach(Context context) {
    }

    public static void onDetach(Context context) {
    }
}
