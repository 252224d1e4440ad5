// Plain stand-in for the AutoNavi (MapABC) map SDK class of the same name: no tiles are drawn, no
// network is used.
package com.autonavi.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view without tiles: it keeps a centre and a zoom level, draws its overlays through a
 * Web-Mercator projection (256-pixel world at zoom 0), offers taps to them, and places child views
 * (balloons) at their map point.
 */
public class MapView extends ViewGroup {

    private static final int MIN_ZOOM = 1;

    private static final int MAX_ZOOM = 20;

    private static final double EQUATOR_METERS = 40075016.686;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();

    private final MapController mController = new MapController(this);

    private final Projection mProjection = new MercatorProjection();

    private GeoPoint mCenter = new GeoPoint(0, 0);

    private int mZoom = 12;

    private final int mTouchSlop;

    private float mDownX;

    private float mDownY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return mController;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    /** The stand-in draws no zoom controls. */
    public void setBuiltInZoomControls(boolean on) {
    }

    int getZoomLevel() {
        return mZoom;
    }

    int moveTo(GeoPoint center, int zoom) {
        mCenter = center;
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        requestLayout();
        invalidate();
        return mZoom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Each child sits bottom-centred on the point of its LayoutParams. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            mProjection.toPixels(((LayoutParams) child.getLayoutParams()).point, p);
            int left = p.x - child.getMeasuredWidth() / 2;
            child.layout(left, p.y - child.getMeasuredHeight(), left + child.getMeasuredWidth(), p.y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mOverlays.size(); i++) {
            mOverlays.get(i).draw(canvas, this, true);
            mOverlays.get(i).draw(canvas, this, false);
        }
    }

    /** A press released without moving further than the touch slop is a tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - mDownX) <= mTouchSlop
                && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
            GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                if (mOverlays.get(i).onTap(p, this)) {
                    break;
                }
            }
        }
        // Every event is consumed, but a drag never pans the map as it would in the SDK's MapView;
        // only a press released within the touch slop reaches the overlays, as a tap.
        return true;
    }

    /**
     * Layout parameters of a child view: the map point its bottom centre is placed at.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public GeoPoint point;

        public LayoutParams(int width, int height, GeoPoint point) {
            super(width, height);
            this.point = point;
        }
    }

    private class MercatorProjection implements Projection {

        private double worldSize() {
            return 256.0 * (1 << mZoom);
        }

        private double worldX(int longitudeE6) {
            return (longitudeE6 / 1E6 + 180) / 360 * worldSize();
        }

        private double worldY(int latitudeE6) {
            double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
        }

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(mCenter.getLongitudeE6())
                    + getWidth() / 2.0);
            out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(mCenter.getLatitudeE6())
                    + getHeight() / 2.0);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double size = worldSize();
            double wx = worldX(mCenter.getLongitudeE6()) + x - getWidth() / 2.0;
            double wy = worldY(mCenter.getLatitudeE6()) + y - getHeight() / 2.0;
            double longitude = wx / size * 360 - 180;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
            return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
        }

        @Override
        public float metersToEquatorPixels(float meters) {
            return (float) (meters * worldSize() / EQUATOR_METERS);
        }
    }
}
