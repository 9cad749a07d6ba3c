/*
 * Turns a stock SeekBar on its side by swapping width and height for the superclass in measuring
 * and sizing, then rotating the canvas to draw. Touches are mapped from the Y coordinate by this
 * class, so it also calls the tracking callbacks that the superclass's own touch handling would
 * otherwise send.
 */
package com.valrolin.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the bottom is 0 and the top is the maximum.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here because onTouchEvent bypasses the superclass, which would otherwise call start and
     * stop tracking.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapping the sizes lets the superclass lay its track out along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measures with the specs swapped, and the result is swapped back to
        // upright.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // After the -90° turn the drawing lies above the view; shifting by the height brings it
        // back.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (listener != null) listener.onStartTrackingTouch(this);
            // fall through
        case MotionEvent.ACTION_MOVE:
            // The top maps to the maximum: with max 100 and height 200, y 50 gives 100 - 25 = 75.
            int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
            // The value is clamped because a drag can leave the view.
            setProgress(Math.max(0, Math.min(getMax(), progress)));
            // Re-running the swapped size pass with the current size makes the superclass lay out
            // again for the new progress.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (listener != null) listener.onStopTrackingTouch(this);
            break;
        default:
            break;
        }
        return true;
    }
}
