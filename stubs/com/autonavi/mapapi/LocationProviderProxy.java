// Plain stand-in for the AutoNavi (MapABC) map SDK class of the same name: no location device of
// its own; it reads the host's android.location.LocationProvider.
package com.autonavi.mapapi;

import android.location.Criteria;
import android.location.LocationProvider;

public class LocationProviderProxy {

    private final LocationProvider mProvider;

    LocationProviderProxy(LocationProvider provider) {
        mProvider = provider;
    }

    public String getName() {
        return mProvider.getName();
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

    public boolean meetsCriteria(Criteria criteria) {
        return mProvider.meetsCriteria(criteria);
    }
}
