/*
 * Finishes a rating submission on the UI thread. onSuccess and onError each post a small Runnable
 * to the controller's activity. That task calls the static callOnSuccess or callOnError, which
 * reaches a private handler that dismisses the given dialog, resets the controller and shows a
 * toast. Both Runnables are built with this instance and the dialog stored at construction, so the
 * dialog that closes is always the one this callback was created with.
 */
package app.quadetix.routing;

import android.app.Dialog;
import android.widget.Toast;

import app.quadetix.api.ApiClient;

/**
 * Callback for submitting a ride rating. Success and error both close the dialog and fully reset
 * the controller; only the toast differs.
 */
class RatingSubmissionCallback implements ApiClient.ApiCallback {
    /**
     * Set once in the constructor. The same dialog is closed whichever outcome arrives.
     */
    final Dialog ratingDialog;
    final SimpleRideController rideController;

    public RatingSubmissionCallback(SimpleRideController simpleRideController, Dialog dialog) {
        this.rideController = simpleRideController;
        this.ratingDialog = dialog;
    }

    /**
     * Dismissing comes before the reset, so the dialog is gone before controller state is cleared.
     * The error toast stays up longer than the success toast.
     */
    private void dismissRatingWithError(Dialog dialog, String error) {
        dialog.dismiss();
        // The reset runs even when the rating failed to send, so the rating is not offered again.
        SimpleRideController.runPerformCompleteReset(this.rideController);
        Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error enviando evaluación: " + error, Toast.LENGTH_LONG).show();
    }

    private void dismissRatingWithSuccess(Dialog dialog) {
        dialog.dismiss();
        SimpleRideController.runPerformCompleteReset(this.rideController);
        Toast.makeText(SimpleRideController.getActivity(this.rideController), "Evaluación enviada exitosamente", Toast.LENGTH_SHORT).show();
    }

    /**
     * Static relays that let the posted Runnables reach the private handlers. CenterButtonRunnable
     * kind 0 calls callOnError, and RadioCheckRunnable kind 1 calls callOnSuccess.
     */
    public static void callOnError(RatingSubmissionCallback callback, Dialog dialog, String error) {
        callback.dismissRatingWithError(dialog, error);
    }

    public static void callOnSuccess(RatingSubmissionCallback callback, Dialog dialog) {
        callback.dismissRatingWithSuccess(dialog);
    }

    @Override
    public void onSuccess(String responseBody) {
        // The response body is not read. Any reply that reaches onSuccess counts as a sent rating.
        SimpleRideController.getActivity(this.rideController).runOnUiThread(new RadioCheckRunnable(this, 1, this.ratingDialog));
    }

    @Override
    public void onError(String error) {
        // The error text is passed along so the toast can show it.
        SimpleRideController.getActivity(this.rideController).runOnUiThread(new CenterButtonRunnable(this, this.ratingDialog, error, 0));
    }
}
