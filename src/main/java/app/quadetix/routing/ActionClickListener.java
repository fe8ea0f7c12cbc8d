/*
 * Turns a click into one SimpleRideController call chosen by the fixed kind, passing the clicked
 * view along.
 */
package app.quadetix.routing;

import android.view.View;

/**
 * Clicks that close or cancel: the confirmation dialog's back button (2), the timeout dialog's
 * close (4), the request panel's cancel (5), the searching dialog's cancel (6), and any other kind
 * the cancellation-reason dialog's close.
 */
public final class ActionClickListener implements View.OnClickListener {
   public final int kind;
   public final SimpleRideController controller;

   public ActionClickListener(SimpleRideController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final void onClick(View view) {
      // Kinds 0, 1 and 3, and any other unlisted value, fall to the default and confirm the
      // cancellation reason.
      switch (kind) {
         case 2:
            controller.dismissCancelConfirmationClick(view);
            break;
         case 4:
            controller.timeoutDismissClick(view);
            break;
         case 5:
            controller.cancelRideClick(view);
            break;
         case 6:
            controller.cancelSearchingClick(view);
            break;
         default:
            controller.confirmCancellationReasonClick(view);
      }
   }
}
