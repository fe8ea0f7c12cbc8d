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
    final MaterialButton val$requestButton;
    final SimpleRideController this$0;

    public RideRequestCallback(SimpleRideController simpleRideController, MaterialButton materialButton) {
        this.this$0 = simpleRideController;
        this.val$requestButton = materialButton;
    }

    private void handleRequestSuccess(MaterialButton materialButton, String str) {
        materialButton.setIcon(null);
        materialButton.setEnabled(true);
        materialButton.setText(SimpleRideController.getActivity(this.this$0).getString(R.string.request_ride));
        SimpleRideController.runEnableRequestLayout(this.this$0);
        try {
            JSONObject jSONObject = new JSONObject(str);
            jSONObject.optString("status");
            SimpleRideController.getCurrentState2(this.this$0);
            String status = jSONObject.optString("status");
            // Only status "success" or "requested" counts, matched exactly and case-sensitively.
            // Unlike the retry callback, there is no "success" flag or active_ride fallback.
            if (jSONObject.has("status") && ("success".equals(status) || "requested".equals(status))) {
                // Request info is saved before the listener is told and the searching dialog
                // opens.
                SimpleRideController.runSaveRideRequestInfo(this.this$0, jSONObject);
                if (SimpleRideController.getEventListener(this.this$0) != null) {
                    SimpleRideController.getEventListener(this.this$0).onRequestRide();
                }
                SimpleRideController.runShowSearchingDialog(this.this$0);
            } else {
                // A missing "message" falls back to the localized unknown-error text.
                String optString = jSONObject.optString("message", SimpleRideController.getActivity(this.this$0).getString(R.string.unknown_error));
                Toast.makeText(SimpleRideController.getActivity(this.this$0), "Error: " + optString, Toast.LENGTH_LONG).show();
                // A failed request moves the UI from "searching" back to "request". Any other
                // state is left as it is.
                if (SimpleRideController.getCurrentState2(this.this$0) != null && SimpleRideController.getCurrentState2(this.this$0).equals("searching")) {
                    this.this$0.showState("request");
                }
            }
        } catch (JSONException e) {
            e.getMessage();
            // An unparseable body is handled like a rejected request, with a generic processing
            // error.
            Toast.makeText(SimpleRideController.getActivity(this.this$0), SimpleRideController.getActivity(this.this$0).getString(R.string.error_processing_response), Toast.LENGTH_LONG).show();
            if (SimpleRideController.getCurrentState2(this.this$0) != null && SimpleRideController.getCurrentState2(this.this$0).equals("searching")) {
                this.this$0.showState("request");
            }
        }
    }

    private void showRequestError(MaterialButton materialButton, String str) {
        materialButton.setIcon(null);
        materialButton.setEnabled(true);
        materialButton.setText(SimpleRideController.getActivity(this.this$0).getString(R.string.request_ride));
        SimpleRideController.runEnableRequestLayout(this.this$0);
        // The error text is appended after a colon, for example "<network_error>: timeout".
        Toast.makeText(SimpleRideController.getActivity(this.this$0), SimpleRideController.getActivity(this.this$0).getString(R.string.network_error) + ": " + str, Toast.LENGTH_LONG).show();
        SimpleRideController.getCurrentState2(this.this$0);
        if (SimpleRideController.getCurrentState2(this.this$0) != null && SimpleRideController.getCurrentState2(this.this$0).equals("searching")) {
            this.this$0.showState("request");
        } else {
            SimpleRideController.getCurrentState2(this.this$0);
        }
    }

    public static void callOnError(RideRequestCallback simpleRideController$4, MaterialButton materialButton, String str) {
        simpleRideController$4.showRequestError(materialButton, str);
    }

    public static void callOnSuccess(RideRequestCallback simpleRideController$4, MaterialButton materialButton, String str) {
        simpleRideController$4.handleRequestSuccess(materialButton, str);
    }

    @Override
    public void onSuccess(String str) {
        SimpleRideController.getActivity(this.this$0).runOnUiThread(new RideRequestCallbackTask(this, this.val$requestButton, str, 1));
    }

    @Override
    public void onError(String str) {
        SimpleRideController.getActivity(this.this$0).runOnUiThread(new RideRequestCallbackTask(this, this.val$requestButton, str, 0));
    }
}
