// Plain stand-in for the AutoNavi (MapABC) map SDK class of the same name: no tiles are drawn, no
// network is used.
package com.autonavi.mapapi;

import android.app.Activity;

/**
 * Base of every screen that shows a MapView.
 */
public abstract class MapActivity extends Activity {

    /** Whether the screen currently shows a route; the SDK asks this for its usage accounting. */
    protected abstract boolean isRouteDisplayed();
}
