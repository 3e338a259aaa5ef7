/*
 * Draws a circular arc whose start angle is derived from the uptime clock. start records the start
 * time and requests a redraw. Each draw while running requests the next one, and stop draws one
 * last frame at angle zero. Size is taken from the bounds on every draw, so the arc follows
 * resizing without any extra state.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A busy spinner: a three-quarter arc that turns once a second while running. It asks for the
 * next frame from draw(), so it stops using time as soon as its view is no longer drawn.
 */
public class SpinnerDrawable extends Drawable implements Animatable {
    private static final long TURN_MS = 1000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private boolean running;
    private long startTime;

    public SpinnerDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        // For 100 by 60 bounds, the side is 60, the stroke 6 and the radius 27, so the outer edge
        // of the stroke (27 + 3) just touches the bounds.
        float stroke = size / 10f;
        paint.setStrokeWidth(stroke);
        float radius = (size - stroke) / 2f;
        arc.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
        float angle = 0f;
        if (running) {
            // The time elapsed within the current turn, scaled to degrees. For example, 2250 ms
            // after start leaves 250 ms, which gives 90 degrees.
            angle = (SystemClock.uptimeMillis() - startTime) % TURN_MS * 360f / TURN_MS;
        }
        canvas.drawArc(arc, angle, 270f, false, paint);
        if (running) {
            invalidateSelf();
        }
    }

    @Override
    public void start() {
        // The guard keeps a second start from resetting startTime, which would make the arc jump
        // back.
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the arc leaves most of the bounds unpainted and the alpha can be
        // lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
