/*
 * Stores three untyped references and a kind. When run, it casts them to the types the chosen
 * branch needs and then calls a static entry point.
 */
package app.quadetix.routing;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Kind 0 reports a failed rating (RatingSubmissionCallback, its dialog, the error); any other kind
 * centres the chosen vehicle button (SimpleRideController, the button, its RadioGroup).
 */
public final class CenterButtonRunnable implements Runnable {
   public final int kind;
   public final Object target;
   public final Object first;
   public final Object second;

   public CenterButtonRunnable(Object target, Object first, Object second, int kind) {
      this.kind = kind;
      this.target = target;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void run() {
      // The casts happen only at run time. An argument of the wrong type for its kind raises a
      // ClassCastException when the task runs, not when it is built.
      switch (kind) {
         case 0:
            // RatingSubmissionCallback.onError builds this task with kind 0, passing its dialog
            // and the error text.
            RatingSubmissionCallback.callOnError((RatingSubmissionCallback) target, (Dialog) first, (String) second);
            break;
         default:
            SimpleRideController.relayVehicleTypeSetup((SimpleRideController) target, (View) first, (RadioGroup) second);
      }
   }
}
