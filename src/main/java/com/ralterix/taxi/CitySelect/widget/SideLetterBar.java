/*
 * Draws 27 labels, the locate row's letter and then A to Z, in equal slots down the view's height
 * and maps a touch to the slot under the finger. onTouchEvent turns the finger's y into an index.
 * Only when that index changes does it tell the listener, put the label in the overlay and ask for
 * a redraw. onDraw then draws the label at chosenIndex in bold. Lifting or cancelling sets the
 * index back to -1, hides the overlay and redraws. The overlay and the listener are both optional
 * and are checked for null before each use.
 */
package com.ralterix.taxi.CitySelect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralterix.taxi.CitySelect.adapter.CityListAdapter;

/**
 * Column of letters beside the city list: the locate row's letter, then A to Z. Touching or
 * sliding over it reports the letter under the finger and shows it in the overlay until the
 * finger lifts.
 */
public class SideLetterBar extends View {
    private static final String[] LETTERS = {CityListAdapter.LOCATE_LETTER, "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Index of the letter under the finger, -1 when not touched. */
    private int chosenIndex = -1;
    private TextView overlay;
    private OnLetterChangedListener onLetterChangedListener;

    public SideLetterBar(Context context) {
        this(context, null);
    }

    public SideLetterBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideLetterBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.parseColor("#666666"));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOverlay(TextView overlay) {
        this.overlay = overlay;
    }

    public void setOnLetterChangedListener(OnLetterChangedListener listener) {
        this.onLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every label gets the same share of the height; with 27 labels a 540 px view gives 20 px
        // slots.
        float itemHeight = (float) getHeight() / LETTERS.length;
        float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        // The text fills 70% of a slot but never exceeds 12sp, so a short view shrinks the letters
        // instead of letting them overlap; a 20 px slot asks for 14 px unless 12sp is smaller.
        paint.setTextSize(Math.min(itemHeight * 0.7f, maxSize));
        float x = getWidth() / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setFakeBoldText(i == chosenIndex);
            // Baseline centred vertically within the letter's slot.
            float y = itemHeight * i + itemHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Every action returns true, so this view keeps receiving the moves of a gesture it has
        // started.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            chosenIndex = -1;
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
            invalidate();
            return true;
        }
        // Before layout the height is 0 and the division below would divide by zero, so the event
        // is taken and ignored.
        if (getHeight() <= 0) {
            return true;
        }
        // With a 540 px height, y = 110 gives 110 / 540 * 27 = 5.5, cast to 5, which is "E"; a y
        // above or below the view is clamped to the first or last slot.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        // Moves within one slot report nothing, so the listener hears each letter once while the
        // finger passes over it.
        if (index != chosenIndex) {
            chosenIndex = index;
            if (onLetterChangedListener != null) {
                onLetterChangedListener.onLetterChanged(LETTERS[index]);
            }
            if (overlay != null) {
                overlay.setText(LETTERS[index]);
                overlay.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }

    public interface OnLetterChangedListener {
        void onLetterChanged(String letter);
    }
}
