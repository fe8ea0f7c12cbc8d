/*
 * Serves as a RoutingController.Container while a ride is restored. It holds the ride controller,
 * so it can fetch the hosting activity when needed, and the routing controller, so it can detach
 * from it. The activity is looked up again on every built route, not stored. Apart from
 * onBuiltRoute, every callback is final, so only onBuiltRoute can be changed by a subclass. If
 * onBuiltRoute is called off the UI thread, the detach can happen before the posted
 * OverlayCloseTask runs, because runOnUiThread only queues the task in that case.
 */
package app.quadetix.routing;

import android.app.Activity;

import app.quadetix.MwmActivity;

/**
 * Routing container whose only custom behaviour is on a built route. Every other callback forwards
 * to RoutingContainerDefaults.
 */
class RestoredRouteListener implements RoutingController.Container {
    /**
     * The controller this container detaches from as soon as a route is built.
     */
    final RoutingController routingController;
    final SimpleRideController rideController;

    /**
     * Both references are stored unchecked. onBuiltRoute dereferences each of them.
     */
    public RestoredRouteListener(SimpleRideController simpleRideController, RoutingController routingController) {
        this.rideController = simpleRideController;
        this.routingController = routingController;
    }

    public static void runBuiltRouteTask() {
        onBuiltRouteOnUiThread();
    }

    @Override
    public final void onAddedStop() {
        // Each forwarding method passes this instance, so the shared defaults act on this
        // container.
        RoutingContainerDefaults.onAddedStop(this);
    }

    @Override
    public void onBuiltRoute() {
        // The overlay is closed only when the hosting activity is an MwmActivity. Any other
        // activity skips that step.
        Activity activity = SimpleRideController.getActivity(this.rideController);
        // instanceof is false for null, so a missing activity also skips the overlay step, and the
        // method goes straight on to detach.
        if (activity instanceof MwmActivity) {
            ((MwmActivity) activity).runOnUiThread(new OverlayCloseTask(0));
        }
        // Detach runs whether or not the overlay was closed, after the first built route reaches
        // this container.
        this.routingController.detach();
    }

    @Override
    public final void onCommonBuildError(int lastResultCode, String[] lastMissingMaps) {
        // The result code and missing-map names are passed on unchanged.
        RoutingContainerDefaults.onCommonBuildError(this, lastResultCode, lastMissingMaps);
    }

    @Override
    public final void onDrivingOptionsBuildError() {
        RoutingContainerDefaults.onDrivingOptionsBuildError(this);
    }

    @Override
    public final void onDrivingOptionsWarning() {
        RoutingContainerDefaults.onDrivingOptionsWarning(this);
    }

    @Override
    public final void onNavigationCancelled() {
        RoutingContainerDefaults.onNavigationCancelled(this);
    }

    @Override
    public final void onNavigationStarted() {
        RoutingContainerDefaults.onNavigationStarted(this);
    }

    @Override
    public final void onPlanningCancelled() {
        RoutingContainerDefaults.onPlanningCancelled(this);
    }

    @Override
    public final void onPlanningStarted() {
        RoutingContainerDefaults.onPlanningStarted(this);
    }

    @Override
    public final void onRemovedStop() {
        RoutingContainerDefaults.onRemovedStop(this);
    }

    @Override
    public final void onResetToPlanningState() {
        RoutingContainerDefaults.onResetToPlanningState(this);
    }

    @Override
    public final void onStartRouteBuilding() {
        RoutingContainerDefaults.onStartRouteBuilding(this);
    }

    @Override
    public final void showNavigation(boolean show) {
        RoutingContainerDefaults.showNavigation(this, show);
    }

    @Override
    public final void showRoutePlan(boolean show, Runnable completionListener) {
        // The completion listener is handed on as is. Whether and when it runs is left to
        // RoutingContainerDefaults.
        RoutingContainerDefaults.showRoutePlan(this, show, completionListener);
    }

    @Override
    public final void updateBuildProgress(int progress, int router) {
        // Progress and router values are forwarded untouched, so this container adds no
        // build-progress display of its own.
        RoutingContainerDefaults.updateBuildProgress(this, progress, router);
    }

    @Override
    public final void updateMenu() {
        RoutingContainerDefaults.updateMenu(this);
    }

    private static void onBuiltRouteOnUiThread() {}
}
