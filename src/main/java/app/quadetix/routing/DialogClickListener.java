/*
 * Routes a click to one of three SimpleRideController handlers. It passes both the dialog fixed at
 * construction and the clicked view, so one listener class serves several dialog buttons.
 */
package app.quadetix.routing;

import android.app.Dialog;
import android.view.View;

/**
 * Buttons of the summary and rating dialogs: close the summary (0), send the vote (1), and any
 * other kind close the rating without voting.
 */
public final class DialogClickListener implements View.OnClickListener {
   public final int kind;
   public final SimpleRideController controller;
   public final Dialog dialog;

   public DialogClickListener(SimpleRideController controller, Dialog dialog, int kind) {
      this.kind = kind;
      this.controller = controller;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      // Only kinds 0 and 1 are matched. Every other value, including negatives, reaches
      // dismissRatingDialogClick.
      switch (kind) {
         case 0:
            controller.closeRideSummaryClick(dialog, view);
            break;
         case 1:
            SimpleRideController.onRatingSubmitClicked(controller, dialog, view);
            break;
         default:
            controller.dismissRatingDialogClick(dialog, view);
      }
   }
}
