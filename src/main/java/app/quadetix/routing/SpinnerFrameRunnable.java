/*
 * The drawable's constructor builds one instance of this runnable. All its state lives in the
 * drawable and is reached through the drawable's static accessors.
 */
package app.quadetix.routing;

/**
 * Animation frame. It turns the spinner 15 degrees every 30 ms, about one full turn per 24 frames
 * (0.72 s), wrapping to 0 at 360. It reposts itself until stopAnimation removes it.
 */
class SpinnerFrameRunnable implements Runnable {
    final SpinnerDrawable spinner;

    public SpinnerFrameRunnable(SpinnerDrawable spinner) {
        this.spinner = spinner;
    }

    @Override
    public void run() {
        float rotation = SpinnerDrawable.getRotation(this.spinner) + 15.0f;
        SpinnerDrawable.setRotation(this.spinner, rotation);
        // From 345 the step reaches 360, which is reset to 0, so 360 is never drawn.
        if (SpinnerDrawable.getRotation(this.spinner) >= 360.0f) {
            SpinnerDrawable.setRotation(this.spinner, 0.0f);
        }
        this.spinner.invalidateSelf();
        SpinnerDrawable.getHandler(this.spinner).postDelayed(this, 30L);
    }
}
