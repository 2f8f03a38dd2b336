/*
 * Gathers permission names in a static set, then asks the activity to grant those not yet granted.
 * Below Android M it returns at once, since permissions there are granted at install.
 */
package org.alrofen.mini;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PermissionRequester {
    public static final String TAG = "PermissionRequester";
    /**
     * Shared and never cleared, so adding a name twice stores it once and each request rechecks
     * everything added so far.
     */
    private static HashSet<String> permissions = new HashSet<>();

    private PermissionRequester() {
    }

    public static void addPermissionToRequest(String perm) {
        permissions.add(perm);
    }

    public static void requestPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String perm : permissions) {
            if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (!missing.isEmpty()) {
            String[] permissionsArray = missing.toArray(new String[missing.size()]);
            Log.d(TAG, "Requesting permissions:");
            for (String permission : permissionsArray) {
                Log.d(TAG, permission);
            }
            // Request code 1. The answer arrives asynchronously in the activity's permission
            // result callback.
            activity.requestPermissions(permissionsArray, 1);
        }
    }
}
