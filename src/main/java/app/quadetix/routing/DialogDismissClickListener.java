/*
 * Forwards a click, together with the dialog captured at construction, to a static
 * SimpleRideController handler.
 */
package app.quadetix.routing;

import android.app.Dialog;
import android.view.View;

/**
 * The wallet warning's cancel button: closes the dialog.
 */
public final class DialogDismissClickListener implements View.OnClickListener {
   public final int kind;
   public final Dialog dialog;

   public DialogDismissClickListener(Dialog dialog, int kind) {
      this.kind = kind;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      // The same handler runs for every kind, so the kind value has no effect on the click.
      SimpleRideController.handleWalletWarningButtonClick(dialog, view);
   }
}
