/*
 * Wraps a controller and a dialog so that the controller's rating-error step can be posted as a
 * Runnable.
 */
package app.quadetix.routing;

import android.app.Dialog;

/**
 * Closes the rating dialog after a failed submission.
 */
public final class ControllerDialogRunnable implements Runnable {
   public final int kind;
   public final SimpleRideController controller;
   public final Dialog dialog;

   public ControllerDialogRunnable(SimpleRideController controller, int kind, Dialog dialog) {
      this.kind = kind;
      this.controller = controller;
      this.dialog = dialog;
   }

   @Override
   public final void run() {
      // run always hands the stored dialog to submitRatingErrorRunnable, whatever kind was given
      // to the constructor.
      controller.submitRatingErrorRunnable(dialog);
   }
}
