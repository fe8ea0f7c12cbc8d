/*
 * Holds an ActiveRideCancelCallback and an outcome code fixed at construction, and when run calls
 * the matching static entry point of that callback.
 */
package app.quadetix.routing;

/**
 * Brings a cancellation's answer to the UI thread: kind 1 is a success, any other kind an error.
 */
public final class CancelRideCallbackTask implements Runnable {
   public final int kind;
   public final ActiveRideCancelCallback callback;

   public CancelRideCallbackTask(ActiveRideCancelCallback callback, int kind) {
      this.kind = kind;
      this.callback = callback;
   }

   @Override
   public final void run() {
      // Only the exact value 1 selects success. Zero, negative and any unknown value all fall
      // through to the error path.
      switch (kind) {
         case 1:
            ActiveRideCancelCallback.callOnSuccess(callback);
            break;
         default:
            ActiveRideCancelCallback.callOnError(callback);
      }
   }
}
