/*
 * A horizontal tab strip made of three rows: a RadioGroup of equally weighted buttons, a row of
 * tracker images with the same weights, and a 5dp coloured line. Each addTab call adds one button
 * and one tracker in the same column and links them through a Tab. When a different button is
 * checked, the current tab's tracker slides horizontally to that button's centre over 300 ms. At
 * the end of the slide, showTracker leaves only the new tab's tracker visible. setCurrentTab
 * checks a tab and shows its tracker right away. Only the attribute constructor creates the radio
 * group and the tracker row.
 */
package com.draronia.android.apps.ablightning.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.draronia.android.apps.ablightning.R;

import java.util.ArrayList;

public class PulseTab extends LinearLayout implements RadioGroup.OnCheckedChangeListener,
        Animation.AnimationListener {

    private static final String TAG = "PulseTab";

    /**
     * Required; the attribute constructor throws IllegalStateException when the tracker attribute
     * is missing.
     */
    private Drawable mTracker;

    private LinearLayout mTrackerContainer;

    private int mTrackerLineColor;

    private int mIndicatorTextColor;

    private Drawable mIndicatorBackground;

    private Context mContext;

    private RadioGroup mRadioGroup;

    /**
     * In insertion order, which matches the column order of both the buttons and the trackers.
     */
    private ArrayList<Tab> mTabList = new ArrayList<Tab>();

    /**
     * Null until the first check or the first setCurrentTab call.
     */
    private Tab mCurrentTab;

    public PulseTab(Context context) {
        super(context);
        mContext = context;
    }

    public PulseTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.v(TAG, "constructor");
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PulseTab, 0, 0);
        mTracker = a.getDrawable(R.styleable.PulseTab_tracker);
        mTrackerLineColor = a.getColor(R.styleable.PulseTab_trackerLine,
                Color.BLACK);

        mIndicatorTextColor = a.getColor(
                R.styleable.PulseTab_indicatorTextColor, Color.WHITE);

        mIndicatorBackground = a.getDrawable(R.styleable.PulseTab_indicatorBackground);

        if (mTracker == null) {
            throw new IllegalStateException();
        }
        a.recycle();
        mRadioGroup = new RadioGroup(context);
        mRadioGroup.setOrientation(RadioGroup.HORIZONTAL);
        mRadioGroup.setOnCheckedChangeListener(this);
        this.addView(mRadioGroup, new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        mTrackerContainer = new LinearLayout(context);
        mTrackerContainer.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(mTrackerContainer, new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        View trackerLine = new View(context);
        trackerLine.setBackgroundColor(mTrackerLineColor);
        // The line height is 5dp converted to pixels; at a density of 2.0 it is 10 px.
        this.addView(
                trackerLine,
                new LayoutParams(
                        LayoutParams.FILL_PARENT,
                        (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 5, context
                                        .getResources().getDisplayMetrics())));
        Log.v(TAG, "end");
    }

    /**
     * Links a tab id and title to the tracker view in its column.
     */
    class Tab {
        public int id;

        public String title;

        public View tracker;

        public Tab(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public void addTab(int id, String title) {
        Log.v(TAG, "add tab");
        // A duplicate id is ignored, so it adds neither a button nor a tracker.
        for (int i = 0; i < mTabList.size(); i++) {
            if (mTabList.get(i).id == id) {
                return;
            }
        }
        Tab tab = new Tab(id, title);
        mTabList.add(tab);
        RadioButton child = (RadioButton) inflate(mContext,
                R.layout.pulsetab_item,
                null);
        // The button id is the tab id, so RadioGroup.check, onCheckedChanged and showTracker all
        // use the same number.
        child.setId(id);
        child.setText(title);
        child.setTag(tab);
        // Width 0 with weight 1 splits the row evenly. The tracker below uses the same parameters,
        // so tracker i sits under button i.
        mRadioGroup.addView(child, new RadioGroup.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));

        ImageView trackerItem = new ImageView(mContext);
        trackerItem.setImageDrawable(mTracker);
        mTrackerContainer.addView(trackerItem, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        tab.tracker = trackerItem;

        Log.v(TAG, "add tab end");
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked id is a tab id, which is also the id of that tab's button.
        RadioButton rb = (RadioButton) findViewById(checkedId);
        Log.v(TAG, String.valueOf(checkedId));
        // slide the current tracker towards the checked tab
        if (mCurrentTab != null) {
            View curTracker = mCurrentTab.tracker;
            int[] location = new int[2];
            // Both centres are measured in screen coordinates, and their difference is the slide
            // distance. A button at x=240 that is 160 wide has its centre at 320; a tracker at
            // x=20 that is 160 wide has its centre at 100; so the tracker moves 220 px.
            rb.getLocationOnScreen(location);
            int tox = location[0] + rb.getWidth() / 2;
            curTracker.getLocationOnScreen(location);
            int curx = location[0] + curTracker.getWidth() / 2;
            TranslateAnimation animation = new TranslateAnimation(0, tox - curx,
                    0, 0);
            animation.setDuration(300);
            curTracker.startAnimation(animation);
            // The animation does not keep its end position, so the moved tracker jumps back when
            // it ends. onAnimationEnd then hides it and shows the new tab's tracker.
            animation.setAnimationListener(this);
        }
        // Updated before the animation ends, so onAnimationEnd shows the new tab. On the first
        // check nothing animates, and tracker visibility is left as it is.
        mCurrentTab = (Tab) rb.getTag();
    }

    public void setCurrentTab(int id) {
        // check fires onCheckedChanged when the id changes, which can also start a slide.
        // showTracker switches the visible tracker immediately instead of waiting for that slide.
        mRadioGroup.check(id);
        showTracker(id);
    }

    /**
     * When the id matches a tab, that tracker becomes the only visible one. An unknown id hides
     * every tracker and leaves mCurrentTab unchanged.
     */
    private void showTracker(int id) {
        for (int i = 0; i < mTabList.size(); i++) {
            if(mTabList.get(i).id == id) {
                mCurrentTab = mTabList.get(i);
                mCurrentTab.tracker.setVisibility(VISIBLE);
            } else {
                mTabList.get(i).tracker.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Uses the tab set by the latest check, which may be newer than the one this animation was
        // started for.
        showTracker(mCurrentTab.id);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
