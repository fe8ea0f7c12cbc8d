/*
 * Forwards a dialog click, with the stored activity and Intent plus the dialog and button index,
 * to MwmActivity. Kind 0 goes to onIntentDialogClick and every other kind goes to
 * onIntentDialogAlternateClick; no casts are needed because the fields already hold the handler
 * types.
 */
package app.quadetix;

import android.content.DialogInterface;
import android.content.Intent;

public final class IntentDialogClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final MwmActivity activity;
  public final Intent intent;

  public IntentDialogClickListener(MwmActivity mwmActivity, Intent intent, int kind) {
    this.kind = kind;
    this.activity = mwmActivity;
    this.intent = intent;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    switch (this.kind) {
      case 0:
        MwmActivity.onIntentDialogClick(this.activity, this.intent, dialogInterface, which);
        return;
      default:
        MwmActivity.onIntentDialogAlternateClick(this.activity, this.intent, dialogInterface, which);
        return;
    }
  }
}
