// Plain stand-in for the AutoNavi (MapABC) map SDK class of the same name: no tiles are drawn, no
// network is used.
package com.autonavi.mapapi;

/**
 * Moves and zooms its MapView. There is no animation: animateTo moves at once.
 */
public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /** Returns the zoom level set, kept within the levels the map has. */
    public int setZoom(int zoomLevel) {
        return mMapView.moveTo(mMapView.getMapCenter(), zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mMapView.moveTo(point, mMapView.getZoomLevel());
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }
}
