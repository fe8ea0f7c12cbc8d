/*
 * Forwards a dialog button press to one of seven static MwmActivity handlers picked by kind, so
 * one listener class serves many dialogs. The dialog and button index reach the handler as
 * received.
 */
package app.quadetix;

import android.content.DialogInterface;

public final class MwmActivityDialogClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final MwmActivity activity;

   public MwmActivityDialogClickListener(MwmActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Kinds 0 to 5 each have their own handler, while 6 and any out-of-range value, for example
      // 9, go to onDialogClickAction6.
      switch (kind) {
         case 0:
            MwmActivity.onDialogClickAction0(activity, dialog, which);
            break;
         case 1:
            MwmActivity.onDialogClickAction1(activity, dialog, which);
            break;
         case 2:
            MwmActivity.onDialogClickAction2(activity, dialog, which);
            break;
         case 3:
            MwmActivity.onDialogClickAction3(activity, dialog, which);
            break;
         case 4:
            MwmActivity.onDialogClickAction4(activity, dialog, which);
            break;
         case 5:
            MwmActivity.onDialogClickAction5(activity, dialog, which);
            break;
         default:
            MwmActivity.onDialogClickAction6(activity, dialog, which);
      }
   }
}
