package a;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Stand-in for the library name a.a_2: androidx ContextCompat.getColor. */
public final class a_2 {
  public static int m(Context context, int colorRes) {
    return ContextCompat.getColor(context, colorRes);
  }
}
