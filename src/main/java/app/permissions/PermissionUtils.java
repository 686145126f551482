/*
 * Stateless static checks for runtime permission flows: whether request results are all grants,
 * whether any permission needs a rationale, and whether the context already holds every
 * permission.
 */
package app.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Checks for the runtime permission flows.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * True when there is at least one result and every one is a grant.
     */
    public static boolean isGranted(int[] grantResults) {
        // An empty array counts as denied rather than as vacuously granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first permission that needs a rationale; an empty array gives false.
     */
    public static boolean shouldShowRationale(Fragment fragment, String[] permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first permission not held; an empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
