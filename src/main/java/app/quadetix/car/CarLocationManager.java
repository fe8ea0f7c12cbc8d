/*
 * Keeps the nearby drivers' cars and turns them into screen points for CarOverlayView. Drivers
 * added between beginBatch and endBatch replace the whole shown set at endBatch, and addDriver
 * outside a batch is dropped. Every change of cars, rider position, screen size or resume calls
 * place(), which projects each car around the rider at the screen centre. While paused or without
 * an overlay nothing is sent; before a rider position or a non-zero screen size an empty list is
 * sent.
 */
package app.quadetix.car;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The drivers' cars around the rider: drivers arrive in batches, and when a batch ends each car is
 * placed on the screen around the rider's position (the map's plain projection, the rider at the
 * centre) and handed to the overlay.
 */
public class CarLocationManager {
  /** The map's scale: meters per screen pixel. */
  static final double METERS_PER_PIXEL = 4.0;
  /**
   * Approximate meters per degree of latitude, used for both axes; longitude is scaled by the
   * cosine of the rider's latitude.
   */
  private static final double METERS_PER_DEGREE = 111320.0;

  private CarOverlayView mOverlayView;
  private final Map<String, CarMapObject> mCars = new LinkedHashMap<>();
  private Map<String, CarMapObject> mBatch;
  /**
   * NaN means no rider position is known yet; place() checks only the latitude.
   */
  private double mUserLat = Double.NaN;
  private double mUserLon = Double.NaN;
  private int mWidth;
  private int mHeight;
  private boolean mPaused;

  public void setOverlayView(CarOverlayView overlayView) {
    mOverlayView = overlayView;
  }

  public void updateUserLocation(double lat, double lon) {
    mUserLat = lat;
    mUserLon = lon;
    place();
  }

  public void setScreenDimensions(int width, int height) {
    mWidth = width;
    mHeight = height;
    place();
  }

  public void resume() {
    mPaused = false;
    place();
  }

  public void pause() {
    mPaused = true;
  }

  public void beginBatch() {
    mBatch = new LinkedHashMap<>();
  }

  public void addDriver(String driverId, double lat, double lon, boolean isAssigned, String vehicleClass) {
    if (mBatch != null)
      mBatch.put(driverId, new CarMapObject(driverId, lat, lon, isAssigned, vehicleClass, 0, 0, 0));
  }

  /** The batch's drivers replace the shown ones; a car that moved turns towards where it went. */
  public void endBatch() {
    if (mBatch == null)
      return;
    Map<String, CarMapObject> previous = new LinkedHashMap<>(mCars);
    mCars.clear();
    for (CarMapObject car : mBatch.values()) {
      CarMapObject before = previous.get(car.driverId);
      double bearing = before == null ? 0 : before.bearing;
      // atan2(east, north) gives degrees clockwise from north in -180..180: moving due east gives
      // 90, due west -90, due south 180. A car that stayed put keeps its old bearing, and a new
      // car starts at 0.
      if (before != null && (before.lat != car.lat || before.lon != car.lon))
        bearing = Math.toDegrees(Math.atan2((car.lon - before.lon) * Math.cos(Math.toRadians(car.lat)),
                                            car.lat - before.lat));
      mCars.put(car.driverId, new CarMapObject(car.driverId, car.lat, car.lon, car.isAssigned, car.vehicleClass,
                                               0, 0, bearing));
    }
    mBatch = null;
    place();
  }

  public void clear() {
    clearDrivers();
    mUserLat = Double.NaN;
    mUserLon = Double.NaN;
  }

  public void clearDrivers() {
    mBatch = null;
    mCars.clear();
    place();
  }

  /** Projects every car to the screen and hands them to the overlay. */
  private void place() {
    if (mOverlayView == null || mPaused)
      return;
    List<CarMapObject> placed = new ArrayList<>();
    if (!Double.isNaN(mUserLat) && mWidth > 0 && mHeight > 0)
      for (CarMapObject car : mCars.values()) {
        // Example: with the rider at latitude 60 (cos 0.5), a car 0.001 degrees further east is
        // 55.66 m east, about 13.9 px right of centre. North is subtracted for y because screen y
        // grows downward.
        double east = (car.lon - mUserLon) * METERS_PER_DEGREE * Math.cos(Math.toRadians(mUserLat));
        double north = (car.lat - mUserLat) * METERS_PER_DEGREE;
        placed.add(new CarMapObject(car.driverId, car.lat, car.lon, car.isAssigned, car.vehicleClass,
                                    (float) (mWidth / 2.0 + east / METERS_PER_PIXEL),
                                    (float) (mHeight / 2.0 - north / METERS_PER_PIXEL), car.bearing));
      }
    mOverlayView.updateCars(placed);
  }
}
