/*
 * Forwards a click to SimpleRideController together with the MaterialButton captured at
 * construction and the clicked view.
 */
package app.quadetix.routing;

import android.view.View;

import com.google.android.material.button.MaterialButton;

/**
 * Clicks that animate their own button: confirm the cancellation (0), retry the search (1), and
 * any other kind request the ride.
 */
public final class ButtonClickListener implements View.OnClickListener {
   public final int kind;
   public final SimpleRideController controller;
   public final MaterialButton button;

   public ButtonClickListener(SimpleRideController controller, MaterialButton button, int kind) {
      this.kind = kind;
      this.controller = controller;
      this.button = button;
   }

   @Override
   public final void onClick(View view) {
      // Any kind other than 0 or 1 requests the ride, through the static handleRequestButtonClick
      // rather than an instance method.
      switch (kind) {
         case 0:
            controller.confirmCancellationClick(button, view);
            break;
         case 1:
            controller.retryRideClick(button, view);
            break;
         default:
            SimpleRideController.handleRequestButtonClick(controller, button, view);
      }
   }
}
