// Stand-in for the library name D.a_2: androidx AppCompatResources.getDrawable.
package D;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public final class a_2 {
  public static Drawable b(Context context, int drawableRes) {
    return AppCompatResources.getDrawable(context, drawableRes);
  }
}
