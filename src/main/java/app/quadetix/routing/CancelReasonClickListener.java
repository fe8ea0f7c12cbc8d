/*
 * Holds one reason's text, key and radio button. A click passes all three, plus the clicked view,
 * to SimpleRideController.dispatchCancelReasonSelected, whatever the kind.
 */
package app.quadetix.routing;

import android.view.View;
import android.widget.RadioButton;

/**
 * A row of the cancel-reasons dialog: cancels the ride with that reason.
 */
public final class CancelReasonClickListener implements View.OnClickListener {
   public final int kind;
   public final SimpleRideController controller;
   public final String reason;
   public final String key;
   public final RadioButton button;

   public CancelReasonClickListener(SimpleRideController controller, String reason, String key, RadioButton button,
                                    int kind) {
      this.kind = kind;
      this.controller = controller;
      this.reason = reason;
      this.key = key;
      this.button = button;
   }

   @Override
   public final void onClick(View view) {
      SimpleRideController.dispatchCancelReasonSelected(controller, reason, key, button, view);
   }
}
