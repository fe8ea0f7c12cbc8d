/*
 * Shows a splash layout with a dialog asking to prepare the map resources. Accepting starts the
 * native framework, stores the ready flag in the map_resources preferences and opens MwmActivity.
 * Either button closes the dialog, and that dismissal finishes this screen, so it never stays
 * behind the main one.
 */
package app.quadetix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.quadetix.base.BaseMwmFragmentActivity;

/** Gets the map resources ready, asking first, and then opens the main screen. */
public class DownloadResourcesLegacyActivity extends BaseMwmFragmentActivity {
  private static final String PREFS = "map_resources";
  private static final String KEY_READY = "ready";

  /**
   * Stays false until a positive answer here has stored the flag. Nothing in this class ever
   * clears it.
   */
  static boolean areResourcesReady(Context context) {
    return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_READY, false);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    new AlertDialog.Builder(this)
        .setMessage(R.string.map_resources_needed)
        .setPositiveButton(R.string.prepare_maps, new DialogClickListener2(0, this))
        .setNegativeButton(R.string.close, new DialogClickListener2(0, this))
        .setOnDismissListener(new ActivityDismissListener(this, 5))
        .show();
  }

  /** Prepares the map data and goes on to the map, or closes when the rider declines. */
  static void onDialogButtonClick(DownloadResourcesLegacyActivity activity, DialogInterface dialog, int which) {
    // Both buttons share one listener, so any answer but the positive one does nothing here. The
    // dialog's dismissal then closes the screen.
    if (which != DialogInterface.BUTTON_POSITIVE)
      return;
    Framework.nativeInitFramework();
    activity.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_READY, true).apply();
    activity.startActivity(new Intent(activity, MwmActivity.class));
  }

  /** Without the map resources there is nothing to show: the screen closes with its dialog. */
  static void onDialogDismissed(DownloadResourcesLegacyActivity activity, DialogInterface dialog) {
    activity.finish();
  }
}
