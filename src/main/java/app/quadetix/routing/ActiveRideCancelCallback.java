package app.quadetix.routing;

import android.widget.Toast;

import app.quadetix.api.ApiClient;

/**
 * Callback for cancelling an active ride. The response body is ignored; any success resets the
 * ride screen.
 */
class SimpleRideController$13 implements ApiClient.ApiCallback {
    final SimpleRideController this$0;

    public SimpleRideController$13(SimpleRideController simpleRideController) {
        this.this$0 = simpleRideController;
    }

    /**
     * Ride info is cleared before the "cancelled" state is shown, then the banner and map buttons
     * are restored. The listener is notified last, and only if one is set.
     */
    private void showCancelSuccess() {
        Toast.makeText(SimpleRideController.getActivity(this.this$0), "Carrera cancelada exitosamente", Toast.LENGTH_SHORT).show();
        this.this$0.clearActiveRideInfo();
        this.this$0.showState("cancelled");
        SimpleRideController.runRestoreSearchBanner2(this.this$0);
        this.this$0.showMapButtonsForPlacePage();
        if (SimpleRideController.getEventListener(this.this$0) != null) {
            SimpleRideController.getEventListener(this.this$0).onCancelRide();
        }
    }

    /**
     * On error nothing is reset, so the ride stays active and the user can try again.
     */
    private void showConnectionError() {
        Toast.makeText(SimpleRideController.getActivity(this.this$0), "Error de conexión. Intenta nuevamente.", Toast.LENGTH_LONG).show();
    }

    public static void callOnError(SimpleRideController$13 simpleRideController$13) {
        simpleRideController$13.showConnectionError();
    }

    public static void callOnSuccess(SimpleRideController$13 simpleRideController$13) {
        simpleRideController$13.showCancelSuccess();
    }

    @Override
    public void onSuccess(String str) {
        SimpleRideController.getActivity(this.this$0).runOnUiThread(new CancelRideCallbackTask(this, 1));
    }

    @Override
    public void onError(String str) {
        SimpleRideController.getActivity(this.this$0).runOnUiThread(new CancelRideCallbackTask(this, 0));
    }
}
