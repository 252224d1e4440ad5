/*
 * Wraps every in-animation given to the flipper with a listener that calls the registered Listener
 * when that animation ends, so callers learn when a flip has finished. The Listener may be set
 * before or after the animations, and it may be null.
 */
package com.draronia.android.apps.ablightning.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that tells its Listener when the incoming view's animation of a flip has ended.
 */
public class ViewFlipper3D extends ViewFlipper {

    public interface Listener {
        public void onAnimationEnd();
    }

    private Listener mListener;

    public ViewFlipper3D(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setInAnimation(Animation inAnimation) {
        // This replaces any listener already set on the Animation object, so a caller's own
        // AnimationListener on it no longer runs.
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mListener != null) {
                    mListener.onAnimationEnd();
                }
            }
        });
        super.setInAnimation(inAnimation);
    }
}
