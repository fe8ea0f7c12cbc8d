/*
 * Hiding uses GONE, not INVISIBLE, so a hidden view takes no layout space.
 */
package app.quadetix.util;

import android.view.View;

/** Shows and hides views. */
public final class UiUtils {
  public static void show(View view) {
    view.setVisibility(View.VISIBLE);
  }

  public static void hide(View view) {
    view.setVisibility(View.GONE);
  }
}
