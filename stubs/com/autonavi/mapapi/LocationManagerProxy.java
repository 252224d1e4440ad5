// Plain stand-in for the AutoNavi (MapABC) map SDK class of the same name: no location device of
// its own; it hands every call on to the application's android.location.LocationManager. The API
// key is ignored.
package com.autonavi.mapapi;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import java.util.List;

public class LocationManagerProxy {

    private final LocationManager mLocationManager;

    public LocationManagerProxy(Context context, String key) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(
                Context.LOCATION_SERVICE);
    }

    public List<String> getAllProviders() {
        return mLocationManager.getAllProviders();
    }

    public List<String> getProviders(boolean enabledOnly) {
        return mLocationManager.getProviders(enabledOnly);
    }

    public List<String> getProviders(Criteria criteria, boolean enabledOnly) {
        return mLocationManager.getProviders(criteria, enabledOnly);
    }

    public String getBestProvider(Criteria criteria, boolean enabledOnly) {
        return mLocationManager.getBestProvider(criteria, enabledOnly);
    }

    /** Null when there is no provider of that name. */
    public LocationProviderProxy getProvider(String name) {
        LocationProvider provider = mLocationManager.getProvider(name);
        return provider == null ? null : new LocationProviderProxy(provider);
    }

    public boolean isProviderEnabled(String provider) {
        return mLocationManager.isProviderEnabled(provider);
    }

    public Location getLastKnownLocation(String provider) {
        return mLocationManager.getLastKnownLocation(provider);
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            LocationListener listener) {
        mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            LocationListener listener, Looper looper) {
        mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            PendingIntent intent) {
        mLocationManager.requestLocationUpdates(provider, minTime, minDistance, intent);
    }

    public void removeUpdates(LocationListener listener) {
        mLocationManager.removeUpdates(listener);
    }

    public void removeUpdates(PendingIntent intent) {
        mLocationManager.removeUpdates(intent);
    }
}
