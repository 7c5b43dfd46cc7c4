/*
 * Animates one integer layout value of a view, height, width or bottom margin, from start to end
 * over 200 ms. Each frame writes the value into the view's own layout params object and sets it
 * back, which makes the view lay out again. The params must be of the type each method casts to,
 * LinearLayout for three of them and RelativeLayout for changeWidthRelativeView, or the cast
 * throws before anything moves.
 */
package com.ralterix.taxi.tommao;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class TomAnimation{
    public static void changeHeight(final View myView, int start, int end) {
        final LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) myView.getLayoutParams();
        // ofInt yields whole numbers only; a 0 to 300 run passes through intermediate values such
        // as 150 before ending on 300.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(start, end);
        heightAnimator.setDuration(200);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                param.height = (int) animation.getAnimatedValue();
                // Changing the params field alone does not lay the view out again; setting the
                // params does.
                myView.setLayoutParams(param);
            }
        });
        heightAnimator.start();
    }
    public static void changeWidth(final View myView, int start, int end) {
        final LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) myView.getLayoutParams();
        ValueAnimator widthAnimator = ValueAnimator.ofInt(start, end);
        widthAnimator.setDuration(200);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                param.width = (int) animation.getAnimatedValue();
                myView.setLayoutParams(param);
            }
        });
        widthAnimator.start();
    }
    public static void changeWidthRelativeView(final View myView, int start, int end) {
        // Same animation as changeWidth, for views whose parent is a RelativeLayout.
        final RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) myView.getLayoutParams();
        ValueAnimator widthAnimator = ValueAnimator.ofInt(start, end);
        widthAnimator.setDuration(200);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                param.width = (int) animation.getAnimatedValue();
                myView.setLayoutParams(param);
            }
        });
        widthAnimator.start();
    }
    /**
     * LinesAdpter uses this to slide the picker in by taking its bottom margin to 0.
     */
    public static void changeMarginBottom(final View myView, int start, int end) {
        final LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) myView.getLayoutParams();
        ValueAnimator widthAnimator = ValueAnimator.ofInt(start, end);
        widthAnimator.setDuration(200);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                param.bottomMargin = (int) animation.getAnimatedValue();
                myView.setLayoutParams(param);
            }
        });
        widthAnimator.start();
    }
}
