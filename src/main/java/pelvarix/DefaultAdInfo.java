package pelvarix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's advertising id and limit-ad-tracking flag, asked of the advertising-id service
 * (Google Play services' bound service) and kept with the time they were read in the
 * "_vpon_advertisingId" preferences. DeviceInfo reads them through AdInfo:
 * isFinished - an id is kept; isValid - the id is due for a refresh; getId - asks for the id;
 * isMuted - a flag is kept; isReady - the flag came from the service; isExpired - the flag is due
 * for a refresh; play - asks for the flag.
 */
public class DefaultAdInfo implements AdInfo {
    public static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    public static final String SERVICE_PACKAGE = "com.google.android.gms";
    public static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    public static final int TRANSACTION_GET_ID = 1;
    public static final int TRANSACTION_IS_LIMIT_AD_TRACKING = 2;
    /**
     * A kept value is used for a day before the service is asked again.
     */
    public static final long LIFETIME = 86400000L;
    /**
     * How long ask waits for the binding: 5000 ms, five seconds.
     */
    public static final long BIND_TIMEOUT = 5000L;

    public final Context context;
    public final SharedPreferences preferences;

    public DefaultAdInfo(Context context) {
        // Binding uses the application context, so the binding is not tied to the caller's
        // lifetime.
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences("_vpon_advertisingId", Context.MODE_PRIVATE);
    }

    @Override
    public AdFormat getFormat() {
        // With nothing kept, this gives an empty id with tracking limited.
        return new AdFormat(preferences.getString("advertising_id", ""),
                preferences.getBoolean("limit_ad_tracking", true));
    }

    @Override
    public boolean isFinished() {
        return preferences.contains("advertising_id");
    }

    @Override
    public boolean isValid() {
        // With no time kept the read gives 0, so an id that was never read is always due.
        return System.currentTimeMillis() - preferences.getLong("advertising_id_time", 0L) >= LIFETIME;
    }

    /**
     * Asks the service for the id and keeps it; returns it, or null when the service can't answer.
     */
    @Override
    public String getId() {
        String id = null;
        try {
            Parcel reply = ask(TRANSACTION_GET_ID, false);
            if (reply != null) {
                // The reply is read before it is recycled, because a recycled parcel must not be
                // read.
                id = reply.readString();
                reply.recycle();
            }
        } catch (RemoteException | InterruptedException e) {
            Logger.warn("DefaultAdInfo", "advertising id not read", e);
        }
        // Only a read id is kept. A failed read leaves the old id and its time in place, so it
        // stays due.
        if (id != null) {
            preferences.edit().putString("advertising_id", id)
                    .putLong("advertising_id_time", System.currentTimeMillis()).commit();
        }
        return id;
    }

    @Override
    public boolean isMuted() {
        return preferences.contains("limit_ad_tracking");
    }

    @Override
    public boolean isReady() {
        // Only a flag written by play carries this source, so only that flag counts as ready.
        return SERVICE_PACKAGE.equals(preferences.getString("limit_ad_tracking_source", null));
    }

    @Override
    public boolean isExpired() {
        return System.currentTimeMillis() - preferences.getLong("limit_ad_tracking_time", 0L) >= LIFETIME;
    }

    /**
     * Asks the service for the limit-ad-tracking flag and keeps it.
     */
    @Override
    public void play() {
        try {
            Parcel reply = ask(TRANSACTION_IS_LIMIT_AD_TRACKING, true);
            if (reply != null) {
                // Any nonzero int means tracking is limited.
                boolean limited = reply.readInt() != 0;
                reply.recycle();
                preferences.edit().putBoolean("limit_ad_tracking", limited)
                        .putString("limit_ad_tracking_source", SERVICE_PACKAGE)
                        .putLong("limit_ad_tracking_time", System.currentTimeMillis()).commit();
            }
        } catch (RemoteException | InterruptedException e) {
            Logger.warn("DefaultAdInfo", "limit ad tracking not read", e);
        }
    }

    @Override
    public String getUrl() {
        return getFormat().getAdvertisingId();
    }

    @Override
    public String getClickUrl() {
        // Sent as "1" or "0"; with nothing kept, the default gives "1".
        return getFormat().isLimitAdTrackingEnabled() ? "1" : "0";
    }

    @Override
    public String getImpressionUrl() {
        return preferences.getString("limit_ad_tracking_source", "");
    }

    /**
     * Binds the service, makes one call and unbinds. Must not run on the main thread, which
     * delivers the binding. Returns null when there is no service.
     */
    public final Parcel ask(int transaction, boolean withFlag) throws RemoteException, InterruptedException {
        // An array lets the connection callback, which runs on the main thread, hand back the
        // binder; the latch makes that write visible here.
        final IBinder[] binders = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A bind the system refuses is treated the same as no service.
            bound = false;
        }
        if (!bound) {
            Logger.warn("DefaultAdInfo", "no advertising id service");
            return null;
        }
        try {
            // The result of await is not checked; a timeout shows up as a null binder below.
            connected.await(BIND_TIMEOUT, TimeUnit.MILLISECONDS);
            IBinder binder = binders[0];
            if (binder == null) {
                return null;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                if (withFlag) {
                    data.writeInt(1);
                }
                binder.transact(transaction, data, reply, 0);
                // Rethrows an exception the service wrote into the reply, before any caller reads
                // from it.
                reply.readException();
                // From here on the caller owns reply and must recycle it.
                return reply;
            } catch (RemoteException | RuntimeException e) {
                // The caller never receives reply on failure, so it is recycled here.
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        } finally {
            // Runs on every path once bound, including a timeout and a failed call.
            context.unbindService(connection);
        }
    }
}
