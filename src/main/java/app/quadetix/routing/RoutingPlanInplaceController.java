/*
 * Sets one text view to a single-line summary of the route, or hides it. The summary holds the
 * start and end titles plus the distance and minutes from the price calculator, and both points
 * are reread from RoutingController on every call.
 */
package app.quadetix.routing;

import android.widget.TextView;

import java.util.Locale;

import app.quadetix.bookmarks.data.MapObject;
import app.quadetix.util.UiUtils;

/** The routing plan over the map: where the route goes from and to, its length and time. */
public class RoutingPlanInplaceController {
  private final TextView mPlan;
  private final RoutingPriceCalculator mPriceCalculator;

  public RoutingPlanInplaceController(TextView plan, RoutingPriceCalculator priceCalculator) {
    mPlan = plan;
    mPriceCalculator = priceCalculator;
  }

  /** Shows the plan of the current route, or hides it. */
  public static void applyRoutingPlanState(RoutingPlanInplaceController controller, boolean show) {
    MapObject start = RoutingController.get().getStartPoint();
    MapObject end = RoutingController.get().getEndPoint();
    // A show request also hides the plan when either point is missing, so it never shows a
    // half-filled line.
    if (!show || start == null || end == null) {
      UiUtils.hide(controller.mPlan);
      return;
    }
    // For a 12.34 km, 18 minute route from A to B the text is "A → B · 12.3 km · 18 min".
    controller.mPlan.setText(String.format(Locale.US, "%s → %s · %.1f km · %.0f min", start.getTitle(), end.getTitle(),
                                           controller.mPriceCalculator.getCurrentDistanceKm(),
                                           controller.mPriceCalculator.getCurrentMinutes()));
    UiUtils.show(controller.mPlan);
  }
}
