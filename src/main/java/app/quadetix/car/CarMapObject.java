/*
 * An immutable snapshot of one car. CarLocationManager builds new instances instead of changing
 * old ones, first with zero screen coordinates and bearing, then with the computed bearing and
 * projected position.
 */
package app.quadetix.car;

/** A driver's car as the overlay draws it: where it is on the screen, where it heads, its class. */
public class CarMapObject {
  public final String driverId;
  public final double lat;
  public final double lon;
  public final boolean isAssigned;
  public final String vehicleClass;
  public final float screenX;
  public final float screenY;
  /** Degrees clockwise from north, from the car's last position to this one. */
  public final double bearing;

  /**
   * Package-private, so only classes in app.quadetix.car can create cars.
   */
  CarMapObject(String driverId, double lat, double lon, boolean isAssigned, String vehicleClass, float screenX,
               float screenY, double bearing) {
    this.driverId = driverId;
    this.lat = lat;
    this.lon = lon;
    this.isAssigned = isAssigned;
    this.vehicleClass = vehicleClass;
    this.screenX = screenX;
    this.screenY = screenY;
    this.bearing = bearing;
  }
}
