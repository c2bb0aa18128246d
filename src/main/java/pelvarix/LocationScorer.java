/*
 * Checks which Android permissions the host app holds, through a weakly held Context. Each has*
 * method asks about one permission, and each bits method combines a pair into a value from 0 to 3.
 * All of them go through isPermissionGranted, which answers false once the Context is gone or a
 * lookup throws.
 */
package pelvarix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

public final class LocationScorer {
    /**
     * Weak so the checker does not keep a Context alive; once it is cleared, every check returns
     * false.
     */
    public WeakReference<Context> contextRef;


    public LocationScorer(Context context) {
        contextRef = new WeakReference<>(context);
    }

    ///////////////////////////////////////////////////////////////////////////
    //  permission
    ///////////////////////////////////////////////////////////////////////////
    public boolean hasAccountsPermission() {
        return isPermissionGranted(true, Manifest.permission.GET_ACCOUNTS);
    }

    public boolean hasNetworkStatePermission() {
        return isPermissionGranted(true, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public boolean hasPhoneStatePermission() {
        return isPermissionGranted(true, Manifest.permission.READ_PHONE_STATE);
    }

    public boolean hasWifiStatePermission() {
        return isPermissionGranted(true, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public boolean hasChangeWifiPermission() {
        return isPermissionGranted(true, Manifest.permission.CHANGE_WIFI_STATE);
    }

    /**
     * READ adds 1 and WRITE adds 2: both give 3, WRITE alone gives 2, neither gives 0.
     */
    public int getStoragePermissionBits() {
        int bits = 0;
        if (isPermissionGranted(true, Manifest.permission.READ_EXTERNAL_STORAGE))
            bits += 1;
        if (isPermissionGranted(true, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            bits += 2;
        return bits;
    }

    /**
     * Coarse adds 1 and fine adds 2, so fine alone gives 2 and both give 3.
     */
    public int getLocationPermissionBits() {
        int bits = 0;
        if (isPermissionGranted(true, Manifest.permission.ACCESS_COARSE_LOCATION))
            bits += 1;
        if (isPermissionGranted(true, Manifest.permission.ACCESS_FINE_LOCATION))
            bits += 2;
        return bits;
    }


    /**
     * With checkAll true, every listed permission must be granted; with false, one suffices. Each
     * is checked against the app's own package name, and the logging line calls checkPermission a
     * second time. With no permissions passed, both counts are 0, so the result is true.
     */
    public final boolean isPermissionGranted(boolean checkAll, String... permissions) {
        int grantedCounts = 0;
        int permissionLength;
        // If the Context is collected after this test, a later get() returns null; the resulting
        // exception is caught below and yields false.
        if (contextRef == null || contextRef.get() == null)
            return false;
        try {
            PackageManager packageManager = contextRef.get().getPackageManager();
            String packageName = contextRef.get().getPackageName();

            for (String permission : permissions) {
                Logger.verbose("PermissionHelper", "packageManager.checkPermission(" + permission + ", " + packageName + ") : " + packageManager.checkPermission(permission, packageName));
                if (packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
                    grantedCounts++;
                }
            }
            permissionLength = permissions.length;
            Logger.verbose("PermissionHelper", "grantedCounts : " + grantedCounts);
            Logger.verbose("PermissionHelper", "permissionLength : " + permissionLength);
        } catch (Exception e) {
            Logger.verbose("PermissionHelper", "isPermissionGranted exception, return false");
            return false;
        }

        return (!checkAll && grantedCounts > 0) || grantedCounts == permissionLength;
    }
}
