/*
 * Packs deferred work for MwmActivity into one Runnable type. The kind chosen at construction
 * decides which of 27 activity actions runs each time run is called. Because kind and activity are
 * final, the same instance can be run repeatedly and takes the same branch every time.
 */
package app.quadetix;

public final class MwmActivityRunnable implements Runnable {
   public final int kind;
   public final MwmActivity activity;

   public MwmActivityRunnable(MwmActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Each kind from 0 to 25 maps to its own action; 26 and any unlisted value, such as 40 or
      // -1, run runAction26.
      switch (kind) {
         case 0:
            MwmActivity.runAction0(activity);
            break;
         case 1:
            MwmActivity.runAction1(activity);
            break;
         case 2:
            MwmActivity.runAction2(activity);
            break;
         case 3:
            MwmActivity.runAction3(activity);
            break;
         case 4:
            MwmActivity.runAction4(activity);
            break;
         case 5:
            MwmActivity.runAction5(activity);
            break;
         case 6:
            MwmActivity.runAction6(activity);
            break;
         case 7:
            MwmActivity.runAction7(activity);
            break;
         case 8:
            MwmActivity.runAction8(activity);
            break;
         case 9:
            MwmActivity.runAction9(activity);
            break;
         case 10:
            MwmActivity.runAction10(activity);
            break;
         case 11:
            MwmActivity.runAction11(activity);
            break;
         case 12:
            MwmActivity.runAction12(activity);
            break;
         case 13:
            MwmActivity.runAction13(activity);
            break;
         case 14:
            MwmActivity.runAction14(activity);
            break;
         case 15:
            MwmActivity.runAction15(activity);
            break;
         case 16:
            MwmActivity.runAction16(activity);
            break;
         case 17:
            MwmActivity.runAction17(activity);
            break;
         case 18:
            MwmActivity.runAction18(activity);
            break;
         case 19:
            MwmActivity.runAction19(activity);
            break;
         case 20:
            MwmActivity.runAction20(activity);
            break;
         case 21:
            MwmActivity.runAction21(activity);
            break;
         case 22:
            // Kind 22 calls the activity's instance method directly instead of a static action
            // helper, so location updates start on the stored activity itself.
            activity.startLocationUpdates();
            break;
         case 23:
            MwmActivity.runAction23(activity);
            break;
         case 24:
            MwmActivity.runAction24(activity);
            break;
         case 25:
            MwmActivity.runAction25(activity);
            break;
         default:
            MwmActivity.runAction26(activity);
      }
   }
}
