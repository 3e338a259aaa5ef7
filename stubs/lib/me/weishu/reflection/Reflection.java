// Stand-in for me.weishu:free_reflection (not served here). It lifts the hidden-API restrictions on
// a device; under this host there are none to lift.
package me.weishu.reflection;

import android.content.Context;

public class Reflection {

    /**
     * @return 0 on success
     */
    public static int unseal(Context context) {
        return 0;
    }
}
