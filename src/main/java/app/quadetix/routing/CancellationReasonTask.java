/*
 * Packages one SimpleRideController call and its single string argument into a Runnable. The kind
 * chosen at construction decides which of three controller entry points receives the string when
 * run executes.
 */
package app.quadetix.routing;

/**
 * Runs a SimpleRideController step that takes one string: kind 0 restores a cancelled ride with
 * its reason, 2 runs the accepted-state transition, any other kind applies the state's layout.
 */
public final class CancellationReasonTask implements Runnable {
   public final int kind;
   public final SimpleRideController controller;
   public final String value;

   public CancellationReasonTask(SimpleRideController controller, String value, int kind) {
      this.kind = kind;
      this.controller = controller;
      this.value = value;
   }

   @Override
   public final void run() {
      // Kind 1 falls into the default branch like any unlisted value, so only 0 and 2 select their
      // own step.
      switch (kind) {
         case 0:
            SimpleRideController.dispatchRestoredRideState(controller, value);
            break;
         case 2:
            controller.executeAcceptedStateTransitionRunnable(value);
            break;
         default:
            SimpleRideController.relayRideStateRestore(controller, value);
      }
   }
}
