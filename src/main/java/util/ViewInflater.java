package util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Inflates a layout with the context of the view it goes into. */
public final class ViewInflater {
  public static View inflate(ViewGroup parentForContext, int layoutRes, ViewGroup root, boolean attachToRoot) {
    return LayoutInflater.from(parentForContext.getContext()).inflate(layoutRes, root, attachToRoot);
  }
}
