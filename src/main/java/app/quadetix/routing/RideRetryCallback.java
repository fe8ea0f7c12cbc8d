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
    final SimpleRideController rideController;
    final MaterialButton retryButton;

    public RideRetryCallback(SimpleRideController simpleRideController, MaterialButton materialButton) {
        this.rideController = simpleRideController;
        this.retryButton = materialButton;
    }

    private void handleRetrySuccess(MaterialButton materialButton, String str) {
        boolean z;
        try {
            materialButton.setEnabled(true);
            materialButton.setText(SimpleRideController.getActivity(this.rideController).getString(R.string.retry_search));
            materialButton.setIcon(null);
            materialButton.setIconTint(null);
            materialButton.setIconTintMode(null);
            JSONObject jSONObject = new JSONObject(str);
            // Success rule: a true "success" wins. Otherwise one of these statuses counts, in any
            // letter case: success, requested, searching, ride_retried or location_updated.
            // Failing both, a non-empty "active_ride" object still counts. Example:
            // {"success":false,"status":"Searching"} succeeds.
            boolean optBoolean = jSONObject.optBoolean("success", false);
            String optString = jSONObject.optString("status", "");
            String optString2 = jSONObject.optString("message", "");
            if (!optBoolean && optString != null) {
                if (!"success".equals(optString.toLowerCase()) && 
                    !"requested".equals(optString.toLowerCase()) &&
                    !"searching".equals(optString.toLowerCase()) &&
                    !"ride_retried".equals(optString.toLowerCase()) &&
                    !"location_updated".equals(optString.toLowerCase())) {
                    z = false;
                } else {
                    z = true;
                }
            } else {
                z = optBoolean;
            }
            if (!z) {
                JSONObject optJSONObject = jSONObject.optJSONObject("active_ride");
                if (optJSONObject != null && optJSONObject.length() > 0) {
                    z = true;
                }
            }
            if (z) {
                // On success all timeout leftovers are cleared and the countdown is reset to
                // 300000 ms (5 minutes) before the searching dialog opens.
                SimpleRideController.runClearStoredCancellationReason(this.rideController);
                SimpleRideController.runClearTimeoutRideId(this.rideController);
                SimpleRideController.clearTimeoutPending(this.rideController);
                if (SimpleRideController.getTimeoutDialog(this.rideController) != null) {
                    SimpleRideController.getTimeoutDialog(this.rideController).dismiss();
                    SimpleRideController.clearTimeoutDialog(this.rideController);
                }
                SimpleRideController.setTimeRemaining(this.rideController, 300000L);
                SimpleRideController.getRidePrefs(this.rideController).edit().putLong("ride_request_time", System.currentTimeMillis()).apply();
                JSONObject optJSONObject2 = jSONObject.optJSONObject("active_ride");
                if (optJSONObject2 != null) {
                    String optString3 = optJSONObject2.optString("ride_id", "");
                    // When ride_id is present but its string form is empty, its integer reading is
                    // used instead.
                    if (optString3.isEmpty() && optJSONObject2.has("ride_id")) {
                        optString3 = String.valueOf(optJSONObject2.optInt("ride_id"));
                    }
                    if (!optString3.isEmpty()) {
                        // The in-memory ride id is always set here. It is persisted only when
                        // preferences exist, with status defaulting to "requested".
                        SimpleRideController.setCurrentRideId(this.rideController, optString3);
                        if (SimpleRideController.getRidePrefs(this.rideController) != null) {
                            SimpleRideController.getRidePrefs(this.rideController).edit().putString("active_ride_id", optString3).putString("ride_status", optJSONObject2.optString("status", "requested")).apply();
                        }
                    }
                    // Ride state is saved even when no ride id could be read.
                    this.rideController.saveRideStateForPersistence(optJSONObject2);
                }
                SimpleRideController.runShowSearchingDialog(this.rideController);
                return;
            }
            // On failure the open dialogs and timeout state are left untouched. Only the server
            // message is shown, and it may be empty.
            Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error: " + optString2, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.getMessage();
            Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error procesando respuesta del servidor", Toast.LENGTH_LONG).show();
        } catch (Exception e2) {
            e2.getMessage();
            Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error inesperado: " + e2.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showRetryError(MaterialButton materialButton, String str) {
        materialButton.setEnabled(true);
        materialButton.setText(SimpleRideController.getActivity(this.rideController).getString(R.string.retry_search));
        materialButton.setIcon(null);
        materialButton.setIconTint(null);
        materialButton.setIconTintMode(null);
        Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error en reintento: " + str, Toast.LENGTH_LONG).show();
    }

    public static void callOnSuccess(RideRetryCallback callback, MaterialButton materialButton, String str) {
        callback.handleRetrySuccess(materialButton, str);
    }

    public static void callOnError(RideRetryCallback callback, MaterialButton materialButton, String str) {
        callback.showRetryError(materialButton, str);
    }

    @Override
    public void onSuccess(String str) {
        // Both outcomes go to the UI thread, since they change the button and dialogs.
        SimpleRideController.getActivity(this.rideController).runOnUiThread(new RetryCallbackTask(this, this.retryButton, str, 0));
    }

    @Override
    public void onError(String str) {
        SimpleRideController.getActivity(this.rideController).runOnUiThread(new RetryCallbackTask(this, this.retryButton, str, 1));
    }
}
