// Plays the device (a stand-in for the phone) for the tests and the README's start, under Robolectric:
// the ride server on loopback, sign-in, location, time, the services the app starts and stops.
package app.quadetix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import androidx.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.quadetix.ride.RideLocationService;
import app.quadetix.routing.RoutingController;
import rideserver.RideServer;

public final class Device {
  public static final RideServer SERVER;
  private static int sRiders;
  private static ServiceController<RideLocationService> sLocationService;

  static {
    try {
      SERVER = RideServer.start(0);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    System.setProperty("quadetix.base.url", "http://127.0.0.1:" + SERVER.port());
  }

  /** A fresh rider signed in (the sign-in stand-in: a token in the default preferences). */
  public static String signIn() {
    String token = "rider-" + (++sRiders);
    PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("auth_token", token).commit();
    return token;
  }

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Grants the location permission and puts the rider at lat, lon. */
  public static void locate(double lat, double lon) {
    shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    idle();
  }

  /** Starts the app from its launcher with the map ready, the first-run step done: the main screen. */
  public static MwmActivity start() {
    // What an app process that starts fresh has: no route, no ride dialog left over.
    RoutingController.get().cancel();
    app.quadetix.routing.SimpleRideController.onCloseAllRideOverlays();
    app().getSharedPreferences("map_resources", Context.MODE_PRIVATE).edit().putBoolean("ready", true).commit();
    app().getSharedPreferences("MwmActivity", Context.MODE_PRIVATE).edit()
         .putBoolean("first_run_location_done", true).commit();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    Intent next = shadowOf(splash).getNextStartedActivity();
    MwmActivity activity = Robolectric.buildActivity(MwmActivity.class, next).setup().get();
    idle();
    return activity;
  }

  /** A signed-in rider at the test place starts the app and picks the first place found for the query. */
  public static MwmActivity startAndPick(String query) {
    signIn();
    locate(23.1136, -82.3666);
    MwmActivity activity = start();
    search(activity, query).getChildAt(0).performClick();
    idle();
    return activity;
  }

  /** Types the query in the search box and lets the results come: the laid-out results list. */
  public static RecyclerView search(MwmActivity activity, String query) {
    ((EditText) find(activity, R.id.search_text)).setText(query);
    runFor(400);
    RecyclerView results = activity.findViewById(R.id.search_results);
    results.measure(0, 0);
    results.layout(0, 0, 1000, 1000);
    return results;
  }

  /** Runs what is due on the main looper; a service that the app stopped is destroyed. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    if (shadowOf(app()).getNextStoppedService() != null && sLocationService != null) {
      sLocationService.destroy();
      sLocationService = null;
    }
  }

  /** Lets time pass on the main looper, one posted step after another. */
  public static void runFor(long millis) {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long end = SystemClock.uptimeMillis() + millis;
    idle();
    long next;
    while ((next = looper.getNextScheduledTaskTime().toMillis()) > 0 && next <= end) {
      looper.idleFor(Duration.ofMillis(next - SystemClock.uptimeMillis()));
      idle();
    }
    looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
  }

  /** Lets the location service post the rider's position once more and the server's answer arrive. */
  public static void tick() {
    runFor(5000);
    try {
      Thread.sleep(300);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    idle();
  }

  /** Runs the main looper until the condition holds (answers of the server arrive on other threads). */
  public static void waitUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Starts the services that the app asked for, as the device would: one running service, started again. */
  public static void runStartedServices() {
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null)
      if (intent.getComponent().getClassName().equals(RideLocationService.class.getName())) {
        if (sLocationService == null || sLocationService.get().getApplication() != app())
          sLocationService = Robolectric.buildService(RideLocationService.class, intent).create();
        sLocationService.startCommand(0, 1);
      }
    idle();
  }

  /** The shown view with this id, in the activity or its dialogs. */
  public static View find(android.app.Activity activity, int id) {
    List<View> roots = new ArrayList<>();
    roots.add(activity.getWindow().getDecorView());
    for (android.app.Dialog dialog : dialogs(activity))
      roots.add(dialog.getWindow().getDecorView());
    for (View root : roots) {
      View found = find(root, id);
      if (found != null)
        return found;
    }
    return null;
  }

  /** The activity's dialogs that are showing, oldest first. */
  public static List<android.app.Dialog> dialogs(android.app.Activity activity) {
    List<android.app.Dialog> shown = new ArrayList<>();
    for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
      if (dialog.isShowing() && owner(dialog.getContext()) == activity)
        shown.add(dialog);
    return shown;
  }

  private static Context owner(Context context) {
    while (!(context instanceof android.app.Activity) && context instanceof android.content.ContextWrapper)
      context = ((android.content.ContextWrapper) context).getBaseContext();
    return context;
  }

  private static View find(View view, int id) {
    if (!view.isShown())
      return null;
    if (view.getId() == id)
      return view;
    if (view instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        View found = find(((android.view.ViewGroup) view).getChildAt(i), id);
        if (found != null)
          return found;
      }
    return null;
  }

  public static boolean shown(View view) {
    return view != null && view.isShown();
  }

  /** What the screen shows: the visible views with their ids and texts, the dialogs, the last toast. */
  public static String screen(android.app.Activity activity) {
    StringBuilder out = new StringBuilder();
    dump(activity.getWindow().getDecorView(), "", out);
    for (android.app.Dialog dialog : dialogs(activity))
      dump(dialog.getWindow().getDecorView(), "dialog ", out);
    CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    if (toast != null)
      out.append("toast: ").append(toast).append('\n');
    return out.toString();
  }

  private static void dump(View view, String indent, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE)
      return;
    out.append(indent).append(view.getClass().getSimpleName());
    if (view.getId() >>> 24 == 0x7f) {
      try {
        out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
      } catch (android.content.res.Resources.NotFoundException e) {
        // a generated id
      }
    }
    if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0)
      out.append(" \"").append(((android.widget.TextView) view).getText().toString().replace('\n', ' ')).append('"');
    if (view instanceof android.widget.Checkable && ((android.widget.Checkable) view).isChecked())
      out.append(" [checked]");
    out.append('\n');
    if (view instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
        dump(((android.view.ViewGroup) view).getChildAt(i), indent + "  ", out);
  }
}
