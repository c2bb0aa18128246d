package pelvarix;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the device's hardware offers the MRAID features.
 */
public final class DeviceCapabilities {
    public static DeviceCapabilities instance = null;
    public final PackageManager packageManager;

    public DeviceCapabilities(Context context) {
        this.packageManager = context.getPackageManager();
    }

    public static DeviceCapabilities getInstance(Context context) {
        // Created lazily without locking; the first caller's context supplies the package manager.
        if (instance == null) {
            instance = new DeviceCapabilities(context);
        }
        return instance;
    }

    public boolean isTelephonySupported() {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
