/*
 * Draws a turning arc and runs its own animation on the main thread. startAnimation posts a
 * SpinnerFrameRunnable, which advances the rotation and invalidates the drawable, and draw paints
 * the arc at the current angle. The static accessors let the frame runnable read and change the
 * rotation and reach the handler. Paint settings are reapplied on every draw, so the arc is set
 * back to white each frame.
 */
package app.quadetix.routing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Spinner drawable: a white 270-degree arc with round caps, rotated by the current angle around
 * the centre of its bounds.
 */
class SpinnerDrawable extends Drawable {
    /**
     * In degrees. The frame runnable keeps it between 0 and 345 in steps of 15.
     */
    private float rotation;
    private final Paint paint;
    private final RectF oval;
    private final Handler handler;
    private final Runnable animationRunnable;
    final SimpleRideController rideController;

    public SpinnerDrawable(SimpleRideController simpleRideController) {
        this.rideController = simpleRideController;
        this.rotation = 0.0f;
        this.paint = new Paint();
        this.oval = new RectF();
        // The handler is bound to the main looper, so frames and invalidateSelf run on the UI
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.animationRunnable = new SpinnerFrameRunnable(this);
    }

    public static Handler getHandler(SpinnerDrawable spinner) {
        return spinner.handler;
    }

    public static float getRotation(SpinnerDrawable spinner) {
        return spinner.rotation;
    }

    public static void setRotation(SpinnerDrawable spinner, float rotation) {
        spinner.rotation = rotation;
    }

    @Override
    public void draw(Canvas canvas) {
        // Sizes come from the shorter side. For a 96 px square the stroke is 12 px and the arc
        // radius is 32 px.
        int min = Math.min(getBounds().width(), getBounds().height());
        int centerX = getBounds().centerX();
        int centerY = getBounds().centerY();
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(min / 8.0f);
        this.paint.setAntiAlias(true);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        float radius = min / 3.0f;
        // draw recomputes the oval, so the quarter inset set in setBounds is replaced on every
        // frame.
        this.oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.save();
        // The canvas turns about the bounds' centre, and save/restore keeps that turn from
        // affecting later drawing on the same canvas.
        canvas.rotate(this.rotation, centerX, centerY);
        // The 270-degree sweep leaves a 90-degree gap, which is what makes the turning visible.
        canvas.drawArc(this.oval, 0.0f, 270.0f, false, this.paint);
        canvas.restore();
    }

    @Override
    public int getOpacity() {
        // Translucent because the arc covers only part of the bounds.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    public void startAnimation() {
        // Each call starts another posting loop. stopAnimation removes every pending post of the
        // runnable at once.
        this.handler.post(this.animationRunnable);
    }

    public void stopAnimation() {
        // The rotation is kept, so a later startAnimation continues from the last angle.
        this.handler.removeCallbacks(this.animationRunnable);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        this.oval.set(left + ((right - left) / 4.0f), top + ((bottom - top) / 4.0f), right - ((right - left) / 4.0f), bottom - ((bottom - top) / 4.0f));
    }
}
