package app.quadetix.routing;

/**
 * Animation frame. It turns the spinner 15 degrees every 30 ms, about one full turn per 24 frames
 * (0.72 s), wrapping to 0 at 360. It reposts itself until stopAnimation removes it.
 */
class SimpleRideController$5$1 implements Runnable {
    final SimpleRideController$5 this$1;

    public SimpleRideController$5$1(SimpleRideController$5 simpleRideController$5) {
        this.this$1 = simpleRideController$5;
    }

    @Override
    public void run() {
        SimpleRideController$5 simpleRideController$5 = this.this$1;
        float rotation = SimpleRideController$5.getRotation(simpleRideController$5) + 15.0f;
        SimpleRideController$5.setRotation(simpleRideController$5, rotation);
        if (SimpleRideController$5.getRotation(this.this$1) >= 360.0f) {
            SimpleRideController$5.setRotation(this.this$1, 0.0f);
        }
        this.this$1.invalidateSelf();
        SimpleRideController$5.getHandler(this.this$1).postDelayed(this, 30L);
    }
}
