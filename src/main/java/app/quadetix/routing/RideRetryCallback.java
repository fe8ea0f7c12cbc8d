/*
 * Handles the server's answer to a retry of a ride search. onSuccess and onError post a
 * RetryCallbackTask to the controller's activity. That task calls callOnSuccess or callOnError,
 * which reach the private handlers on the UI thread. An accepted answer clears the pending timeout
 * state on the controller, resets the remaining time and request time, and records any active ride
 * it carries. It then reopens the searching dialog. A rejected answer, unreadable body or
 * transport error only resets the button and shows a toast.
 */
package app.quadetix.routing;

import android.widget.Toast;

import app.quadetix.R;
import app.quadetix.api.ApiClient;

import com.google.android.material.button.MaterialButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for retrying a ride search. The retry button is restored before the response is parsed,
 * so it becomes usable again whatever the outcome.
 */
class RideRetryCallback implements ApiClient.ApiCallback {
    /**
     * The handlers read and write this controller's timeout dialog, remaining time, ride id and
     * preferences through its static accessors.
     */
    final SimpleRideController rideController;
    final MaterialButton retryButton;

    public RideRetryCallback(SimpleRideController simpleRideController, MaterialButton materialButton) {
        this.rideController = simpleRideController;
        this.retryButton = materialButton;
    }

    /**
     * The button reset sits inside the try. If one of those calls throws, the generic Exception
     * branch reports it and no JSON is parsed.
     */
    private void handleRetrySuccess(MaterialButton materialButton, String responseBody) {
        boolean isSuccess;
        try {
            materialButton.setEnabled(true);
            materialButton.setText(SimpleRideController.getActivity(this.rideController).getString(R.string.retry_search));
            materialButton.setIcon(null);
            // Tint and tint mode are cleared along with the icon. The request callback clears only
            // the icon.
            materialButton.setIconTint(null);
            materialButton.setIconTintMode(null);
            JSONObject response = new JSONObject(responseBody);
            // Success rule: a true "success" wins. Otherwise one of these statuses counts, in any
            // letter case: success, requested, searching, ride_retried or location_updated.
            // Failing both, a non-empty "active_ride" object still counts. Example:
            // {"success":false,"status":"Searching"} succeeds.
            boolean success = response.optBoolean("success", false);
            // status defaults to an empty string and is never null. So when success is false, the
            // status check always runs, and the else branch is reached only when success is true.
            String status = response.optString("status", "");
            String message = response.optString("message", "");
            if (!success && status != null) {
                // Each comparison lower-cases the status. For example, "Location_Updated" becomes
                // "location_updated" and is accepted.
                if (!"success".equals(status.toLowerCase()) && 
                    !"requested".equals(status.toLowerCase()) &&
                    !"searching".equals(status.toLowerCase()) &&
                    !"ride_retried".equals(status.toLowerCase()) &&
                    !"location_updated".equals(status.toLowerCase())) {
                    isSuccess = false;
                } else {
                    isSuccess = true;
                }
            } else {
                isSuccess = success;
            }
            // The active_ride fallback lets
            // {"success":false,"status":"failed","active_ride":{"ride_id":7}} succeed. An empty
            // active_ride object {} does not.
            if (!isSuccess) {
                JSONObject activeRide = response.optJSONObject("active_ride");
                if (activeRide != null && activeRide.length() > 0) {
                    isSuccess = true;
                }
            }
            if (isSuccess) {
                // On success all timeout leftovers are cleared and the countdown is reset to
                // 300000 ms (5 minutes) before the searching dialog opens.
                SimpleRideController.runClearStoredCancellationReason(this.rideController);
                SimpleRideController.runClearTimeoutRideId(this.rideController);
                // These flags are cleared before the dialog check, so they are reset even when no
                // timeout dialog is open.
                SimpleRideController.clearTimeoutPending(this.rideController);
                if (SimpleRideController.getTimeoutDialog(this.rideController) != null) {
                    SimpleRideController.getTimeoutDialog(this.rideController).dismiss();
                    // The reference is cleared after dismissing, so a later null check sees no
                    // open timeout dialog.
                    SimpleRideController.clearTimeoutDialog(this.rideController);
                }
                SimpleRideController.setTimeRemaining(this.rideController, SimpleRideController.SEARCH_TIMEOUT_MS);
                // The current wall-clock time is stored under ride_request_time, next to the
                // freshly reset remaining time.
                SimpleRideController.getRidePrefs(this.rideController).edit().putLong("ride_request_time", System.currentTimeMillis()).apply();
                JSONObject activeRide = response.optJSONObject("active_ride");
                if (activeRide != null) {
                    // optString gives the string form of the value, so a numeric ride_id of 42
                    // already yields "42".
                    String rideId = activeRide.optString("ride_id", "");
                    // When ride_id is present but its string form is empty, its integer reading is
                    // used instead.
                    if (rideId.isEmpty() && activeRide.has("ride_id")) {
                        // For "ride_id":"", the integer reading is 0, so the id becomes "0" and
                        // the check below passes.
                        rideId = String.valueOf(activeRide.optInt("ride_id"));
                    }
                    if (!rideId.isEmpty()) {
                        // The in-memory ride id is always set here. It is persisted only when
                        // preferences exist, with status defaulting to "requested".
                        SimpleRideController.setCurrentRideId(this.rideController, rideId);
                        if (SimpleRideController.getRidePrefs(this.rideController) != null) {
                            // The ride's own status is stored when active_ride has one. Otherwise
                            // requested is stored.
                            SimpleRideController.getRidePrefs(this.rideController).edit().putString("active_ride_id", rideId).putString("ride_status", activeRide.optString("status", "requested")).apply();
                        }
                    }
                    // Ride state is saved even when no ride id could be read.
                    this.rideController.saveRideStateForPersistence(activeRide);
                }
                // The searching dialog opens last, after the ids, timers and preferences are
                // updated. The return skips the failure toast below.
                SimpleRideController.runShowSearchingDialog(this.rideController);
                return;
            }
            // On failure the open dialogs and timeout state are left untouched. Only the server
            // message is shown, and it may be empty.
            Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error: " + message, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.getMessage();
            // A body that is not a JSON object ends up here. The button has already been reset,
            // and the timeout state is left unchanged.
            Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error procesando respuesta del servidor", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.getMessage();
            // Any other exception from the steps above is caught here, and its message is shown
            // after a fixed prefix.
            Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error inesperado: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles failures from onError. The button is reset exactly as on the success path, the body
     * is never parsed, and dialogs, timers and ride state stay as they were.
     */
    private void showRetryError(MaterialButton materialButton, String error) {
        materialButton.setEnabled(true);
        materialButton.setText(SimpleRideController.getActivity(this.rideController).getString(R.string.retry_search));
        materialButton.setIcon(null);
        materialButton.setIconTint(null);
        materialButton.setIconTintMode(null);
        Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error en reintento: " + error, Toast.LENGTH_LONG).show();
    }

    /**
     * Static relays used by RetryCallbackTask. Kind 0 reaches callOnSuccess, and every other kind
     * reaches callOnError.
     */
    public static void callOnSuccess(RideRetryCallback callback, MaterialButton materialButton, String responseBody) {
        callback.handleRetrySuccess(materialButton, responseBody);
    }

    public static void callOnError(RideRetryCallback callback, MaterialButton materialButton, String error) {
        callback.showRetryError(materialButton, error);
    }

    @Override
    public void onSuccess(String responseBody) {
        // Both outcomes go to the UI thread, since they change the button and dialogs.
        SimpleRideController.getActivity(this.rideController).runOnUiThread(new RetryCallbackTask(this, this.retryButton, responseBody, 0));
    }

    @Override
    public void onError(String error) {
        // Kind 1 marks the error path here. Any non-zero kind would behave the same way.
        SimpleRideController.getActivity(this.rideController).runOnUiThread(new RetryCallbackTask(this, this.retryButton, error, 1));
    }
}
