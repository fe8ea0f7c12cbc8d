/*
 * Holds the map's centre and zoom and renders them as text in a TextView inflated in onCreateView.
 * centerOn and zoomBy change that state and redraw it at once. The view's touch listener is
 * swapped by ride state, and a dialog can send the rider to the system location settings. Every
 * method that touches mMapView needs onCreateView to have run first.
 */
package app.quadetix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * The map's place on the screen. The map engine draws the map itself; this app's stand-in shows a
 * plain surface with the map's centre and zoom.
 */
public class MapFragment extends Fragment {
  private static final float MIN_ZOOM = 1;
  private static final float MAX_ZOOM = 19;

  private TextView mMapView;
  private double mCenterLat;
  private double mCenterLon;
  /**
   * Starts at 15 and stays within MIN_ZOOM..MAX_ZOOM through zoomBy; the centre starts at 0, 0.
   */
  private float mZoom = 15;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    mMapView = (TextView) inflater.inflate(R.layout.fragment_map, container, false);
    // A new view starts in the no-ride touch mode; MwmActivity switches it when a ride is
    // requested or cancelled.
    updateTouchListenerForRideState(false);
    show();
    return mMapView;
  }

  /** During a ride the map does not move, and a tap on it brings the ride panel back. */
  public void updateTouchListenerForRideState(boolean rideActive) {
    mMapView.setOnTouchListener(new MwmTouchListener(rideActive ? 1 : 0));
  }

  void centerOn(double lat, double lon) {
    mCenterLat = lat;
    mCenterLon = lon;
    show();
  }

  void zoomBy(float step) {
    // The result is clamped into 1..19. At 19 a step of 1 gives min(19, 20) = 19, and at 1 a step
    // of -1 gives max(1, 0) = 1.
    mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom + step));
    show();
  }

  /** Asks to turn the location on when the rider's position is unknown. */
  void showLocationOffDialog() {
    new AlertDialog.Builder(requireContext())
        .setMessage(R.string.location_off)
        .setPositiveButton(R.string.open_settings, new DialogClickListener2(1, this))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  static void onDialogButtonClick(MapFragment fragment, DialogInterface dialog, int which) {
    // Only the positive button has this listener; cancel has none and just closes the dialog.
    fragment.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  }

  private void show() {
    // Locale.US keeps a dot as the decimal mark on any device, so the starting state reads
    // 0.00000, 0.00000 · zoom 15.
    mMapView.setText(String.format(Locale.US, "%.5f, %.5f · zoom %.0f", mCenterLat, mCenterLon, mZoom));
  }
}
