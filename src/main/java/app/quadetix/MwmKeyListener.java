/*
 * Passes every dialog key event unchanged to MwmActivity.onDialogKey, whose return value decides
 * whether the key counts as handled.
 */
package app.quadetix;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class MwmKeyListener implements DialogInterface.OnKeyListener {
  @Override
  public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
    return MwmActivity.onDialogKey(dialogInterface, keyCode, keyEvent);
  }
}
