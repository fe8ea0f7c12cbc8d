/*
 * Posted by RestoredRouteListener. run calls one static controller method, so the kind value never
 * changes what happens.
 */
package app.quadetix.routing;

/**
 * Closes every ride overlay once the restored route is built.
 */
public final class OverlayCloseTask implements Runnable {
   public final int kind;

   public OverlayCloseTask(int kind) {
      this.kind = kind;
   }

   @Override
   public final void run() {
      SimpleRideController.onCloseAllRideOverlays();
   }
}
