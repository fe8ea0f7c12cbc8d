/*
 * Carries an untyped target, an untyped argument and a kind. run casts both to what the chosen
 * branch expects and calls it. RatingSubmissionCallback.onSuccess builds it with kind 1.
 */
package app.quadetix.routing;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;

import org.json.JSONObject;

/**
 * Kind 1 finishes a submitted rating (RatingSubmissionCallback and its dialog), kind 4 restores a
 * completed ride from its data, any other kind touches the vehicle selection (RadioGroup, View).
 */
public final class RadioCheckRunnable implements Runnable {
   public final int kind;
   public final Object target;
   public final Object argument;

   public RadioCheckRunnable(Object target, int kind, Object argument) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final void run() {
      // A target or argument of the wrong type for its kind fails only when run casts it. Kinds
      // other than 1 and 4 are all cast as a RadioGroup and a View.
      switch (kind) {
         case 1:
            RatingSubmissionCallback.callOnSuccess((RatingSubmissionCallback) target, (Dialog) argument);
            break;
         case 4:
            ((SimpleRideController) target).restoreCompletedState((JSONObject) argument);
            break;
         default:
            SimpleRideController.touchVehicleSelection((RadioGroup) target, (View) argument);
      }
   }
}
