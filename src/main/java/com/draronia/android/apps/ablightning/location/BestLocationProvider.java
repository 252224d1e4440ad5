/*
 * Read-only view of one mapapi LocationProviderProxy, offering the same capability queries as a
 * platform LocationProvider. Every method delegates directly to the wrapped proxy and keeps no
 * state of its own, so each answer is whatever the proxy reports at call time.
 */
package com.draronia.android.apps.ablightning.location;

import android.location.Criteria;

import com.autonavi.mapapi.LocationProviderProxy;

public class BestLocationProvider {
    
    private LocationProviderProxy mProvider;
    
    /**
     * Package-private, so instances come only from BestLocationManager.getProvider, which supplies
     * the proxy.
     */
    BestLocationProvider(LocationProviderProxy provider) {
        mProvider = provider;
    }
    
    public int getAccuracy() {
        return mProvider.getAccuracy();
    }
    
    public int getPowerRequirement() {
        return mProvider.getPowerRequirement();
    }
    
    public boolean hasMonetaryCost() {
        return mProvider.hasMonetaryCost();
    }
    
    public boolean requiresCell() {
        return mProvider.requiresCell();
    }
    
    public boolean requiresNetwork() {
        return mProvider.requiresNetwork();
    }
    
    public boolean requiresSatellite() {
        return mProvider.requiresSatellite();
    }
    
    public boolean supportsAltitude() {
        return mProvider.supportsAltitude();
    }
    
    public boolean supportsBearing() {
        return mProvider.supportsBearing();
    }
    
    public boolean supportsSpeed() {
        return mProvider.supportsSpeed();
    }
    
    public String getName() {
        return mProvider.getName();
    }
    
    /**
     * Leaves the Criteria match entirely to the proxy.
     */
    public boolean meetsCriteria(Criteria criteria) {
        return mProvider.meetsCriteria(criteria);
    }
}
