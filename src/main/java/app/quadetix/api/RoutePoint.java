/*
 * An immutable route point whose latitude, longitude and name are fixed in the constructor.
 */
package app.quadetix.api;

/** A point of a ride's route: its coordinates and its name or address. */
public class RoutePoint {
  public final double mLat;
  public final double mLon;
  public final String mName;

  public RoutePoint(double lat, double lon, String name) {
    mLat = lat;
    mLon = lon;
    mName = name;
  }
}
