// Stand-in for Google Play services' FusedLocationProviderApi: passes on fixes from Android's LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /** One platform listener per app listener, with the client it was registered through. */
    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Every fix from either provider is passed on (no interval throttling), on the main looper.
     * Needs the location permission, as the real API does.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = locationManager(client);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        for (String provider : PROVIDERS) {
            if (lm.getAllProviders().contains(provider)) {
                lm.requestLocationUpdates(provider, 0L, 0f, platformListener, Looper.getMainLooper());
            }
        }
        registrations.put(listener, new Registration(client, platformListener));
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration reg = registrations.remove(listener);
        if (reg != null) {
            locationManager(reg.client).removeUpdates(reg.platformListener);
        }
    }

    /** The newer of the GPS and network providers' last known fixes, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!lm.getAllProviders().contains(provider)) {
                continue;
            }
            Location loc = lm.getLastKnownLocation(provider);
            if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                best = loc;
            }
        }
        return best;
    }

    /** Called by GoogleApiClient.disconnect(): drops every request made through that client. */
    public synchronized void removeAllLocationUpdates(GoogleApiClient client) {
        Iterator<Registration> it = registrations.values().iterator();
        while (it.hasNext()) {
            Registration reg = it.next();
            if (reg.client == client) {
                locationManager(client).removeUpdates(reg.platformListener);
                it.remove();
            }
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Registration {
        final GoogleApiClient client;
        final android.location.LocationListener platformListener;

        Registration(GoogleApiClient client, android.location.LocationListener platformListener) {
            this.client = client;
            this.platformListener = platformListener;
        }
    }
}
