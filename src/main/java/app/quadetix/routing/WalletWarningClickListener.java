/*
 * Click handler that passes the dialog's checkbox, the dialog, the accept button and the clicked
 * view to the controller's confirmWalletWarningClick, which does the work. Every kind takes the
 * same path.
 */
package app.quadetix.routing;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.button.MaterialButton;

/**
 * The wallet warning's accept button: remembers "don't show again" and requests the ride.
 */
public final class WalletWarningClickListener implements View.OnClickListener {
   public final int kind;
   public final SimpleRideController controller;
   public final CheckBox checkBox;
   public final Dialog dialog;
   public final MaterialButton button;

   public WalletWarningClickListener(SimpleRideController controller, CheckBox checkBox, Dialog dialog,
                                     MaterialButton button, int kind) {
      this.kind = kind;
      this.controller = controller;
      this.checkBox = checkBox;
      this.dialog = dialog;
      this.button = button;
   }

   @Override
   public final void onClick(View view) {
      controller.confirmWalletWarningClick(checkBox, dialog, button, view);
   }
}
