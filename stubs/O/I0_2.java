// Stand-in for the library name O.I0_2: androidx WindowInsetsCompat.
package O;

import androidx.core.view.WindowInsetsCompat;

public final class I0_2 {
  public final WindowInsetsCompat insets;

  public I0_2(WindowInsetsCompat insets) {
    this.insets = insets;
  }
}
