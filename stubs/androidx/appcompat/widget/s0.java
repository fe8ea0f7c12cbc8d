// Stand-in for the library name androidx.appcompat.widget.s0: View.setForceDarkAllowed(false).
package androidx.appcompat.widget;

import android.view.View;

public final class s0 {
  public static void f(View view) {
    view.setForceDarkAllowed(false);
  }
}
