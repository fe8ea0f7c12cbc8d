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
    mHandler.removeCallbacks(mTick);
    mHandler.post(mTick);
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
    mHandler.postDelayed(mTick, INTERVAL_MS);
    MapObject position = LocationHelper.from(this).getMyPosition();
    if (position == null)
      return;
    try {
      JSONObject body = new JSONObject().put("latitude", position.getLat()).put("longitude", position.getLon());
      new ApiClient(this).updateLocation(body, new ApiClient.ApiCallback() {
        @Override
        public void onSuccess(String response) {
          mHandler.post(() -> LocalBroadcastManager.getInstance(RideLocationService.this)
              .sendBroadcast(new Intent(ACTION_RIDE_UPDATE).putExtra(EXTRA_ANSWER, response)));
        }

        @Override
        public void onError(String error) {
          // The next tick tries again.
        }
      });
    } catch (JSONException e) {
      // Coordinates always make valid JSON.
    }
  }
}
