// Stand-in for the library name A1.c_2: androidx ViewModelProvider; x is get(Class).
package A1;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class c_2 {
  private final ViewModelProvider provider;

  public c_2(FragmentActivity owner) {
    provider = new ViewModelProvider(owner);
  }

  public <T extends ViewModel> T x(Class<T> modelClass) {
    return provider.get(modelClass);
  }
}
