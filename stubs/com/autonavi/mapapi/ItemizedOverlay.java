// Plain stand-in for the AutoNavi (MapABC) map SDK class of the same name: no tiles are drawn, no
// network is used.
package com.autonavi.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of items that all show the default marker, drawn with its bounds relative to the
 * item's point. Subclasses supply the items through size() and createItem() and call populate()
 * whenever they change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;

    private final ArrayList<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Sets the bounds so that the drawable's centre sits on the point. */
    protected static Drawable boundCenter(Drawable balloon) {
        int width = balloon.getIntrinsicWidth();
        int height = balloon.getIntrinsicHeight();
        balloon.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Rebuilds the items from size() and createItem(). */
    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Point p = new Point();
        for (Item item : mItems) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            mDefaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    /** Hit-tests the markers, the last drawn (topmost) first. */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(p, null);
        Point item = new Point();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            mapView.getProjection().toPixels(mItems.get(i).getPoint(), item);
            if (mDefaultMarker.getBounds().contains(tap.x - item.x, tap.y - item.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    /** Called when the item at index is tapped; returns true when handled. */
    protected boolean onTap(int index) {
        return false;
    }
}
