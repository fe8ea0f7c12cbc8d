/*
 * Singleton that drives route building through the native Framework. prepare writes the start and
 * finish in one points transaction, marks the state BUILDING and asks the engine to build. The
 * engine answers through the listener registered in the constructor, which moves the state to
 * BUILT or PLANNING and tells the attached container. Only one container is attached at a time,
 * and events are dropped while none is. Route points are not cached here; start and end are reread
 * from the engine on every call.
 */
package app.quadetix.routing;

import app.quadetix.Framework;
import app.quadetix.bookmarks.data.MapObject;

/**
 * The route from the rider's position to a destination: its points live in the map engine, this
 * class keeps the planning state and tells the attached container when the route is built.
 */
public class RoutingController {
  /** Receives the routing events; RoutingContainerDefaults holds what a container does by default. */
  public interface Container {
    void onAddedStop();

    void onBuiltRoute();

    void onCommonBuildError(int lastResultCode, String[] lastMissingMaps);

    void onDrivingOptionsBuildError();

    void onDrivingOptionsWarning();

    void onNavigationCancelled();

    void onNavigationStarted();

    void onPlanningCancelled();

    void onPlanningStarted();

    void onRemovedStop();

    void onResetToPlanningState();

    void onStartRouteBuilding();

    void showNavigation(boolean show);

    void showRoutePlan(boolean show, Runnable completionListener);

    void updateBuildProgress(int progress, int router);

    void updateMenu();
  }

  /**
   * NONE before any route and after cancel, BUILDING between prepare and the engine's answer,
   * BUILT after success, and PLANNING after a failed build.
   */
  private enum State { NONE, PLANNING, BUILDING, BUILT }

  /**
   * Created eagerly, so the native listener is registered the first time the class is used.
   */
  private static final RoutingController sInstance = new RoutingController();

  private State mState = State.NONE;
  private Container mContainer;

  private RoutingController() {
    // The constructor is private and runs once, so the listener is registered only once and holds
    // this instance from then on.
    Framework.nativeSetRoutingListener(this::onRoutingEvent);
  }

  public static RoutingController get() {
    return sInstance;
  }

  /**
   * Replaces any earlier container and does not replay the current state. A container attached
   * mid-build learns the outcome only from the next event.
   */
  public void attach(Container container) {
    mContainer = container;
  }

  public void detach() {
    mContainer = null;
  }

  public boolean isPlanning() {
    return mState == State.PLANNING;
  }

  public boolean isBuilding() {
    return mState == State.BUILDING;
  }

  public boolean isBuilt() {
    return mState == State.BUILT;
  }

  /** This app plans rides only; it never starts turn-by-turn navigation. */
  public boolean isNavigating() {
    return false;
  }

  /** Plans and builds the route from start to end. */
  public void prepare(MapObject start, MapObject end) {
    // Both points go into one transaction so the engine applies start and finish together. Both
    // pass 0 as their intermediate index.
    int transaction = Framework.nativeOpenRoutePointsTransaction();
    Framework.nativeAddRoutePoint(start.getTitle(), start.getAddress(), RoutePointInfo.ROUTE_MARK_START, 0,
                                  start.isMyPosition(), start.getLat(), start.getLon());
    Framework.nativeAddRoutePoint(end.getTitle(), end.getAddress(), RoutePointInfo.ROUTE_MARK_FINISH, 0,
                                  end.isMyPosition(), end.getLat(), end.getLon());
    Framework.nativeApplyRoutePointsTransaction(transaction);
    // The state is set before the container is told, so onStartRouteBuilding sees isBuilding()
    // true. nativeBuildRoute comes last, so even an answer delivered during that call lands after
    // BUILDING and is not overwritten.
    mState = State.BUILDING;
    if (mContainer != null)
      mContainer.onStartRouteBuilding();
    Framework.nativeBuildRoute();
  }

  /** Drops the route and its points. */
  public void cancel() {
    // The route is removed before routing is closed, and the state returns to NONE so isBuilt()
    // turns false.
    Framework.nativeRemoveRoute();
    Framework.nativeCloseRouting();
    mState = State.NONE;
    if (mContainer != null)
      mContainer.onPlanningCancelled();
  }

  public MapObject getStartPoint() {
    return point(RoutePointInfo.ROUTE_MARK_START);
  }

  public MapObject getEndPoint() {
    return point(RoutePointInfo.ROUTE_MARK_FINISH);
  }

  /**
   * Returns a new MapObject built from the first engine point of the given type: its title,
   * subtitle, coordinates and my-position flag. Returns null when the engine holds no point of
   * that type.
   */
  private MapObject point(int markType) {
    for (RouteMarkData mark : Framework.nativeGetRoutePoints())
      if (mark.mPointType == markType)
        return new MapObject(mark.mTitle, null, null, mark.mSubtitle, mark.mLat, mark.mLon, mark.mIsMyPosition);
    return null;
  }

  private void onRoutingEvent(int resultCode) {
    // Any code other than ROUTER_RESULT_OK is a failure. It moves the state to PLANNING, not NONE,
    // and the points are not removed.
    mState = resultCode == Framework.ROUTER_RESULT_OK ? State.BUILT : State.PLANNING;
    if (mContainer == null)
      return;
    // Failures always report an empty missing-maps array.
    if (resultCode == Framework.ROUTER_RESULT_OK)
      mContainer.onBuiltRoute();
    else
      mContainer.onCommonBuildError(resultCode, new String[0]);
  }
}
