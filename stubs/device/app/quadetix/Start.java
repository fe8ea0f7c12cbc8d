// The README's start: plays the phone (Robolectric) and a driver (the ride server stand-in's control
// path) through one ride, and prints what the screen shows at each step, with PNG screenshots
// where the machine can render them (x86: target/start/*.png).
package app.quadetix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
  /** The same start, drawing the screens with Android's native graphics. */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static class WithScreenshots extends Start {
  }

  private int mStep;

  public static void main(String[] args) {
    boolean x86 = System.getProperty("os.arch").matches("amd64|x86_64");
    Result result = JUnitCore.runClasses(x86 ? WithScreenshots.class : Start.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void ride() throws Exception {
    Device.signIn();
    Device.locate(23.1136, -82.3666);
    MwmActivity activity = Device.start();
    show(activity, "The main screen");

    RecyclerView results = Device.search(activity, "morro");
    show(activity, "Search for \"morro\"");
    results.getChildAt(0).performClick();
    Device.idle();
    show(activity, "The place is the destination: route and prices");

    Device.find(activity, R.id.btn_request_travel).performClick();
    Device.waitUntil(() -> Device.find(activity, R.id.searching_message) != null);
    Device.runStartedServices();
    Device.tick();
    show(activity, "Searching for a driver");

    int ride = Device.SERVER.lastRideId();
    Device.SERVER.accept(ride);
    Device.tick();
    show(activity, "A driver accepted");
    Device.SERVER.startRide(ride);
    Device.tick();
    show(activity, "The trip is in progress");
    Device.SERVER.finish(ride);
    Device.tick();
    show(activity, "The trip ended: summary");

    Device.find(activity, R.id.btn_close_summary).performClick();
    Device.runFor(500);
    ((RatingBar) Device.find(activity, R.id.rating_stars)).setRating(5);
    show(activity, "Rating the driver");
    Device.find(activity, R.id.btn_close_and_vote).performClick();
    Device.waitUntil(() -> {
      try {
        return Device.SERVER.ride(ride).optInt("rating") == 5;
      } catch (Exception e) {
        return false;
      }
    });
    Device.waitUntil(() -> Device.find(activity, R.id.menu_button) != null);
    show(activity, "Rated; the server holds " + Device.SERVER.ride(ride).optString("status") + " ride " + ride);

    Device.search(activity, "aeropuerto").getChildAt(0).performClick();
    Device.idle();
    show(activity, "The next destination, typed in the search box: route and prices");
  }

  private void show(MwmActivity activity, String title) throws IOException {
    mStep++;
    System.out.println("\n== " + mStep + ". " + title + "\n" + Device.screen(activity));
    if (!getClass().isAnnotationPresent(GraphicsMode.class))
      return;
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    for (android.app.Dialog dialog : Device.dialogs(activity)) {
      View dialogRoot = dialog.getWindow().getDecorView();
      if (dialogRoot.getWidth() > 0)
        dialogRoot.draw(canvas);
    }
    File file = new File("target/start/" + mStep + ".png");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + file);
  }
}
