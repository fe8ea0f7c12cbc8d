/*
 * Holds one LiveData flag, false at first, that MapButtonsController observes. setButtonsHidden
 * uses setValue, so it must be called on the main thread.
 */
package app.quadetix.maplayer;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** Whether the map buttons are hidden, shared between the activity and MapButtonsController. */
public class MapButtonsViewModel extends ViewModel {
  final MutableLiveData<Boolean> mButtonsHidden = new MutableLiveData<>(false);

  public void setButtonsHidden(boolean hidden) {
    mButtonsHidden.setValue(hidden);
  }
}
