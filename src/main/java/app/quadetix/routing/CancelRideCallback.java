/*
 * Handles the answer to a ride cancel request. Both callbacks hop to the activity's UI thread and
 * go through the static callOnSuccess and callOnError to the private handlers. Every handler path
 * runs the same two steps in the same order: first dismissing the confirmation dialog, then
 * performing the local cancellation. The paths differ only in the toast. The response is parsed
 * only to pick that toast, from its success flag and message.
 */
package app.quadetix.routing;

import android.widget.Toast;

import app.quadetix.api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for cancelling a ride. Both outcomes are handled on the UI thread, and every path ends
 * the ride locally. A user who confirmed cancellation is never left with a pending ride, even when
 * the server fails.
 */
class CancelRideCallback implements ApiClient.ApiCallback {
    final SimpleRideController rideController;

    public CancelRideCallback(SimpleRideController simpleRideController) {
        this.rideController = simpleRideController;
    }

    // Método auxiliar para ejecutar en UI thread
    private void performLocalCancelOnError() {
        // Runs on the UI thread through callOnError. The long toast keeps the offline outcome
        // visible longer than the short success toast.
        SimpleRideController.runDismissCancelConfirmationDialog(this.rideController);
        
        // Limpiar solicitud local
        rideController.performLocalCancellation();
        
        // Mostrar mensaje al usuario
        Toast.makeText(SimpleRideController.getActivity(this.rideController), "Carrera cancelada localmente (sin conexión)", Toast.LENGTH_LONG).show();
    }
    
    // Método auxiliar para manejar respuesta de éxito
    private void handleCancelSuccess(String response) {
        try {
            // The constructor throws JSONException when the body is not a JSON object, for example
            // an empty string or an array, which sends control to the first catch.
            JSONObject responseData = new JSONObject(response);
            
            // A response without a "success" field counts as success. A false value still clears
            // the local ride; only the toast changes.
            boolean isSuccess = responseData.optBoolean("success", true);
            // Example: for {"success": false, "message": "X"} the toast reads "Error: X". For
            // {"success": false} alone it reads "Error: Carrera cancelada exitosamente", because
            // the default message fills in.
            String message = responseData.optString("message", "Carrera cancelada exitosamente");
            
            if (isSuccess) {
                SimpleRideController.runDismissCancelConfirmationDialog(this.rideController);
                
                // Limpiar solicitud local
                this.rideController.performLocalCancellation();
                
                // A fixed text is shown here, so the server's message appears only on the failure
                // branch.
                Toast.makeText(SimpleRideController.getActivity(this.rideController), "Carrera cancelada exitosamente", Toast.LENGTH_SHORT).show();
            } else {
                SimpleRideController.runDismissCancelConfirmationDialog(this.rideController);
                
                // Limpiar solicitud local
                this.rideController.performLocalCancellation();
                
                Toast.makeText(SimpleRideController.getActivity(this.rideController), "Error: " + message, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // A body that is not JSON is treated as a completed cancellation and falls back to the
            // local one.
            e.getMessage();
            SimpleRideController.runDismissCancelConfirmationDialog(this.rideController);
            
            // Limpiar solicitud local como fallback
            this.rideController.performLocalCancellation();
            
            Toast.makeText(SimpleRideController.getActivity(this.rideController), "Carrera cancelada localmente", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.getMessage();
            SimpleRideController.runDismissCancelConfirmationDialog(this.rideController);
            
            // Limpiar solicitud local como fallback
            this.rideController.performLocalCancellation();
            
            Toast.makeText(SimpleRideController.getActivity(this.rideController), "Carrera cancelada localmente", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess(String response) {
        // Dialog and toast work is posted to the UI thread, because Android views may only be
        // touched there.
        SimpleRideController.getActivity(this.rideController).runOnUiThread(() -> callOnSuccess(this, response));
    }

    @Override
    public void onError(String error) {
        // The error text is dropped. The cancellation is still completed locally, with an offline
        // message.
        SimpleRideController.getActivity(this.rideController).runOnUiThread(() -> callOnError(this));
    }

    /**
     * Public static so the lambdas in onSuccess and onError, and any other caller, reach the
     * private handler through one named entry point.
     */
    public static void callOnSuccess(CancelRideCallback callback, String response) {
        callback.handleCancelSuccess(response);
    }

    public static void callOnError(CancelRideCallback callback) {
        callback.performLocalCancelOnError();
    }
}
