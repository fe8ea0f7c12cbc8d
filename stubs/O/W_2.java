// Stand-in for the library name O.W_2: androidx ViewCompat.getWindowInsetsController.
package O;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class W_2 {
  public static N0_2 c(View view) {
    WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(view);
    return controller == null ? null : new N0_2(controller);
  }
}
