/*
 * Process-wide singleton that forwards location queries and update requests to a single mapapi
 * LocationManagerProxy held in a static field. init(Context) must run before any other method,
 * because until then the proxy field is null and each forwarding call would throw
 * NullPointerException. getProvider wraps the proxy's provider in a BestLocationProvider, and the
 * other methods return the proxy's results as they are.
 */
package com.draronia.android.apps.ablightning.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

import com.autonavi.mapapi.LocationManagerProxy;

import java.util.List;

public class BestLocationManager {
    
    /**
     * Provider names for the String provider arguments below; the last two equal the platform's
     * network and gps provider names.
     */
    public static final String MAPABC_PROVIDER = "AutonaviCellLocationProvider";
    public static final String NETWORK_PROVIDER = "network";
    public static final String GPS_PROVIDER = "gps";
    
    private static BestLocationManager mInstance = null;
    /**
     * Static, so calling init again replaces the proxy for every holder of the singleton.
     */
    private static LocationManagerProxy mLocationManager;
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards; the
     * working state lives in the static proxy, not in the instance.
     */
    public static BestLocationManager get() {
        if (mInstance == null) {
            mInstance = new BestLocationManager();
        }
        return mInstance;
    }
    
    /**
     * Call once before anything else; the key string is passed to the proxy constructor.
     */
    public void init(Context context) {
        mLocationManager = new LocationManagerProxy(context, "YOUR_MAPABC_API_KEY");
    }
    
    public List<String> getAllProviders() {
        return mLocationManager.getAllProviders();
    }
    
    public String getBestProvider(Criteria criteria, boolean enabledOnly) {
        return mLocationManager.getBestProvider(criteria, enabledOnly);
    }
    
    public Location getLastKnownLocation(String provider) {
        return mLocationManager.getLastKnownLocation(provider);
    }
    
    /**
     * Builds a new wrapper object on each call, even when the name is the same.
     */
    public BestLocationProvider getProvider(String name) {
        return new BestLocationProvider(mLocationManager.getProvider(name));
    }
    
    public List<String> getProviders(Criteria criteria, boolean enabledOnly) {
        return mLocationManager.getProviders(criteria, enabledOnly);
    }
    
    public List<String> getProviders(boolean enabledOnly) {
        return mLocationManager.getProviders(enabledOnly);
    }
    
    public boolean isProviderEnabled(String provider) {
        return mLocationManager.isProviderEnabled(provider);
    }
    
    /**
     * Updates are delivered to the PendingIntent; to stop them, call removeUpdates(PendingIntent)
     * with an equal intent.
     */
    public void requestLocationUpdates(String provider, long minTime, float minDistance, PendingIntent intent) {
        mLocationManager.requestLocationUpdates(provider, minTime, minDistance, intent);
    }
    
    /**
     * The Looper chooses the thread whose message queue runs the listener callbacks.
     */
    public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener,
            Looper looper) {
        mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
    }
    
    public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
        mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
    }
    
    public void removeUpdates(PendingIntent intent) {
        mLocationManager.removeUpdates(intent);
    }
    
    /**
     * Pass the same listener object that was registered, or the updates keep arriving.
     */
    public void removeUpdates(LocationListener listener) {
        mLocationManager.removeUpdates(listener);
    }
}
