/*
 * Constants passed to, and matched against, the engine's route point type.
 */
package app.quadetix.routing;

/** The kinds of route marks, as the engine numbers them. */
public final class RoutePointInfo {
  public static final int ROUTE_MARK_START = 0;
  public static final int ROUTE_MARK_FINISH = 2;
}
