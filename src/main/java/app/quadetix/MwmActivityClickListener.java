/*
 * Forwards a view click to one of six static MwmActivity handlers chosen by the kind set at
 * construction, passing the clicked view along.
 */
package app.quadetix;

import android.view.View;

public final class MwmActivityClickListener implements View.OnClickListener {
   public final int kind;
   public final MwmActivity activity;

   public MwmActivityClickListener(MwmActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Kinds 0 to 4 map one to one onto their handlers; 5 and every other value, negative ones
      // included, reach onViewClickAction5.
      switch (kind) {
         case 0:
            MwmActivity.onViewClickAction0(activity, view);
            break;
         case 1:
            MwmActivity.onViewClickAction1(activity, view);
            break;
         case 2:
            MwmActivity.onViewClickAction2(activity, view);
            break;
         case 3:
            MwmActivity.onViewClickAction3(activity, view);
            break;
         case 4:
            MwmActivity.onViewClickAction4(activity, view);
            break;
         default:
            MwmActivity.onViewClickAction5(activity, view);
      }
   }
}
