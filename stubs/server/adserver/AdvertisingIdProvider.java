// Stand-in for the device's advertising-id provider (Google Play services' bound service, which a
// JVM run doesn't have): it answers the id and limit-ad-tracking calls and counts them. A run
// registers it with Robolectric so that bindService reaches it.
package adserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

public final class AdvertisingIdProvider extends Binder {
    public static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    public static final String PACKAGE = "com.google.android.gms";
    public static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public final String advertisingId;
    public final boolean limitAdTracking;
    public volatile int calls = 0;

    public AdvertisingIdProvider(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    /**
     * Makes bindService with the provider's intent connect to this binder.
     */
    public AdvertisingIdProvider register(Application application) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".ads.identifier.service.AdvertisingIdService"), this);
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        calls++;
        switch (code) {
            case 1:
                reply.writeNoException();
                reply.writeString(advertisingId);
                return true;
            case 2:
                reply.writeNoException();
                reply.writeInt(limitAdTracking ? 1 : 0);
                return true;
            default:
                return false;
        }
    }
}
