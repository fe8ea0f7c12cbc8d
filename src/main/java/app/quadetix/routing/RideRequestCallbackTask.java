/*
 * Holds a RideRequestCallback, its button and one string. The string is a response body on success
 * and an error text otherwise. When run, the task replays that outcome.
 */
package app.quadetix.routing;

import com.google.android.material.button.MaterialButton;

/**
 * Brings a ride request's answer to the UI thread: kind 1 is a success, any other kind an error.
 */
public final class RideRequestCallbackTask implements Runnable {
   public final int kind;
   public final RideRequestCallback callback;
   public final MaterialButton button;
   public final String response;

   public RideRequestCallbackTask(RideRequestCallback callback, MaterialButton button, String response, int kind) {
      this.kind = kind;
      this.callback = callback;
      this.button = button;
      this.response = response;
   }

   @Override
   public final void run() {
      // Only 1 selects success. RideRequestCallback posts 1 from onSuccess and 0 from onError, and
      // any other value would also reach the error handler.
      switch (kind) {
         case 1:
            RideRequestCallback.callOnSuccess(callback, button, response);
            break;
         default:
            RideRequestCallback.callOnError(callback, button, response);
      }
   }
}
