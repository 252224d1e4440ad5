/*
 * A balloon map overlay whose items are built on demand from a list of Discounts. Each index
 * becomes a marker at its business's E6 coordinates, titled with the discount title and the
 * business name. Callers add discounts or reset the list, then call populateNow so the base
 * overlay rereads size and createItem. Marker taps notify an optional marker listener before the
 * base tap handling runs. Balloon taps go to the discount listener if one is set, and otherwise
 * fall back to the base tap. tapDiscount selects the marker for a given Discount object.
 */
package com.draronia.android.apps.ablightning.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.draronia.android.apps.ablightning.types.Discount;
import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.OverlayItem;

import java.util.ArrayList;

public class DiscountOverlay extends BalloonItemizedOverlay<OverlayItem> {

    public interface OnClickDiscountMarkerListener {
        public void onClickDiscountMarker(Discount discount);
    }

    public interface OnClickDiscountListener {
        public void onClickDiscount(Discount discount);
    }

    /**
     * The index of a discount in this list is the overlay item index used by createItem and the
     * tap handlers.
     */
    private ArrayList<Discount> mDiscounts = new ArrayList<Discount>();

    private Context c;

    private OnClickDiscountMarkerListener mOnClickDiscountMarkerListener;

    private OnClickDiscountListener mOnClickDiscountListener;

    private MapView map;

    public DiscountOverlay(Drawable defaultMarker, MapView mapView) {
        super(boundCenter(defaultMarker), mapView);
        c = mapView.getContext();
        map = mapView;
    }

    /**
     * Only stores the discount; no marker appears until populateNow runs.
     */
    public void addDiscount(Discount discount) {
        mDiscounts.add(discount);
    }

    public void populateNow() {
        populate();
    }
    
    /**
     * Clears only the list; the base overlay keeps its built items until populateNow runs again.
     */
    public void reset() {
        mDiscounts.clear();
    }

    @Override
    protected OverlayItem createItem(int index) {
        Discount d = mDiscounts.get(index);
        // Each discount must have a non-null Biz.
        GeoPoint p = new GeoPoint(d.getBiz().getLatitudeE6(), d.getBiz()
                .getLongitudeE6());
        return new OverlayItem(p, d.getTitle(), d.getBiz().getName());
    }

    @Override
    public int size() {
        return mDiscounts.size();
    }

    @Override
    protected boolean onBalloonTap(int index) {
        if (mOnClickDiscountListener != null) {
            mOnClickDiscountListener.onClickDiscount(mDiscounts.get(index));
        } else {
            // Falls back to super.onTap, not this class's onTap, so the marker listener is not
            // called on this path.
            super.onTap(index);
        }
        // Returns true in both branches, so the balloon tap is always reported as handled.
        return true;
    }

    @Override
    protected boolean onTap(int index) {
        if (mOnClickDiscountMarkerListener != null) {
            mOnClickDiscountMarkerListener
                    .onClickDiscountMarker(mDiscounts.get(index));
        }
        return super.onTap(index);
    }

    public void tapDiscount(Discount discount) {
        for (int i = 0; i < mDiscounts.size(); i++) {
            // Matches by reference, so an equal but different Discount instance is not found and
            // nothing happens. A match goes through this class's onTap, so the marker listener
            // fires as it would for a real tap.
            if (mDiscounts.get(i) == discount) {
                onTap(i);
                break;
            }
        }
    }

    public void setOnClickDiscountMarkerListener(
            OnClickDiscountMarkerListener listener) {
        mOnClickDiscountMarkerListener = listener;
    }

    public void setOnClickDiscountListener(OnClickDiscountListener listener) {
        mOnClickDiscountListener = listener;
    }

}
