/*
 * Builds view animations: a 300 ms 3D flip about the centre of a ViewFlipper3D for a page leaving
 * or entering, and a staggered fade-and-slide-down layout animation for a panel's children. The
 * flip angles are chosen so an outgoing view turns a quarter turn away and the incoming view turns
 * in from the opposite quarter, meeting edge-on.
 */
package com.draronia.android.apps.ablightning.util;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.draronia.android.apps.ablightning.animation.Flip3DAnimation;
import com.draronia.android.apps.ablightning.ui.widget.ViewFlipper3D;

public class AnimUtils {
    /**
     * The pivot is read from the view's current size, so this should run after layout; before
     * layout width and height are zero and the flip pivots at the top-left corner.
     */
    public static Animation createFlip3DAnimation(final ViewFlipper3D view, final boolean isOut, final boolean isNext) {
        final float centerX = view.getWidth() / 2.0f;
        final float centerY = view.getHeight() / 2.0f;
        float startAngle, endAngle;

        // Example for isNext: the outgoing view goes 0 to 90 and the incoming one goes -90 to 0,
        // so the pair reads as one continuous turn; going back mirrors both signs.
        if (isOut) {
            if (isNext) {
                startAngle = 0;
                endAngle = 90;
            } else {
                startAngle = 0;
                endAngle = -90;
            }
        } else {
            if (isNext) {
                startAngle = -90;
                endAngle = 0;
            } else {
                startAngle = 90;
                endAngle = 0;
            }
        }

        final Flip3DAnimation rotation = new Flip3DAnimation(startAngle, endAngle, centerX, centerY);

        rotation.setDuration(300);

        if (isOut) {
            rotation.setInterpolator(new LinearInterpolator());
        } else {
            rotation.setInterpolator(new LinearInterpolator());
        }

        return rotation;
    }

    /**
     * Each child fades in over 100 ms while sliding down from one of its own heights above to its
     * place over 300 ms; the 0.25 delay starts each child a quarter of the set's 300 ms, about 75
     * ms, after the previous one.
     */
    public static void setLayoutAnim_slidedownfromtop(ViewGroup panel, Context ctx) {

        // Passing true makes both animations use the set's interpolator.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setDuration(300);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        panel.setLayoutAnimation(controller);
    }
}
