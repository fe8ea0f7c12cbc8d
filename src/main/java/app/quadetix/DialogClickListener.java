/*
 * Routes a dialog button click to one of two static handlers by kind. Kind 0 passes the host as an
 * MwmActivity with the argument as SharedPreferences, and any other kind passes the host as a
 * SplashActivity with the argument as an Exception. The casts run on each click, so a mismatched
 * host or argument fails only then.
 */
package app.quadetix;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final AppCompatActivity host;
  public final Object argument;

  public DialogClickListener(AppCompatActivity host, Object argument, int kind) {
    this.kind = kind;
    this.host = host;
    this.argument = argument;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    switch (this.kind) {
      case 0:
        MwmActivity.onPreferencesDialogClick(
          (MwmActivity) this.host,
          (SharedPreferences) this.argument,
          dialogInterface,
          which);
        return;
      default:
        SplashActivity.onErrorDialogClick((SplashActivity) this.host, (Exception) this.argument, dialogInterface, which);
        return;
    }
  }
}
