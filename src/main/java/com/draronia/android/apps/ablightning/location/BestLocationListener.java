/*
 * Bridges Android location callbacks to java.util.Observable. register subscribes this listener to
 * the chosen providers and starts observers off with a cached fix, and unregister removes every
 * subscription in one call.
 */
package com.draronia.android.apps.ablightning.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.Observable;

/**
 * Listens to the enabled location providers through BestLocationManager (init must have run) and
 * passes every fix, as an android.location.Location, to its observers. Updates arrive on the
 * thread that registered, which needs a Looper.
 */
public class BestLocationListener extends Observable implements LocationListener {

    /**
     * Requests updates from the enabled providers (GPS only when gps is true) and delivers the
     * newest of their last known fixes at once.
     */
    public void register(boolean gps) {
        BestLocationManager manager = BestLocationManager.get();
        Location last = null;
        // getProviders(true) lists only the enabled providers, so a provider turned on later is
        // not used until register runs again.
        for (String provider : manager.getProviders(true)) {
            // The passive provider only repeats the fixes of the others.
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                    || (!gps && BestLocationManager.GPS_PROVIDER.equals(provider))) {
                continue;
            }
            // A minimum time and distance of zero ask for every update the provider produces.
            manager.requestLocationUpdates(provider, 0, 0, this);
            Location location = manager.getLastKnownLocation(provider);
            // Keeps the newest cached fix by timestamp: of fixes at 1000 ms and 5000 ms, the one
            // at 5000 ms wins.
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        // Delivered after the requests, so an observer may unregister right away.
        if (last != null) {
            onLocationChanged(last);
        }
    }

    public void unregister() {
        BestLocationManager.get().removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers(location);
    }
}
