/*
 * Runs a deferred action on either a location helper or a routing bottom menu controller, chosen
 * by kind.
 */
package app.quadetix;

import app.quadetix.location.LocationHelper;
import app.quadetix.routing.RoutingBottomMenuController;

public final class SwitchableRunnable implements Runnable {
   public final int kind;
   public final Object target;

   public SwitchableRunnable(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      // Kind 0 requires a LocationHelper target; any other kind requires a
      // RoutingBottomMenuController, or the cast throws.
      switch (kind) {
         case 0:
            ((LocationHelper)target).onExitFromFirstRun();
            break;
         default:
            MwmActivity.runRoutingBottomMenuAction((RoutingBottomMenuController)target);
      }
   }
}
