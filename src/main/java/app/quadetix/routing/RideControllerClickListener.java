/*
 * One listener class serves many buttons. The kind fixed at construction chooses which
 * SimpleRideController handler gets the clicked view. Some handlers are instance methods, and
 * others are static relays that take the controller explicitly.
 */
package app.quadetix.routing;

import android.view.View;

/**
 * Clicks on the accepted and in-progress panels and on the cancel-reasons dialog, picked by kind.
 */
public final class RideControllerClickListener implements View.OnClickListener {
   public final int kind;
   public final SimpleRideController controller;

   public RideControllerClickListener(SimpleRideController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final void onClick(View view) {
      // The matched kinds are 0, 1, 3, 7, 8, 9, 10 and 12. Every other value, such as 2, 4, 5, 6
      // or 11, runs onViewOnMapClicked instead of failing.
      switch (kind) {
         case 0:
            controller.onAcceptedCallDriverClick(view);
            break;
         case 1:
            controller.onAcceptedCancelClick(view);
            break;
         case 3:
            SimpleRideController.handleCancelReasonClick(controller, view);
            break;
         case 7:
            controller.onAcceptedRideViewMapClick(view);
            break;
         case 8:
            controller.onInProgressCallDriverClick(view);
            break;
         case 9:
            SimpleRideController.relayInProgressLayoutSetup(controller, view);
            break;
         case 10:
            controller.onAcceptedRideCallClick(view);
            break;
         case 12:
            controller.onAcceptedRideCancelClick(view);
            break;
         default:
            SimpleRideController.onViewOnMapClicked(controller, view);
      }
   }
}
