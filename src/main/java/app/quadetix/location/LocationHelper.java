/*
 * One process-wide instance, tied to the application context, listens to GPS after start() and
 * remembers the last fix. Each fix is stored first and then forwarded to the single listener set
 * with setListener. getMyPosition turns the stored fix into a MapObject flagged as the rider's own
 * position. Nothing is received until start() runs with fine location granted.
 */
package app.quadetix.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.quadetix.bookmarks.data.MapObject;

/** The rider's position, from Android's location service. */
public class LocationHelper implements LocationListener {
  private static LocationHelper sInstance;

  private final Context mContext;
  private Location mLastLocation;
  private LocationListener mListener;

  private LocationHelper(Context context) {
    mContext = context;
  }

  public static synchronized LocationHelper from(Context context) {
    Context app = context.getApplicationContext();
    // The instance is keyed on the application context, not the passed one. A new instance is
    // built only if that context differs, and the new instance starts without a stored fix or
    // listener.
    if (sInstance == null || sInstance.mContext != app)
      sInstance = new LocationHelper(app);
    return sInstance;
  }

  /** Receives each new position after this helper has stored it. */
  public void setListener(LocationListener listener) {
    mListener = listener;
  }

  /** Starts listening to GPS fixes; without the location permission it does nothing. */
  public void start() {
    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED)
      return;
    LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    // Asks for GPS fixes about every 2000 ms with no minimum distance between them.
    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
    Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    // The cached fix is used only when no live fix has arrived yet, so it never overwrites a newer
    // one.
    if (mLastLocation == null && last != null)
      onLocationChanged(last);
  }

  /** The first-run location step is over: use the location from now on. */
  public void onExitFromFirstRun() {
    start();
  }

  /** The rider's position as a map object, or null before the first fix. */
  public MapObject getMyPosition() {
    if (mLastLocation == null)
      return null;
    return new MapObject("Mi ubicación", null, null, null, mLastLocation.getLatitude(),
                         mLastLocation.getLongitude(), true);
  }

  @Override
  public void onLocationChanged(@NonNull Location location) {
    mLastLocation = location;
    if (mListener != null)
      mListener.onLocationChanged(location);
  }
}
