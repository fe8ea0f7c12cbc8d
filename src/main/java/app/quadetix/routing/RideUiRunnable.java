/*
 * Deferred call into the ride controller: when run, it invokes testShowSearchingDialogRunnable on
 * the controller passed to the constructor, the same call for every kind.
 */
package app.quadetix.routing;

/**
 * Opens the searching dialog with sample driver data (the controller's own test step).
 */
public final class RideUiRunnable implements Runnable {
   public final int kind;
   public final SimpleRideController controller;

   public RideUiRunnable(SimpleRideController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final void run() {
      controller.testShowSearchingDialogRunnable();
   }
}
