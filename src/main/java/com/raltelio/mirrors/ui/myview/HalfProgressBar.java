/*
 * Draws two arcs in the same rectangle: first the full half-circle track, then the progress arc
 * over it, whose sweep is progress percent of 180 degrees. The rectangle is recomputed on every
 * draw from the current size and padding, so a change of layout needs no extra handling.
 */
package com.raltelio.mirrors.ui.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A half-circle progress arc: a faint track over the upper half of a circle and, on top of it,
 * the part from the left end clockwise that setProgress (0 to 100) covers. The circle fits the
 * view's width, or twice its height when that is smaller.
 */
public class HalfProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress = 0;

    public HalfProgressBar(Context context) {
        this(context, null);
    }

    public HalfProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HalfProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 8 dp converted to pixels. The track and the progress arc share it, and onDraw takes its
        // inset from the track's width.
        float strokeWidth = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(0x33FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFFFFFFFF);
    }

    /**
     * Values outside 0..100 are clamped to the nearest end.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke lies outside the path, so insetting by that half keeps the arc's outer
        // edge inside the padding. Example: at density 2, a 200 by 120 content area with no
        // padding gives stroke 16, inset 8, radius min(100, 120) - 8 = 92 and center (100, 100).
        float inset = trackPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width / 2, height) - inset;
        // A view narrower or shorter than the stroke draws nothing.
        if (radius <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + width / 2;
        float centerY = getPaddingTop() + inset + radius;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Angle 180 is the leftmost point, and a positive sweep runs clockwise across the top to
        // angle 360.
        canvas.drawArc(arcRect, 180, 180, false, trackPaint);
        if (progress > 0) {
            // Progress 50 sweeps 90 degrees and ends at the top of the circle; dividing by 100f
            // keeps the result fractional.
            canvas.drawArc(arcRect, 180, 180 * progress / 100f, false, progressPaint);
        }
    }
}
