/*
 * Carries a float captured at construction into a deferred call on MwmActivity, so every run uses
 * the value given when the runnable was created.
 */
package app.quadetix;

public final class MwmActivityFloatRunnable implements Runnable {
   public final int kind;
   public final MwmActivity activity;
   public final float value;

   public MwmActivityFloatRunnable(MwmActivity activity, float value, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.value = value;
   }

   @Override
   public final void run() {
      // Kinds 0 and 1 are distinct; any other value runs runFloatAction2.
      switch (this.kind) {
         case 0:
            MwmActivity.runFloatAction0(this.activity, this.value);
            return;
         case 1:
            MwmActivity.runFloatAction1(this.activity, this.value);
            return;
         default:
            MwmActivity.runFloatAction2(this.activity, this.value);
            return;
      }
   }
}
