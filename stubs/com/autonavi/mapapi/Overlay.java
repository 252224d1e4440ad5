// Plain stand-in for the AutoNavi (MapABC) map SDK class of the same name: no tiles are drawn, no
// network is used.
package com.autonavi.mapapi;

import android.graphics.Canvas;

/**
 * Something drawn over the map. MapView draws its overlays in list order and offers a tap to them
 * from the last to the first, until one handles it.
 */
public abstract class Overlay {

    /** Called twice per frame: first with shadow true, then with shadow false. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the tap was handled. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
