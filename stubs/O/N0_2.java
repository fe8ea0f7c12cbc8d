// Stand-in for the library name O.N0_2: androidx WindowInsetsControllerCompat; a() is show().
package O;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

public final class N0_2 {
  private final WindowInsetsControllerCompat controller;

  public N0_2(Window window, View view) {
    this(new WindowInsetsControllerCompat(window, view));
  }

  N0_2(WindowInsetsControllerCompat controller) {
    this.controller = controller;
  }

  public void a(int types) {
    controller.show(types);
  }
}
