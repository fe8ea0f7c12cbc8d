/*
 * No-op bodies for every Container event except onBuiltRoute, which has no default here. Each
 * takes the container first, followed by that event's own arguments, so a container method can
 * delegate by passing itself along with its arguments.
 */
package app.quadetix.routing;

/**
 * What a RoutingController.Container does for the events it does not handle itself: nothing. A
 * container that wants only some events forwards the others here.
 */
public final class RoutingContainerDefaults {
  public static void onAddedStop(RoutingController.Container container) {}

  /**
   * RoutingController always passes an empty array for lastMissingMaps, and this default ignores
   * both values.
   */
  public static void onCommonBuildError(RoutingController.Container container, int lastResultCode, String[] lastMissingMaps) {}

  public static void onDrivingOptionsBuildError(RoutingController.Container container) {}

  public static void onDrivingOptionsWarning(RoutingController.Container container) {}

  public static void onNavigationCancelled(RoutingController.Container container) {}

  public static void onNavigationStarted(RoutingController.Container container) {}

  public static void onPlanningCancelled(RoutingController.Container container) {}

  public static void onPlanningStarted(RoutingController.Container container) {}

  public static void onRemovedStop(RoutingController.Container container) {}

  public static void onResetToPlanningState(RoutingController.Container container) {}

  public static void onStartRouteBuilding(RoutingController.Container container) {}

  public static void showNavigation(RoutingController.Container container, boolean show) {}

  /**
   * Never runs completionListener, so a container that depends on that callback must call it
   * itself rather than delegate here.
   */
  public static void showRoutePlan(RoutingController.Container container, boolean show, Runnable completionListener) {}

  public static void updateBuildProgress(RoutingController.Container container, int progress, int router) {}

  public static void updateMenu(RoutingController.Container container) {}
}
