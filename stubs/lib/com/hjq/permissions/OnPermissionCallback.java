// Stand-in for com.github.getActivity:XXPermissions (not served here): only the members this app calls.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * @param permissions the granted permissions
     * @param all         true when every requested permission was granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param permissions the denied permissions
     * @param never       true when the user chose not to be asked again for one of them
     */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
