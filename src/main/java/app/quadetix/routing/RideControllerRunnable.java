/*
 * Wraps a controller so that its search-banner restore can be posted as a Runnable. run ignores
 * the kind and always calls the same method.
 */
package app.quadetix.routing;

/**
 * Restores the search banner.
 */
public final class RideControllerRunnable implements Runnable {
   public final int kind;
   public final SimpleRideController controller;

   public RideControllerRunnable(SimpleRideController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final void run() {
      controller.restoreSearchBannerState();
   }
}
