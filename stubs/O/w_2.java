// Stand-in for the library name O.w_2: androidx OnApplyWindowInsetsListener; h is its method.
package O;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public interface w_2 extends OnApplyWindowInsetsListener {
  I0_2 h(View view, I0_2 insets);

  @Override
  default WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    return h(view, new I0_2(insets)).insets;
  }
}
