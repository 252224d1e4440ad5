// Plain stand-in for the AutoNavi (MapABC) map SDK class of the same name: no tiles are drawn, no
// network is used.
package com.autonavi.mapapi;

import android.graphics.Point;

/**
 * Converts between map coordinates and pixels of a MapView at its current centre and zoom.
 */
public interface Projection {

    /** Pixel position of the point; fills out when given, else a new Point. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);

    /** Length in pixels of the given metres at the equator. */
    float metersToEquatorPixels(float meters);
}
