package app.quadetix.routing;

import android.app.Dialog;
import android.widget.Toast;

import app.quadetix.api.ApiClient;

/**
 * Callback for submitting a ride rating. Success and error both close the dialog and fully reset
 * the controller; only the toast differs.
 */
class RatingSubmissionCallback implements ApiClient.ApiCallback {
    final Dialog val$ratingDialog;
    final SimpleRideController this$0;

    public RatingSubmissionCallback(SimpleRideController simpleRideController, Dialog dialog) {
        this.this$0 = simpleRideController;
        this.val$ratingDialog = dialog;
    }

    private void dismissRatingWithError(Dialog dialog, String str) {
        dialog.dismiss();
        // The reset runs even when the rating failed to send, so the rating is not offered again.
        SimpleRideController.runPerformCompleteReset(this.this$0);
        Toast.makeText(SimpleRideController.getActivity(this.this$0), "Error enviando evaluación: " + str, Toast.LENGTH_LONG).show();
    }

    private void dismissRatingWithSuccess(Dialog dialog) {
        dialog.dismiss();
        SimpleRideController.runPerformCompleteReset(this.this$0);
        Toast.makeText(SimpleRideController.getActivity(this.this$0), "Evaluación enviada exitosamente", Toast.LENGTH_SHORT).show();
    }

    public static void callOnError(RatingSubmissionCallback simpleRideController$14, Dialog dialog, String str) {
        simpleRideController$14.dismissRatingWithError(dialog, str);
    }

    public static void callOnSuccess(RatingSubmissionCallback simpleRideController$14, Dialog dialog) {
        simpleRideController$14.dismissRatingWithSuccess(dialog);
    }

    @Override
    public void onSuccess(String str) {
        SimpleRideController.getActivity(this.this$0).runOnUiThread(new RadioCheckRunnable(this, 1, this.val$ratingDialog));
    }

    @Override
    public void onError(String str) {
        // The error text is passed along so the toast can show it.
        SimpleRideController.getActivity(this.this$0).runOnUiThread(new CenterButtonRunnable(this, this.val$ratingDialog, str, 0));
    }
}
