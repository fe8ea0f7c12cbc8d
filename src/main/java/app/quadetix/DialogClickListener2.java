/*
 * Dispatches a dialog button press to a handler picked by kind, passing the target object, the
 * dialog and the pressed button index through unchanged.
 */
package app.quadetix;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
   public final int kind;
   public final Object target;

   public DialogClickListener2(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The target's type must match the kind: 0 needs a DownloadResourcesLegacyActivity, 1 a
      // MapFragment, and any other value a SharedPreferences, or the cast fails.
      switch (kind) {
         case 0:
            DownloadResourcesLegacyActivity.onDialogButtonClick((DownloadResourcesLegacyActivity)target, dialog, which);
            break;
         case 1:
            MapFragment.onDialogButtonClick((MapFragment)target, dialog, which);
            break;
         default:
            MwmActivity.onPreferencesDialogClick((SharedPreferences)target, dialog, which);
      }
   }
}
