/*
 * Keeps no state. Every touch goes to a static SimpleRideController method, and its boolean result
 * tells Android whether the event was consumed.
 */
package app.quadetix.routing;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets touches on the ride panel pass through to its buttons.
 */
public final class LayoutTouchListener implements View.OnTouchListener {
   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      return SimpleRideController.ignoreTouch(view, event);
   }
}
