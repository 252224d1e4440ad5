/*
 * A map overlay that draws the last known device location as a translucent blue accuracy circle
 * with an outline and a centred icon. Between enableMyLocation and disableMyLocation it observes a
 * BestLocationListener. Each update stores the location, invalidates the map so draw runs again,
 * and forwards latitude and longitude to an optional MyLocationListener. Drawing is skipped during
 * the shadow pass and before the first location arrives. A ClassCastException thrown while drawing
 * is swallowed, so that frame simply lacks the marker.
 */
package com.draronia.android.apps.ablightning.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.location.BestLocationListener;
import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.Overlay;
import com.autonavi.mapapi.Projection;

import java.util.Observable;
import java.util.Observer;

public class CrashFixMyLocationOverlay extends Overlay {
    private static final String TAG = CrashFixMyLocationOverlay.class.getSimpleName();
    private Context mContext;
    private MapView mMapView;
    private Bitmap mBitmap;
    private MyLocationListener mListener = null;
    private Location mLastLocation = null;
    private SearchLocationObserver mSearchLocationObserver = new SearchLocationObserver();
    private BestLocationListener mBestLocationListener = new BestLocationListener();

    public CrashFixMyLocationOverlay(Context context, MapView view) {
        super();
        mContext = context;
        mMapView = view;
        // The icon is decoded once here and reused for every draw.
        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_my_location);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        try {
            if (!shadow && mLastLocation != null) {
                Projection projection = mapView.getProjection();
                // Degrees are converted to the integer microdegrees that GeoPoint takes; 39.9
                // becomes 39,900,000, and the int cast truncates toward zero.
                Point myLocation = projection.toPixels(new GeoPoint(
                        (int) (mLastLocation.getLatitude() * 1E6), (int) (mLastLocation.getLongitude() * 1E6)), null);

                // The accuracy in metres becomes a pixel radius at the current zoom, so the circle
                // grows as the fix gets less precise.
                float radius = projection.metersToEquatorPixels(mLastLocation.getAccuracy());

                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                // The same circle is drawn twice: first filled at alpha 50 of 255, then outlined
                // at alpha 128.
                paint.setColor(Color.argb(50, 0, 0, 255));
                canvas.drawCircle(myLocation.x, myLocation.y, radius, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.argb(128, 0, 0, 255));
                canvas.drawCircle(myLocation.x, myLocation.y, radius, paint);

                // Subtracting half the bitmap size centres the icon on the location; the halves
                // use integer division.
                canvas.drawBitmap(mBitmap, myLocation.x - mBitmap.getWidth() / 2, myLocation.y - mBitmap.getHeight()/2,
                        new Paint());
            }
        } catch (ClassCastException e) {
        }
    }

    public void enableMyLocation() {
        mBestLocationListener.addObserver(mSearchLocationObserver);
        mBestLocationListener.register(true);
    }

    /**
     * mLastLocation is not cleared here, so draw and getMyLocation keep using the last fix after
     * disabling.
     */
    public void disableMyLocation() {
        mBestLocationListener.deleteObserver(mSearchLocationObserver);
        mBestLocationListener.unregister();
    }

    /**
     * Returns null until the first update arrives.
     */
    public Location getMyLocation() {
        return mLastLocation;
    }

    /**
     * Only one listener is kept; a new call replaces it, and null stops forwarding.
     */
    public void setLocationListener(MyLocationListener listener) {
        mListener = listener;
    }

    public interface MyLocationListener {
        public void onLocationChanged(double latitude, double longitude);
    }

    private class SearchLocationObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // Null data clears the stored location, which hides the marker and skips the listener
            // call.
            mLastLocation = (Location) data;
            mMapView.invalidate();
            if (mListener != null && mLastLocation != null) {
                mListener.onLocationChanged(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            }
        }
    }
}
