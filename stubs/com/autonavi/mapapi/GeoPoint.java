// Plain stand-in for the AutoNavi (MapABC) map SDK class of the same name: no tiles are drawn, no
// network is used.
package com.autonavi.mapapi;

/**
 * A point on the map in micro-degrees (degrees * 1E6).
 */
public class GeoPoint {

    private final int mLatitudeE6;

    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }
}
