/*
 * Exercises ApiClient against the ride server in Device.SERVER over loopback. client() writes the
 * token into the default shared preferences and then builds a client, and call() turns the
 * callback API into a blocking string. Tests move a ride through its states partly with ApiClient
 * and partly from the server side (accept, startRide, finish), then check the server's stored
 * record. Each test uses its own rider token so their rides stay apart on the shared server.
 */
package app.quadetix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.quadetix.Device;
import rideserver.RideServer;

/** ApiClient against the ride server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Shared with the other test classes, so server state and ride ids carry over between tests.
     */
    private static final RideServer server = Device.SERVER;

    private static ApiClient client(String token) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the token is stored before any call reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auth_token", token).commit();
        return new ApiClient(context);
    }

    /** Runs one call and waits for its answer: "ok:" + body or "err:" + message. */
    private static String call(Consumer<ApiClient.ApiCallback> request) throws InterruptedException {
        // One count: whichever callback fires first releases the wait.
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand back its text.
        String[] answer = new String[1];
        request.accept(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = "ok:" + response;
                done.countDown();
            }

            @Override
            public void onError(String error) {
                answer[0] = "err:" + error;
                done.countDown();
            }
        });
        // Bounded at ten seconds, so a callback that never fires fails with "no answer" instead of
        // hanging.
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        return answer[0];
    }

    private static JSONObject ok(String answer) throws Exception {
        // The answer is the failure message, so an "err:" text is shown as it came.
        assertTrue(answer, answer.startsWith("ok:"));
        // substring(3) drops the "ok:" prefix.
        return new JSONObject(answer.substring(3));
    }

    private static int requestRide(ApiClient api, int classId) throws Exception {
        // A cash ride between fixed points; only class_id varies between tests.
        JSONObject ride = new JSONObject().put("start_latitude", 23.1136).put("start_longitude", -82.3666)
                .put("start_address", "Calle 23").put("end_latitude", 23.1330).put("end_longitude", -82.3830)
                .put("end_address", "Plaza").put("payment_method", "cash").put("initial_price", 1500)
                .put("distance", 3.2).put("duration", 9).put("class_id", classId);
        JSONObject answer = ok(call(cb -> api.requestRide(ride, cb)));
        assertTrue(answer.getBoolean("success"));
        return answer.getInt("ride_id");
    }

    @Test
    public void requestRetryLocationCancel() throws Exception {
        ApiClient api = client("rider-a");
        int id = requestRide(api, 3);
        // The server stored class_id as sent.
        assertEquals(3, server.ride(id).getJSONObject("request").getInt("class_id"));

        // A retry puts the ride back to searching.
        assertEquals("searching", ok(call(cb -> api.retryRide(String.valueOf(id), cb))).getString("status"));

        // Accepting from the server side assigns a driver and returns its id.
        int driverId = server.accept(id).getInt("driver_id");
        JSONObject location = new JSONObject().put("latitude", 23.114).put("longitude", -82.367);
        JSONObject update = ok(call(cb -> api.updateLocation(location, cb)));
        JSONArray nearby = update.getJSONArray("nearby_drivers");
        String assigned = null;
        // Looks up the assigned driver among the nearby ones; if it is absent, assigned stays null
        // and the name check below fails.
        for (int i = 0; i < nearby.length(); i++) {
            JSONObject d = nearby.getJSONObject(i);
            if (d.getInt("driver_id") == driverId) assigned = d.getString("driver_name");
        }
        assertEquals(assigned, update.getJSONObject("active_ride").getString("driver_name"));

        JSONObject reason = new JSONObject().put("reason", "Cambié de planes");
        ok(call(cb -> api.cancelRide(String.valueOf(id), reason, cb)));
        assertEquals("cancelled", server.ride(id).getString("status"));
        assertEquals("Cambié de planes", server.ride(id).getString("cancellation_reason"));

        // An unknown ride id fails, and the error text starts with the HTTP status 404.
        assertTrue(call(cb -> api.cancelRide("9999", reason, cb)).startsWith("err:Error: 404"));
    }

    @Test
    public void ratingOnlyAfterFinish() throws Exception {
        ApiClient api = client("rider-b");
        int id = requestRide(api, 1);
        JSONObject rating = new JSONObject().put("rating", 5).put("details", "Muy amable");
        // Rating a ride that is only requested is refused with 400.
        assertTrue(call(cb -> api.submitRating(String.valueOf(id), rating, cb)).startsWith("err:Error: 400"));

        // The server must take the ride through accept, start and finish in this order before a
        // rating is accepted.
        server.accept(id);
        server.startRide(id);
        server.finish(id);
        assertTrue(ok(call(cb -> api.submitRating(String.valueOf(id), rating, cb))).getBoolean("success"));
        assertEquals(5, server.ride(id).getInt("rating"));
    }

    @Test
    public void invitationAndMissingToken() throws Exception {
        String invitation = new JSONObject().put("latitude", 23.11).put("longitude", -82.36)
                .put("phone", "+5355555555").toString();
        ApiClient api = client("rider-c");
        // The generic post reaches the invitation endpoint, whose answer carries an invitation_id.
        assertTrue(ok(call(cb -> api.post(ApiEndpoints.SEND_LOCATION_INVITATION, invitation, cb)))
                .has("invitation_id"));

        // An empty token counts as no token.
        ApiClient anonymous = client("");
        // The two paths word the missing-token error differently: requestRide in English, post in
        // Spanish.
        assertEquals("err:No auth token available", call(cb -> anonymous.requestRide(new JSONObject(), cb)));
        assertEquals("err:No hay token de autenticación disponible",
                call(cb -> anonymous.post(ApiEndpoints.SEND_LOCATION_INVITATION, invitation, cb)));
    }
}
