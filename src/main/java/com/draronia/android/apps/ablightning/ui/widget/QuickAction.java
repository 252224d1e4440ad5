/*
 * Builds a focusable popup from the grid layout, lets callers append icon-and-title items to its
 * tracks container, and shows it as a drop-down under the anchor. Items must be added before show,
 * because each addActionItem inflates a view into the same container. Every item's click first
 * dismisses the window and then calls the caller's listener with the item view.
 */
package com.draronia.android.apps.ablightning.ui.widget;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;

/**
 * A popup of action items shown below an anchor view. A click on an item closes the popup and
 * runs the item's listener.
 */
public class QuickAction {

    public enum Style {
        /** Items laid out by the R.id.tracks container of R.layout.quickaction_grid. */
        GRID
    }

    private View mAnchor;

    private LayoutInflater mInflater;

    private PopupWindow mWindow;

    private ViewGroup mTracks;

    public QuickAction(View anchor, Style style) {
        mAnchor = anchor;
        mInflater = LayoutInflater.from(anchor.getContext());

        // GRID is the only style.
        View root = mInflater.inflate(R.layout.quickaction_grid, null);
        mTracks = (ViewGroup) root.findViewById(R.id.tracks);

        mWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup or the back key close it.
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        mWindow.setOutsideTouchable(true);
    }

    public void addActionItem(int titleId, int iconId, final View.OnClickListener listener) {
        // Inflating with the container but with attachToRoot false applies the container's layout
        // params; the explicit addView below then attaches the view.
        View item = mInflater.inflate(R.layout.quickaction_item_grid, mTracks, false);
        ((ImageView) item.findViewById(R.id.icon)).setImageResource(iconId);
        ((TextView) item.findViewById(R.id.title)).setText(titleId);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before calling the listener means the popup is already closed even if
                // the listener throws.
                mWindow.dismiss();
                listener.onClick(v);
            }
        });
        mTracks.addView(item);
    }

    public void show() {
        mWindow.showAsDropDown(mAnchor);
    }
}
