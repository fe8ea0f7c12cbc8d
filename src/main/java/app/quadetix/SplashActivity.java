/*
 * Opens the next screen as start-up begins. When DownloadResourcesLegacyActivity reports the map
 * data ready, the native framework is initialized and MwmActivity starts; otherwise the resources
 * screen starts. Either way the splash then finishes. If anything on that path throws, the splash
 * stays open under a non-cancelable error dialog whose only button finishes it.
 */
package app.quadetix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The start: gets the map engine ready and opens the main screen, or the map resources screen when
 * the map data is not prepared yet. A failure shows an error dialog.
 */
public class SplashActivity extends AppCompatActivity {
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    try {
      boolean ready = DownloadResourcesLegacyActivity.areResourcesReady(this);
      if (ready)
        Framework.nativeInitFramework();
      startActivity(new Intent(this, ready ? MwmActivity.class : DownloadResourcesLegacyActivity.class));
      finish();
    } catch (Exception e) {
      new AlertDialog.Builder(this)
          .setTitle(R.string.start_error)
          .setMessage(e.getMessage())
          .setCancelable(false)
          .setPositiveButton(R.string.close, new DialogClickListener(this, e, 1))
          .show();
    }
  }

  /** The start-up error was seen: the app closes. */
  static void onErrorDialogClick(SplashActivity activity, Exception error, DialogInterface dialog, int which) {
    activity.finish();
  }
}
