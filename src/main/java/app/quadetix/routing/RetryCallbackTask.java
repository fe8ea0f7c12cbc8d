/*
 * Wraps a RideRetryCallback, its button and a response or error string, so the outcome can be
 * posted as a Runnable. RideRetryCallback.onSuccess builds it with kind 0, and onError with kind
 * 1.
 */
package app.quadetix.routing;

import com.google.android.material.button.MaterialButton;

/**
 * Brings a retry's answer to the UI thread: kind 0 is a success, any other kind an error.
 */
public final class RetryCallbackTask implements Runnable {
   public final int kind;
   public final RideRetryCallback callback;
   public final MaterialButton button;
   public final String response;

   public RetryCallbackTask(RideRetryCallback callback, MaterialButton button, String response, int kind) {
      this.kind = kind;
      this.callback = callback;
      this.button = button;
      this.response = response;
   }

   @Override
   public final void run() {
      // This numbering is the reverse of RideRequestCallbackTask, where 1 means success. Here
      // anything but 0 runs the error handler.
      switch (kind) {
         case 0:
            RideRetryCallback.callOnSuccess(callback, button, response);
            break;
         default:
            RideRetryCallback.callOnError(callback, button, response);
      }
   }
}
