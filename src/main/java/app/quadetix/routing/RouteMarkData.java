/*
 * Immutable holder for one route point as the engine returns it. RoutingController rebuilds the
 * start and end MapObjects from it, and the bottom menu reads its titles and coordinates to list
 * the legs.
 */
package app.quadetix.routing;

/** One point of the engine's route: start, an intermediate stop or finish. */
public class RouteMarkData {
  public final String mTitle;
  public final String mSubtitle;
  /**
   * Compared with the RoutePointInfo constants to tell the start from the finish.
   */
  public final int mPointType;
  public final int mIntermediateIndex;
  public final boolean mIsMyPosition;
  public final double mLat;
  public final double mLon;

  public RouteMarkData(String title, String subtitle, int pointType, int intermediateIndex, boolean isMyPosition,
                       double lat, double lon) {
    mTitle = title;
    mSubtitle = subtitle;
    mPointType = pointType;
    mIntermediateIndex = intermediateIndex;
    mIsMyPosition = isMyPosition;
    mLat = lat;
    mLon = lon;
  }
}
