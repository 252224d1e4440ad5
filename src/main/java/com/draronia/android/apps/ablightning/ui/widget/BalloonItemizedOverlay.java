/*
 * Adds tap-to-show info balloons to an item overlay on the map. onTap closes any open balloon and
 * inflates a fresh balloon view filled with the tapped item's title and snippet. It wires the
 * inner layout to onBalloonTap and adds the view to the MapView, anchored at the item's point;
 * hideBalloon removes it again. The overlay tracks only the one balloon view it added, so balloons
 * of other overlays are not touched.
 */
package com.draronia.android.apps.ablightning.ui.widget;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.autonavi.mapapi.ItemizedOverlay;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.OverlayItem;

/**
 * An ItemizedOverlay that opens a balloon (R.layout.balloon_overlay: title and snippet) over the
 * tapped item. At most one balloon per overlay is open; a tap on it calls onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private MapView mMapView;

    private View mBalloonView;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        mMapView = mapView;
    }

    /**
     * Called when the balloon of the item at index is tapped. The default does nothing.
     */
    protected boolean onBalloonTap(int index) {
        return false;
    }

    @Override
    protected boolean onTap(final int index) {
        // Runs first so that a tap on a second item replaces the balloon instead of stacking
        // another view on the map.
        hideBalloon();

        Item item = getItem(index);
        mBalloonView = LayoutInflater.from(mMapView.getContext()).inflate(
                R.layout.balloon_overlay, null);
        ((TextView) mBalloonView.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
        ((TextView) mBalloonView.findViewById(R.id.balloon_item_snippet)).setText(item
                .getSnippet());
        mBalloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is final and captured here, so the listener reports the item
                        // that was tapped when this balloon was built.
                        onBalloonTap(index);
                    }
                });

        // The map places the balloon bottom-centred on the item's point.
        mMapView.addView(mBalloonView, new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, item
                        .getPoint()));
        // Returning true marks the tap as handled.
        return true;
    }

    public void hideBalloon() {
        if (mBalloonView != null) {
            mMapView.removeView(mBalloonView);
            mBalloonView = null;
        }
    }
}
