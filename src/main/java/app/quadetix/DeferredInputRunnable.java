/*
 * Packs one of three deferred actions into a Runnable so it can be posted and run later. Kind 0
 * hands the target and flag to MwmActivity.applyDeferredState, kind 1 hands them to
 * RoutingPlanInplaceController.applyRoutingPlanState, and any other kind shows the soft keyboard
 * for a View. The View-only constructor fixes kind 2 with flag false, so it always skips the
 * insets controller and goes straight to InputMethodManager.
 */
package app.quadetix;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.quadetix.routing.RoutingPlanInplaceController;

public final class DeferredInputRunnable implements Runnable {
  public final int kind;
  public final Object target;
  public final boolean flag;

  public DeferredInputRunnable(View view) {
    this.kind = 2;
    this.target = view;
    this.flag = false;
  }

  public DeferredInputRunnable(Object target, boolean flag, int kind) {
    this.kind = kind;
    this.target = target;
    this.flag = flag;
  }

  @Override
  public final void run() {
    // The target is cast to the type its kind expects only here, so a target whose class does not
    // match the kind throws ClassCastException when run, not when constructed.
    switch (this.kind) {
      case 0:
        MwmActivity.applyDeferredState((MwmActivity) this.target, this.flag);
        return;
      case 1:
        RoutingPlanInplaceController.applyRoutingPlanState((RoutingPlanInplaceController) this.target, this.flag);
        return;
      default:
        DeferredInputRunnable.showSoftKeyboard((View) this.target, this.flag);
        return;
    }
  }

  // Shows the soft keyboard, through the window insets controller when requested and available.
  private static void showSoftKeyboard(View view, boolean useInsetsController) {
    WindowInsetsControllerCompat insetsController;
    if (useInsetsController) {
      // From API 30 (R) the controller is read straight from the view; on older releases it is
      // built from the window of the hosting Activity.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        insetsController = ViewCompat.getWindowInsetsController(view);
      } else {
        Context context = view.getContext();
        // Peels ContextWrapper layers with getBaseContext until an Activity turns up; a context
        // that is not a ContextWrapper at any step ends the search with a null controller.
        while (true) {
          if (!(context instanceof ContextWrapper)) {
            insetsController = null;
            break;
          } else if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            insetsController = window != null ? new WindowInsetsControllerCompat(window, view) : null;
            break;
          } else {
            context = ((ContextWrapper) context).getBaseContext();
          }
        }
      }
      // A null controller, or an Activity without a window, falls through to the
      // InputMethodManager request below.
      if (insetsController != null) {
        insetsController.show(WindowInsetsCompat.Type.ime());
        return;
      }
    }
    // SHOW_IMPLICIT makes this an implicit request for the keyboard rather than a forced one.
    ContextCompat.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }
}
