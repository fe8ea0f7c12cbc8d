/*
 * Handles the server's answer to a ride request. onSuccess and onError wrap the answer in a
 * RideRequestCallbackTask and post it to the controller's activity. That task calls callOnSuccess
 * or callOnError, which reach the private handlers on the UI thread. The success handler parses
 * the JSON body. On an accepted status it records the ride, tells the listener and opens the
 * searching dialog. Otherwise it shows an error toast and moves the UI from searching back to
 * request.
 */
package app.quadetix.routing;

import android.widget.Toast;

import app.quadetix.R;
import app.quadetix.api.ApiClient;

import com.google.android.material.button.MaterialButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for the first ride request. The button and request layout are re-enabled first on every
 * path, before the response is parsed.
 */
class RideRequestCallback implements ApiClient.ApiCallback {
    /**
     * The button captured at construction. The posted task hands it back as a parameter, so the
     * handlers work on that argument and do not read this field.
     */
    final MaterialButton requestButton;
    final SimpleRideController rideController;

    public RideRequestCallback(SimpleRideController simpleRideController, MaterialButton materialButton) {
        this.rideController = simpleRideController;
        this.requestButton = materialButton;
    }

    private void handleRequestSuccess(MaterialButton materialButton, String responseBody) {
        materialButton.setIcon(null);
        materialButton.setEnabled(true);
        materialButton.setText(SimpleRideController.getActivity(this.rideController).getString(R.string.request_ride));
        SimpleRideController.runEnableRequestLayout(this.rideController);
        try {
            JSONObject response = new JSONObject(responseBody);
            // optString returns an empty string when status is missing, and an empty string
            // matches neither accepted value. For example, {"status":"requested"} is accepted,
            // while {"status":"pending"} goes to the error branch.
            String status = response.optString("status");
            // Only status "success" or "requested" counts, matched exactly and case-sensitively.
            // Unlike the retry callback, there is no "success" flag or active_ride fallback.
            if (response.has("status") && ("success".equals(status) || "requested".equals(status))) {
                // Request info is saved before the listener is told and the searching dialog
                // opens.
                SimpleRideController.runSaveRideRequestInfo(this.rideController, response);
                // The listener is optional. When none is registered, the searching dialog still
                // opens.
                if (SimpleRideController.getEventListener(this.rideController) != null) {
                    SimpleRideController.getEventListener(this.rideController).onRequestRide();
                }
                SimpleRideController.runShowSearchingDialog(this.rideController);
            } else {
                // A missing "message" falls back to the localized unknown-error text.
                String message = response.optString("message", SimpleRideController.getActivity(this.rideController).getString(R.string.unknown_error));
                // The server message follows an "Error: " prefix. For example,
                // {"status":"failed","message":"No drivers"} shows "Error: No drivers".
                Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error: " + message, Toast.LENGTH_LONG).show();
                // A failed request moves the UI from "searching" back to "request". Any other
                // state is left as it is.
                if (SimpleRideController.getCurrentState(this.rideController) != null && SimpleRideController.getCurrentState(this.rideController).equals("searching")) {
                    // The null check comes first, so equals is never called on a missing state.
                    // Only the searching state is reverted to request.
                    this.rideController.showState("request");
                }
            }
        } catch (JSONException e) {
            e.getMessage();
            // An unparseable body is handled like a rejected request, with a generic processing
            // error.
            Toast.makeText(SimpleRideController.getActivity(this.rideController), SimpleRideController.getActivity(this.rideController).getString(R.string.error_processing_response), Toast.LENGTH_LONG).show();
            // The same revert rule applies here as in the rejected-status branch.
            if (SimpleRideController.getCurrentState(this.rideController) != null && SimpleRideController.getCurrentState(this.rideController).equals("searching")) {
                this.rideController.showState("request");
            }
        }
    }

    /**
     * Runs for failures reported through onError. The body is never parsed here, and the request
     * listener and searching dialog are not touched.
     */
    private void showRequestError(MaterialButton materialButton, String error) {
        materialButton.setIcon(null);
        materialButton.setEnabled(true);
        materialButton.setText(SimpleRideController.getActivity(this.rideController).getString(R.string.request_ride));
        SimpleRideController.runEnableRequestLayout(this.rideController);
        // The error text is appended after a colon, for example "<network_error>: timeout".
        Toast.makeText(SimpleRideController.getActivity(this.rideController), SimpleRideController.getActivity(this.rideController).getString(R.string.network_error) + ": " + error, Toast.LENGTH_LONG).show();
        // As on the success path, only the searching state is sent back to request.
        if (SimpleRideController.getCurrentState(this.rideController) != null && SimpleRideController.getCurrentState(this.rideController).equals("searching")) {
            this.rideController.showState("request");
        }
    }

    /**
     * Static relays that RideRequestCallbackTask uses to reach the private handlers. Kind 1
     * reaches callOnSuccess, and any other kind reaches callOnError.
     */
    public static void callOnError(RideRequestCallback callback, MaterialButton materialButton, String error) {
        callback.showRequestError(materialButton, error);
    }

    public static void callOnSuccess(RideRequestCallback callback, MaterialButton materialButton, String responseBody) {
        callback.handleRequestSuccess(materialButton, responseBody);
    }

    @Override
    public void onSuccess(String responseBody) {
        // Kind 1 marks success here, which is the opposite of the numbering the retry task uses.
        SimpleRideController.getActivity(this.rideController).runOnUiThread(new RideRequestCallbackTask(this, this.requestButton, responseBody, 1));
    }

    @Override
    public void onError(String error) {
        // The error text travels in the same string slot that carries the response body on
        // success.
        SimpleRideController.getActivity(this.rideController).runOnUiThread(new RideRequestCallbackTask(this, this.requestButton, error, 0));
    }
}
