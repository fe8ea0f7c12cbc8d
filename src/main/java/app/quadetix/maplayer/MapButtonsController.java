/*
 * A fragment that inflates the map buttons and routes their clicks to MwmActivity through
 * MwmActivityClickListener. The kinds are 0 for menu, 1 for my position, 2 for zoom in and 3 for
 * zoom out. It also hides or shows its whole view as MapButtonsViewModel's flag changes. The host
 * must be an MwmActivity because onViewCreated casts to it. showButton and setButtonsHidden need
 * the view to exist, since requireView throws otherwise.
 */
package app.quadetix.maplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.quadetix.MwmActivity;
import app.quadetix.MwmActivityClickListener;
import app.quadetix.R;

/** The buttons over the map: menu, my position and zoom. */
public class MapButtonsController extends Fragment {
  /** The buttons that can be shown or hidden one by one; this app's map has no bookmarks button. */
  public enum MapButtons { menu, bookmarks, myPosition, zoom }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.map_buttons, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    MwmActivity activity = (MwmActivity) requireActivity();
    view.findViewById(R.id.menu_button).setOnClickListener(new MwmActivityClickListener(activity, 0));
    view.findViewById(R.id.my_position_button).setOnClickListener(new MwmActivityClickListener(activity, 1));
    view.findViewById(R.id.zoom_in_button).setOnClickListener(new MwmActivityClickListener(activity, 2));
    view.findViewById(R.id.zoom_out_button).setOnClickListener(new MwmActivityClickListener(activity, 3));
    // The ViewModel is scoped to the activity, so the activity and this fragment share one flag.
    // Observing with the view's lifecycle stops updates once the view is destroyed.
    new ViewModelProvider(activity).get(MapButtonsViewModel.class).mButtonsHidden
        .observe(getViewLifecycleOwner(), this::setButtonsHidden);
  }

  public void showButton(boolean show, MapButtons button) {
    // bookmarks matches no branch, so it yields null and the call changes nothing; zoom toggles
    // zoom_layout rather than a single button.
    View view = button == MapButtons.menu ? requireView().findViewById(R.id.menu_button)
                : button == MapButtons.myPosition ? requireView().findViewById(R.id.my_position_button)
                : button == MapButtons.zoom ? requireView().findViewById(R.id.zoom_layout) : null;
    if (view != null)
      view.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  public void setButtonsHidden(boolean hidden) {
    requireView().setVisibility(hidden ? View.GONE : View.VISIBLE);
  }
}
