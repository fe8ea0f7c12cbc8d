/*
 * Sends touch events to MwmActivity.onPrimaryTouch for kind 0 and to onSecondaryTouch for any
 * other kind. The chosen handler's return value tells the view whether the touch was consumed.
 */
package app.quadetix;

import android.view.MotionEvent;
import android.view.View;

public final class MwmTouchListener implements View.OnTouchListener {
  public final int kind;

  public MwmTouchListener(int kind) {
    this.kind = kind;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    switch (this.kind) {
      case 0:
        return MwmActivity.onPrimaryTouch(view, motionEvent);
      default:
        return MwmActivity.onSecondaryTouch(view, motionEvent);
    }
  }
}
