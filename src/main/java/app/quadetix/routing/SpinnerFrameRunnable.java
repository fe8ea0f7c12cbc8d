package app.quadetix.routing;

/**
 * Animation frame. It turns the spinner 15 degrees every 30 ms, about one full turn per 24 frames
 * (0.72 s), wrapping to 0 at 360. It reposts itself until stopAnimation removes it.
 */
class SpinnerFrameRunnable implements Runnable {
    final SpinnerDrawable this$1;

    public SpinnerFrameRunnable(SpinnerDrawable simpleRideController$5) {
        this.this$1 = simpleRideController$5;
    }

    @Override
    public void run() {
        SpinnerDrawable simpleRideController$5 = this.this$1;
        float rotation = SpinnerDrawable.getRotation(simpleRideController$5) + 15.0f;
        SpinnerDrawable.setRotation(simpleRideController$5, rotation);
        if (SpinnerDrawable.getRotation(this.this$1) >= 360.0f) {
            SpinnerDrawable.setRotation(this.this$1, 0.0f);
        }
        this.this$1.invalidateSelf();
        SpinnerDrawable.getHandler(this.this$1).postDelayed(this, 30L);
    }
}
