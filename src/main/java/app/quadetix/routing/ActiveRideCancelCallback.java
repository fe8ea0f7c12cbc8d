/*
 * Receives the outcome of an active-ride cancel request and posts it to the activity's UI thread
 * as a CancelRideCallbackTask: kind 1 for success, 0 for error. The static callOnSuccess and
 * callOnError reach the private handlers. Success clears the ride data, shows the cancelled state,
 * restores the search banner and map buttons, then notifies the listener. Error only shows a
 * toast.
 */
package app.quadetix.routing;

import android.widget.Toast;

import app.quadetix.api.ApiClient;

/**
 * Callback for cancelling an active ride. The response body is ignored; any success resets the
 * ride screen.
 */
class ActiveRideCancelCallback implements ApiClient.ApiCallback {
    final SimpleRideController rideController;

    public ActiveRideCancelCallback(SimpleRideController simpleRideController) {
        this.rideController = simpleRideController;
    }

    /**
     * Ride info is cleared before the "cancelled" state is shown, then the banner and map buttons
     * are restored. The listener is notified last, and only if one is set.
     */
    private void showCancelSuccess() {
        Toast.makeText(SimpleRideController.getActivity(this.rideController), "Carrera cancelada exitosamente", Toast.LENGTH_SHORT).show();
        this.rideController.clearActiveRideInfo();
        this.rideController.showState("cancelled");
        SimpleRideController.runRestoreSearchBanner2(this.rideController);
        this.rideController.showMapButtonsForPlacePage();
        if (SimpleRideController.getEventListener(this.rideController) != null) {
            SimpleRideController.getEventListener(this.rideController).onCancelRide();
        }
    }

    /**
     * On error nothing is reset, so the ride stays active and the user can try again.
     */
    private void showConnectionError() {
        Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error de conexión. Intenta nuevamente.", Toast.LENGTH_LONG).show();
    }

    /**
     * Public static entry points let other classes trigger the private handlers with a given
     * callback.
     */
    public static void callOnError(ActiveRideCancelCallback callback) {
        callback.showConnectionError();
    }

    public static void callOnSuccess(ActiveRideCancelCallback callback) {
        callback.showCancelSuccess();
    }

    @Override
    public void onSuccess(String responseBody) {
        // Toasts and view changes must run on the UI thread, so both outcomes are posted there
        // instead of running on the calling thread.
        SimpleRideController.getActivity(this.rideController).runOnUiThread(new CancelRideCallbackTask(this, 1));
    }

    @Override
    public void onError(String error) {
        SimpleRideController.getActivity(this.rideController).runOnUiThread(new CancelRideCallbackTask(this, 0));
    }
}
