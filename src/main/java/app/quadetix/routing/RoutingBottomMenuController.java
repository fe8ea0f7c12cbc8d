/*
 * Fills a horizontal step list from the engine's route points each time syncActiveRideState is
 * called. Each point becomes a point step, and between consecutive points a ruler step shows their
 * straight-line distance. The ride controller arrives later through setRideController and decides
 * whether an active ride hides the list. The price calculator is held here and handed out.
 */
package app.quadetix.routing;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.quadetix.Framework;

/**
 * The route's bottom menu: the steps of the built route (its points and the legs between them)
 * and the prices of the route, hidden while a ride is active.
 */
public class RoutingBottomMenuController {
  private final RecyclerView mSteps;
  private final TransitStepAdapter mAdapter = new TransitStepAdapter();
  private final RoutingPriceCalculator mPriceCalculator;
  private SimpleRideController mRideController;

  public RoutingBottomMenuController(RecyclerView steps, RoutingPriceCalculator priceCalculator) {
    mSteps = steps;
    mPriceCalculator = priceCalculator;
    // Horizontal and not reversed, so the steps read left to right in route order.
    steps.setLayoutManager(new LinearLayoutManager(steps.getContext(), LinearLayoutManager.HORIZONTAL, false));
    steps.setAdapter(mAdapter);
  }

  public void setRideController(SimpleRideController rideController) {
    mRideController = rideController;
  }

  public RoutingPriceCalculator getPriceCalculator() {
    return mPriceCalculator;
  }

  /** Lists the built route's steps, or hides them while a ride is active or no route is built. */
  public void syncActiveRideState() {
    // Before setRideController is called the controller is null, which counts as no active ride.
    boolean rideActive = mRideController != null && mRideController.hasActiveRide();
    if (rideActive || !RoutingController.get().isBuilt()) {
      mSteps.setVisibility(View.GONE);
      return;
    }
    // A route of n points gives 2n-1 steps (point, ruler, point, ...). With no points the list is
    // empty but still shown.
    List<TransitStepInfo> steps = new ArrayList<>();
    RouteMarkData[] points = Framework.nativeGetRoutePoints();
    for (int i = 0; i < points.length; i++) {
      if (i > 0) {
        // The distance is in a straight line between consecutive points. For example, points 2500
        // m apart give "2.5 km", and Locale.US keeps the decimal point on every device.
        double meters = Framework.distanceMeters(points[i - 1].mLat, points[i - 1].mLon, points[i].mLat, points[i].mLon);
        steps.add(new TransitStepInfo(TransitStepType.RULER, String.format(Locale.US, "%.1f km", meters / 1000)));
      }
      steps.add(new TransitStepInfo(TransitStepType.INTERMEDIATE_POINT, points[i].mTitle));
    }
    mAdapter.setItems(steps);
    mSteps.setVisibility(View.VISIBLE);
  }
}
