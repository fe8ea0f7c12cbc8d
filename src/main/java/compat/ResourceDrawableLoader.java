package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/** Drawable resources, vectors included, on every API level. */
public final class ResourceDrawableLoader {
  public static Drawable load(Context context, int drawableRes) {
    return AppCompatResources.getDrawable(context, drawableRes);
  }
}
