/*
 * Drives the app's screens under Robolectric through the Device helper, which signs in, fakes the
 * location, starts the main screen and holds the shared ride server in Device.SERVER. Each test
 * clicks real views, then reads texts, dialogs, started intents, toasts or the server's stored
 * records. The activity field is set by whichever start a test uses, and the menu and find calls
 * need it set first. Server calls answer asynchronously, so tests wait on a condition instead of
 * asserting right after a click.
 */
package app.quadetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.ride.RideLocationService;
import app.quadetix.routing.TransitStepView;

/** The start, the main screen, its search, route and menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  /**
   * Set by each test before menu() or any lookup on the screen uses it.
   */
  private MwmActivity activity;

  /**
   * Keeps the screen that Device started in the field, so later lookups and menu taps act on it.
   */
  private void startAndPick(String place) {
    activity = Device.startAndPick(place);
  }

  /**
   * Opens the side menu and taps the entry at the given child index: 0 profile page, 1 settings, 2
   * notifications, 4 share location, 5 version, as the tests use them. Idling after each click
   * lets the menu's views be added before getChildAt reads them.
   */
  private void menu(int option) {
    Device.find(activity, R.id.menu_button).performClick();
    Device.idle();
    ((ViewGroup) Device.find(activity, R.id.nav_menu_frame)).getChildAt(option).performClick();
    Device.idle();
  }

  @Test
  public void searchPicksDestinationAndShowsPricesPerTariff() {
    startAndPick("morro");
    assertTrue(Device.shown(activity.findViewById(R.id.map_buttons)));
    RadioGroup vehicles = activity.findViewById(R.id.radio_group_vehicle_type);
    // The screen dump is the failure message, so a hidden panel reports what was on screen
    // instead.
    assertTrue(Device.screen(activity), Device.shown(vehicles));
    // 4.19 km in 9 min: each tariff's km and minute prices, above its base fare.
    String[] expected = { "BASICO\n683 CUP", "MOTO\n341 CUP", "CONFORT\n1024 CUP", "MINIVAN\n1366 CUP" };
    // Order matters: child i must carry tariff i, and no tariff may be missing or extra.
    assertEquals(expected.length, vehicles.getChildCount());
    for (int i = 0; i < expected.length; i++)
      assertEquals(expected[i], ((RadioButton) vehicles.getChildAt(i)).getText().toString());
    // Without a known wallet balance there are only two payment choices; the wallet test below
    // sees three.
    assertEquals(2, ((RadioGroup) activity.findViewById(R.id.radio_group_payment)).getChildCount());
  }

  @Test
  public void airportIsASpecialZoneWithFixedPrices() {
    startAndPick("aeropuerto");
    RadioGroup vehicles = activity.findViewById(R.id.radio_group_vehicle_type);
    // Child 1 is MOTO, which is 341 CUP on the distance-based morro route but a fixed 5000 here.
    assertEquals("MOTO\n5000 CUP", ((RadioButton) vehicles.getChildAt(1)).getText().toString());
  }

  @Test
  public void walletFromTheFirstPositionsAnswerPaysTheFirstRideAfterTheWarning() throws Exception {
    // The balance is set on the server before the screen starts, so it arrives with the answer to
    // the first position.
    Device.SERVER.setWallet(Device.signIn(), 2000);
    Device.locate(23.1136, -82.3666);
    activity = Device.start();
    // The wait is on the stored balance, so the payment group is read only after the wallet choice
    // can exist.
    Device.waitUntil(() -> activity.getPreferences(Context.MODE_PRIVATE).getFloat("wallet_balance", 0) == 2000);
    Device.search(activity, "morro").getChildAt(0).performClick();
    Device.idle();
    RadioGroup payments = (RadioGroup) Device.find(activity, R.id.radio_group_payment);
    assertEquals(3, payments.getChildCount());
    // Child 2 is the wallet choice that the balance added.
    payments.getChildAt(2).performClick();
    Device.find(activity, R.id.btn_request_travel).performClick();
    Device.idle();
    // Taking the last id first lets the wait tell the new ride from any earlier one.
    int before = Device.SERVER.lastRideId();
    // The ride is only sent after the wallet warning is accepted.
    Device.find(activity, R.id.wallet_btn_accept).performClick();
    Device.waitUntil(() -> Device.SERVER.lastRideId() > before);
    JSONObject request = Device.SERVER.ride(Device.SERVER.lastRideId()).getJSONObject("request");
    assertEquals("wallet", request.getString("payment_method"));
  }

  @Test
  public void routeStepsAreListedWithTheirIcons() {
    startAndPick("morro");
    RecyclerView steps = activity.findViewById(R.id.transit_steps);
    // A RecyclerView adds child views only when measured and laid out; without these calls
    // getChildCount would be 0.
    steps.measure(0, 0);
    steps.layout(0, 0, 1000, 200);
    String[] texts = { "Mi ubicación", "4.2 km", "Castillo del Morro" };
    int[] icons = { R.drawable.ic_point, R.drawable.ic_turn_route_vehicle_straight_white, R.drawable.ic_point };
    assertEquals(texts.length, steps.getChildCount());
    for (int i = 0; i < texts.length; i++) {
      TransitStepView step = (TransitStepView) steps.getChildAt(i);
      assertEquals(texts[i], step.getText().toString());
      Drawable icon = step.getCompoundDrawables()[0];
      // The shadow records the resource id each drawable was created from, so icons are compared
      // by id.
      assertEquals(icons[i], shadowOf(icon).getCreatedFromResId());
    }
  }

  @Test
  public void startupFailureShowsTheErrorDialog() {
    // With the ready flag set, startup goes on past the resources step to loading places.
    Device.app().getSharedPreferences("map_resources", Context.MODE_PRIVATE).edit().putBoolean("ready", true).commit();
    // Points the places file at a name that does not exist; the finally clears it even if setup
    // throws, so other tests see the normal file.
    System.setProperty("quadetix.places.file", "missing.tsv");
    SplashActivity splash;
    try {
      splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    } finally {
      System.clearProperty("quadetix.places.file");
    }
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Map data missing"));
    // Confirming the error dialog finishes the splash rather than retrying.
    dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    Device.idle();
    assertTrue(splash.isFinishing());
  }

  @Test
  public void mapResourcesArePreparedBeforeTheMap() {
    // No ready flag here, so the splash hands over to the resources screen first.
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(DownloadResourcesLegacyActivity.class.getName(), next.getComponent().getClassName());
    DownloadResourcesLegacyActivity resources = Robolectric.buildActivity(DownloadResourcesLegacyActivity.class, next)
                                                          .setup().get();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    Device.idle();
    assertEquals(MwmActivity.class.getName(), shadowOf(resources).getNextStartedActivity().getComponent().getClassName());
    assertTrue(resources.isFinishing());
    // The ready flag is now stored, which is the flag the failure test above sets by hand.
    assertTrue(DownloadResourcesLegacyActivity.areResourcesReady(resources));
  }

  @Test
  public void shareLocationReachesTheServer() throws Exception {
    String rider = Device.signIn();
    Device.locate(23.1136, -82.3666);
    activity = Device.start();
    menu(4);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.share_phone)).setText("+5355512345");
    dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    Device.waitUntil(() -> {
      try {
        // The lookup can throw before the server has any record; that counts as not yet.
        return Device.SERVER.invitations(rider).length() == 1;
      } catch (Exception e) {
        return false;
      }
    });
    JSONObject body = Device.SERVER.invitations(rider).getJSONObject(0).getJSONObject("body");
    assertEquals("+5355512345", body.getString("phone"));
    // A 1e-6 tolerance covers the double's trip through JSON.
    assertEquals(23.1136, body.getDouble("latitude"), 1e-6);
  }

  @Test
  public void profilePageHandsLinksOutAndGoesBack() {
    Device.signIn();
    activity = Device.start();
    menu(0);
    Dialog page = ShadowDialog.getLatestDialog();
    WebView web = page.findViewById(R.id.web);
    assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/profile/"));
    // Calls the page's client as the WebView would on a link tap; an https link is handed to an
    // outside activity with that data.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/terminos");
    assertEquals("https://example.org/terminos", shadowOf(activity).getNextStartedActivity().getDataString());
    // A mailto link becomes ACTION_SEND, with its cc address put into the EXTRA_CC array.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:ayuda@example.org?cc=copia@example.org");
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] { "copia@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
    shadowOf(web).pushEntryToHistory("https://example.org/a");
    shadowOf(web).pushEntryToHistory("https://example.org/b");
    // With history on the page, back steps the web view back once and keeps the dialog open.
    page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(page.isShowing());
  }

  @Test
  public void notificationsListTheRideUpdatesNewestFirst() throws Exception {
    startAndPick("morro");
    Device.find(activity, R.id.btn_request_travel).performClick();
    // The searching dialog shows once the request is taken.
    Device.waitUntil(() -> Device.find(activity, R.id.searching_message) != null);
    // Runs the location service the request started, so its polls reach the server.
    Device.runStartedServices();
    int ride = Device.SERVER.lastRideId();
    Device.SERVER.accept(ride, 1);
    // A tick after each server change lets the app record it; both changes must appear as
    // notifications.
    Device.tick();
    Device.SERVER.cancel(ride, "El conductor tuvo una avería");
    Device.tick();
    Device.find(activity, R.id.btn_close_cancellation).performClick();
    // Advances 500 ms so the closing cancellation screen is gone before the menu opens.
    Device.runFor(500);
    menu(2);
    android.widget.ListView list = (android.widget.ListView) Device.find(activity, R.id.notifications_list);
    // Newest first: the later cancellation is item 0, the acceptance item 1.
    assertEquals("Tu viaje fue cancelado: El conductor tuvo una avería", list.getAdapter().getItem(0));
    assertEquals("Carlos Pérez aceptó tu viaje", list.getAdapter().getItem(1));
    activity.onBackPressed();
    // Back closes the notifications list.
    assertTrue(!Device.shown(activity.findViewById(R.id.notifications_container)));
  }

  @Test
  public void anUnreadableRideUpdateIsDropped() {
    Device.signIn();
    activity = Device.start();
    // Sends a ride update whose answer is not JSON, as the location service would broadcast it.
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(
        new Intent(RideLocationService.ACTION_RIDE_UPDATE).putExtra(RideLocationService.EXTRA_ANSWER, "<html>"));
    Device.idle();
    // The unreadable answer is dropped: no request panel appears.
    assertNull(Device.find(activity, R.id.btn_request_travel));
  }

  @Test
  public void settingsShowTheWalletWarningAgain() {
    Device.signIn();
    activity = Device.start();
    // The flag is set by hand so the test can see it cleared.
    activity.getSharedPreferences("RidePrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("wallet_warning_dismissed", true).commit();
    menu(1);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The first settings item removes the flag altogether, not just sets it false.
    dialog.getListView().performItemClick(null, 0, 0);
    assertTrue(!activity.getSharedPreferences("RidePrefs", Context.MODE_PRIVATE)
                        .contains("wallet_warning_dismissed"));
  }

  @Test
  public void firstRunAsksForTheLocationThenUsesIt() {
    Device.signIn();
    Device.locate(23.1136, -82.3666);
    // Denied permission makes the first run ask for the location.
    shadowOf(Device.app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    Device.app().getSharedPreferences("map_resources", Context.MODE_PRIVATE).edit().putBoolean("ready", true).commit();
    // Built directly rather than by Device.start, so the first-run permission prompt is not
    // skipped.
    activity = Robolectric.buildActivity(MwmActivity.class).setup().get();
    Device.idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Accepting the explanation dialog leads to the permission request read below.
    dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    Device.idle();
    // Granted before the result is delivered, so a check inside the handler sees it.
    shadowOf(Device.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // 0 is PERMISSION_GRANTED; the request's own code and permissions are passed back unchanged.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0, 0 });
    Device.idle();
    TextView map = (TextView) ((ViewGroup) activity.findViewById(R.id.map_frame)).getChildAt(0);
    // The map view shows the located position with five decimals and zoom 15.
    assertEquals("23.11360, -82.36660 · zoom 15", map.getText().toString());
    // The first-run location step is recorded in the activity's preferences.
    assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("first_run_location_done", false));
  }

  @Test
  public void appVersionIsShown() {
    Device.signIn();
    activity = Device.start();
    menu(5);
    // The version is shown as a toast.
    assertEquals("Versión 1.0", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
  }
}
