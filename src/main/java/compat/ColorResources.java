package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Colour resources that work on every API level. */
public final class ColorResources {
  public static int getColor(Context context, int colorRes) {
    return ContextCompat.getColor(context, colorRes);
  }
}
