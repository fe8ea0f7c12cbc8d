package e;

import androidx.activity.result.ActivityResultCallback;

/** Stand-in for the library name e.a_2: androidx ActivityResultCallback; c is its method. */
public interface a_2 extends ActivityResultCallback<Object> {
  void c(Object result);

  @Override
  default void onActivityResult(Object result) {
    c(result);
  }
}
