/*
 * Stand-in for com.sunfusheng's MarqueeView library (com.sunfusheng.marqueeview), which is not
 * served to these machines: a small working replacement written from FragmentMain's calls. It is
 * a ViewFlipper showing one single-line TextView per notice and flipping through them with the
 * given in/out animations; startFlipping/stopFlipping are ViewFlipper's own.
 */
package com.sunfusheng.marqueeview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

public class MarqueeView extends ViewFlipper {

    public MarqueeView(Context context) {
        super(context);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the notices without animations. */
    public void startWithList(List<String> notices) {
        // No animations in this stub; the library's MarqueeView slides notices up by default.
        startWithList(notices, 0, 0);
    }

    /**
     * Replaces the shown notices, one line each; a resource id of 0 leaves that animation as it
     * was. Flipping starts when there is more than one notice.
     */
    public void startWithList(List<String> notices, int inAnimResId, int outAnimResId) {
        stopFlipping();
        removeAllViews();
        for (String notice : notices) {
            TextView textView = new TextView(getContext());
            textView.setText(notice);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (inAnimResId != 0) {
            setInAnimation(AnimationUtils.loadAnimation(getContext(), inAnimResId));
        }
        if (outAnimResId != 0) {
            setOutAnimation(AnimationUtils.loadAnimation(getContext(), outAnimResId));
        }
        if (notices.size() > 1) {
            startFlipping();
        }
    }
}
