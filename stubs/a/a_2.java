// Stand-in for the library name a.a_2: androidx ContextCompat.getColor.
package a;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class a_2 {
  public static int m(Context context, int colorRes) {
    return ContextCompat.getColor(context, colorRes);
  }
}
