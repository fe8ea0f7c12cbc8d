/*
 * A started service that runs sendLocation on the main looper every INTERVAL_MS until it is
 * stopped. Each tick schedules the next one first, then posts the rider's last known fix through
 * ApiClient.updateLocation. A success is broadcast locally on ACTION_RIDE_UPDATE with the raw
 * response in EXTRA_ANSWER. Errors and ticks without a fix send nothing. The static sendLocation
 * and postPosition also serve single posts outside the service.
 */
package app.quadetix.ride;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.quadetix.api.ApiClient;
import app.quadetix.bookmarks.data.MapObject;
import app.quadetix.location.LocationHelper;

/**
 * While a ride is active, posts the rider's position to the server every few seconds and
 * broadcasts each answer (the active ride and the nearby drivers) as ACTION_RIDE_UPDATE.
 */
public class RideLocationService extends Service {
  public static final String ACTION_RIDE_UPDATE = "app.quadetix.ride.RIDE_UPDATE";
  public static final String EXTRA_ANSWER = "answer";
  static final long INTERVAL_MS = 5000;

  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final Runnable mTick = this::sendLocation;

  public static void start(Context context) {
    context.startService(new Intent(context, RideLocationService.class));
  }

  public static void stop(Context context) {
    context.stopService(new Intent(context, RideLocationService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Removing the pending tick first keeps repeated start calls from running two loops at once.
    mHandler.removeCallbacks(mTick);
    mHandler.post(mTick);
    // START_STICKY asks the system to recreate the service after it is killed, which restarts the
    // loop.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    mHandler.removeCallbacks(mTick);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void sendLocation() {
    // The next tick is scheduled before posting, so the 5000 ms rhythm holds even when the request
    // fails or no fix is known.
    mHandler.postDelayed(mTick, INTERVAL_MS);
    sendLocation(this);
  }

  /** Posts the rider's position once and broadcasts the server's answer as ACTION_RIDE_UPDATE. */
  public static void sendLocation(Context context) {
    Handler main = new Handler(Looper.getMainLooper());
    postPosition(context, new ApiClient.ApiCallback() {
      @Override
      public void onSuccess(String response) {
        // Posting to the main looper sends the broadcast from the main thread, whatever thread the
        // callback arrives on.
        main.post(() -> LocalBroadcastManager.getInstance(context)
            .sendBroadcast(new Intent(ACTION_RIDE_UPDATE).putExtra(EXTRA_ANSWER, response)));
      }

      @Override
      public void onError(String error) {
        // The next post tries again.
      }
    });
  }

  /** Posts the rider's position, when it is known, with ApiClient.updateLocation. */
  public static void postPosition(Context context, ApiClient.ApiCallback callback) {
    MapObject position = LocationHelper.from(context).getMyPosition();
    if (position == null)
      return;
    try {
      JSONObject body = new JSONObject().put("latitude", position.getLat()).put("longitude", position.getLon());
      new ApiClient(context).updateLocation(body, callback);
    } catch (JSONException e) {
      // Coordinates always make valid JSON.
    }
  }
}
