// Stand-in for the library name e.a_2: androidx ActivityResultCallback; c is its method.
package e;

import androidx.activity.result.ActivityResultCallback;

public interface a_2<O> extends ActivityResultCallback<O> {
  void c(O result);

  @Override
  default void onActivityResult(O result) {
    c(result);
  }
}
