// Stand-in for the library name material.internal.m_2: the view's InputMethodManager.
package com.google.android.material.internal;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

public final class m_2 {
  public static InputMethodManager f(View view) {
    return ContextCompat.getSystemService(view.getContext(), InputMethodManager.class);
  }
}
