/*
 * Routes a dialog's dismissal to a static handler chosen by the kind number fixed at construction,
 * passing the stored activity and the dismissed dialog along.
 */
package app.quadetix;

import android.content.DialogInterface;

import app.quadetix.base.BaseMwmFragmentActivity;

public final class ActivityDismissListener implements DialogInterface.OnDismissListener {
   public final int kind;
   public final BaseMwmFragmentActivity activity;

   public ActivityDismissListener(BaseMwmFragmentActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      // Kinds 0 to 4 cast the activity to MwmActivity, and any other value, such as 5 or -1, casts
      // it to DownloadResourcesLegacyActivity, so a mismatched activity throws ClassCastException
      // when the dialog is dismissed.
      switch (kind) {
         case 0:
            MwmActivity.onDialogDismissAction0((MwmActivity)activity, dialog);
            break;
         case 1:
            MwmActivity.onDialogDismissAction1((MwmActivity)activity, dialog);
            break;
         case 2:
            MwmActivity.onDialogDismissAction2((MwmActivity)activity, dialog);
            break;
         case 3:
            MwmActivity.onDialogDismissAction3((MwmActivity)activity, dialog);
            break;
         case 4:
            MwmActivity.onDialogDismissAction4((MwmActivity)activity, dialog);
            break;
         default:
            DownloadResourcesLegacyActivity.onDialogDismissed((DownloadResourcesLegacyActivity)activity, dialog);
      }
   }
}
