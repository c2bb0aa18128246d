/*
 * Lazily created single instance that reads the last known location from the system
 * LocationManager and picks the provider from a permission grade given by LocationScorer. It never
 * requests live updates, so the result is whatever fix the chosen provider already holds.
 */
package pelvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.lang.ref.WeakReference;

public final class LastLocationProvider extends LocationProviderBase {

    public static LastLocationProvider instance = null;
    public LocationManager locationManager;

    public static LastLocationProvider getInstance(final Context ctx) {
        // This check is not synchronized, and the first context wins: later calls return the same
        // instance whatever context they pass.
        if (instance == null) {
            instance = new LastLocationProvider(ctx);
        }
        return instance;
    }

    public LastLocationProvider(final Context ctx) {
        super();
        contextRef = new WeakReference<Context>(ctx);
        // get() is safe here because the caller still holds ctx during construction.
        locationManager = (LocationManager) contextRef.get().getSystemService(Context.LOCATION_SERVICE);
        locationScorer = new LocationScorer(contextRef.get());
    }

    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        if (locationManager != null) {
            int grade = locationScorer.getLocationPermissionBits();
            // A grade of 2 or more reads the passive provider, 1 reads the network provider, and 0
            // or below returns null.
            if(grade > 0) {
                Logger.debug("VponLocation", "getLastKnownLocation.score-1 : " + grade);
                // 선호하는 provider 설정
                String preferredProvider = (grade >= 2 ?LocationManager.PASSIVE_PROVIDER:LocationManager.NETWORK_PROVIDER);
                // getLastKnownLocation returns null when the provider has no cached fix.
                return locationManager.getLastKnownLocation(preferredProvider);
            }
        }
        Logger.debug("VponLocation", "getLastKnownLocation.score-0 : 0");
        return null;
    }

}
