/*
 * Decides whether runtime permissions apply and are granted on the running Android version. A
 * static table holds the first SDK level at which some permissions are checked; any permission
 * missing from it counts as supported. hasAllPermissions reads that table through
 * isPermissionSupported before asking hasPermission for the grant state, so permissions that don't
 * apply on older systems never cause a failure. shouldShowRationale is separate and only asks the
 * activity whether an explanation should be shown before requesting.
 */
package app.util;

import android.support.v4.app.ActivityCompat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.SimpleArrayMap;

/**
 * Utilities for app permissions.
 */
public final class PermissionUtils {

    /**
     * The capacity of 9 equals the number of entries the static block puts in, so the map does not
     * have to grow.
     */
    public static final SimpleArrayMap<String, Integer> permissionMinSdk = new SimpleArrayMap<>(9);

    static {
        // minimum SDK level from which each permission is checked
        permissionMinSdk.put("com.android.voicemail.permission.ADD_VOICEMAIL", Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        permissionMinSdk.put("android.permission.BODY_SENSORS", Build.VERSION_CODES.KITKAT_WATCH);

        permissionMinSdk.put("android.permission.READ_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        permissionMinSdk.put("android.permission.WRITE_EXTERNAL_STORAGE", Build.VERSION_CODES.JELLY_BEAN);
        permissionMinSdk.put("android.permission.USE_SIP", Build.VERSION_CODES.GINGERBREAD);
        permissionMinSdk.put("android.permission.WRITE_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        //special permissions
        permissionMinSdk.put("android.permission.SYSTEM_ALERT_WINDOW", Build.VERSION_CODES.M);
        permissionMinSdk.put("android.permission.WRITE_SETTINGS", Build.VERSION_CODES.M);

        permissionMinSdk.put("android.permission.READ_SMS", Build.VERSION_CODES.M);
    }

    /**
     * Check whether the specified permission applies on the current Android version.
     * Permissions without a listed minimum SDK are always treated as supported.
     *
     */
    public static boolean isPermissionSupported(String permission) {
        // A null lookup means there is no listed minimum, and the permission is then treated as
        // supported on every level.
        Integer minSdk = permissionMinSdk.get(permission);
        // For example, BODY_SENSORS is listed at KITKAT_WATCH (20), so a device on KITKAT (19)
        // gets false here.
        return minSdk == null || Build.VERSION.SDK_INT >= minSdk;
    }

    /**
     * Returns true for an empty argument list, and it skips permissions that are unsupported on
     * this SDK. It stops at the first supported permission that is not granted.
     */
    public static boolean hasAllPermissions(Context context, String... permissions) {
        boolean hasAll = true;
        for (String permission : permissions) {
            if (isPermissionSupported(permission) && !hasPermission(context, permission)) {
                hasAll = false;
                break;
            }
        }
        return hasAll;
    }

    /**
     * Any RuntimeException thrown by the check is swallowed, and the permission is then reported
     * as not granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean hasPermission = false;
        try {
            hasPermission = PermissionChecker.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
        }
        return hasPermission;
    }

    /**
     * Returns true as soon as any one permission needs a rationale, and false for an empty list.
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        boolean show = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                show = true;
                break;
            }
        }
        return show;
    }
}
