// Stand-in for XXPermissions' com.hjq.permissions.OnPermissionCallback (XXPermissions library, not
// served by Maven Central): the granted and the denied part of a request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    void onGranted(List<String> permissions, boolean allGranted);

    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
