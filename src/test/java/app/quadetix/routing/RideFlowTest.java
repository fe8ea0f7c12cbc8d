/*
 * Runs whole rides from the main screen against Device.SERVER, with the test playing the driver by
 * changing the ride on the server (accept, startRide, finish, cancel, passTime). The helpers build
 * on each other: pickDestination opens the request panel, tapRequest presses request and records
 * the new ride id, request also runs the started location service, and acceptedRide adds driver
 * 1's acceptance. The ride field links the app's actions to the server checks read through
 * serverRide and waitForServerStatus. The fixed 411 x 891 dp screen keeps layout checks such as
 * the menu positions stable.
 */
package app.quadetix.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.Device;
import app.quadetix.MwmActivity;
import app.quadetix.R;

/** A ride from the main screen against the ride server stand-in, the driver played by its control path. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RideFlowTest {
  private MwmActivity activity;
  /**
   * Id of the last ride requested; set only by tapRequest.
   */
  private int ride;

  /** A signed-in rider starts the app and picks the place as destination: the request panel opens. */
  private void pickDestination(String place) {
    activity = Device.startAndPick(place);
  }

  /** Requests a BASICO ride to the place; the search for a driver starts. */
  private void requestTo(String place) {
    pickDestination(place);
    request();
  }

  /** Taps the request button; the search for a driver starts, with the location service. */
  private void request() {
    tapRequest();
    Device.runStartedServices();
  }

  /** Taps the request button; the search for a driver starts, the phone not yet running the location service. */
  private void tapRequest() {
    // The id before the tap lets the wait tell the new ride from an earlier one.
    int before = Device.SERVER.lastRideId();
    Device.find(activity, R.id.btn_request_travel).performClick();
    // Both the server record and the searching dialog must exist before the test goes on.
    Device.waitUntil(() -> Device.SERVER.lastRideId() > before && Device.find(activity, R.id.searching_message) != null);
    ride = Device.SERVER.lastRideId();
  }

  /** A ride that driver 1 accepted, seen by the rider. */
  private void acceptedRide() throws Exception {
    requestTo("morro");
    // Driver 1 accepts, and the tick lets the rider's screen see it.
    Device.SERVER.accept(ride, 1);
    Device.tick();
  }

  private JSONObject serverRide() throws Exception {
    return Device.SERVER.ride(ride);
  }

  private void waitForServerStatus(String status) {
    Device.waitUntil(() -> {
      try {
        // optString gives an empty string for a missing status, and a failed lookup counts as not
        // yet.
        return status.equals(serverRide().optString("status"));
      } catch (Exception e) {
        return false;
      }
    });
  }

  private String text(int id) {
    return ((TextView) Device.find(activity, id)).getText().toString();
  }

  @Test
  public void requestSearchesWithCountdownAndDriverInfo() throws Exception {
    pickDestination("morro");
    ((ViewGroup) Device.find(activity, R.id.radio_group_vehicle_type)).getChildAt(2).performClick();
    ((ViewGroup) Device.find(activity, R.id.radio_group_payment)).getChildAt(1).performClick();
    ((android.widget.Spinner) activity.findViewById(R.id.spinner_passengers)).setSelection(2);
    // These two switches end up as has_luggage and has_pets in the request.
    Device.find(activity, R.id.switch_food_delivery).performClick();
    Device.find(activity, R.id.switch_order_without_seeing).performClick();
    Device.idle();
    tapRequest();
    JSONObject request = serverRide().getJSONObject("request");
    assertEquals(3, request.getInt("class_id"));
    // 1024 is the CONFORT price for this route; the half-unit tolerance covers the stored double.
    assertEquals(1024, request.getDouble("initial_price"), 0.5);
    assertEquals("transfer", request.getString("payment_method"));
    assertEquals(3, request.getInt("passengers"));
    assertTrue(request.getBoolean("has_luggage") && request.getBoolean("has_pets"));
    assertEquals("searching", serverRide().getString("status"));
    // The countdown starts below five minutes, so it reads 4 min.
    assertTrue(text(R.id.searching_message).startsWith("Tiempo restante: 4 min"));
    // The dialog's own poll, every 10 s, brings the nearest driver and keeps it.
    Device.tick();
    Device.tick();
    assertEquals("Carlos Pérez", text(R.id.searching_driver_name));
    assertEquals("BASICO", text(R.id.searching_vehicle_class));
  }

  @Test
  public void refusedRequestComesBackToThePanel() {
    pickDestination("morro");
    // Without a token the client refuses the request before it reaches the server.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("auth_token").commit();
    Device.find(activity, R.id.btn_request_travel).performClick();
    Device.idle();
    // The refusal shows as a toast, and the button comes back enabled with its first label.
    assertEquals("Error de red: No auth token available", ShadowToast.getTextOfLatestToast());
    View request = Device.find(activity, R.id.btn_request_travel);
    assertTrue(request.isEnabled());
    assertEquals("Solicitar viaje", ((TextView) request).getText().toString());
  }

  /** The rider picks the next destination in the search box that the main screen shows. */
  private void pickNext(String place) {
    Device.search(activity, place).getChildAt(0).performClick();
    Device.idle();
  }

  @Test
  public void acceptedTripCompletedRatedThenTheNextRideIsRequested() throws Exception {
    acceptedRide();
    // Name with rating, phone and vehicle all come from the server's driver record.
    assertEquals("Carlos Pérez (4.8★)", text(R.id.driver_name));
    assertEquals("Tel: +5352011001", text(R.id.driver_phone));
    assertEquals("Lada 2107 - P123456 - Blanco", text(R.id.vehicle_description));
    assertTrue(Device.find(activity, R.id.btn_cancel_ride) != null);

    Device.SERVER.startRide(ride);
    Device.tick();
    // Once the trip has started, the cancel button is gone.
    assertNull("no cancel during the trip", Device.find(activity, R.id.btn_cancel_ride));

    Device.SERVER.finish(ride);
    Device.tick();
    // 683 is the BASICO price for this route; the default cash payment shows the same amount.
    assertEquals("$683", text(R.id.tv_total_price));
    assertEquals("$683", text(R.id.cashAmount));
    Device.find(activity, R.id.btn_close_summary).performClick();
    // Advances 500 ms so the summary has closed before the rating view is used.
    Device.runFor(500);
    ((RatingBar) Device.find(activity, R.id.rating_stars)).setRating(4);
    Device.find(activity, R.id.btn_close_and_vote).performClick();
    Device.waitUntil(() -> {
      try {
        return serverRide().optInt("rating") == 4;
      } catch (Exception e) {
        return false;
      }
    });
    // After the rating the main screen with its menu button is back.
    Device.waitUntil(() -> Device.find(activity, R.id.menu_button) != null);
    Device.find(activity, R.id.menu_button).performClick();
    Device.runFor(100);
    View menu = Device.find(activity, R.id.nav_menu_frame);
    assertTrue(menu.getHeight() > 0);
    // The map buttons move up by the menu's full height.
    assertEquals(-menu.getHeight(), activity.findViewById(R.id.map_buttons).getTranslationY(), 0.5);
    View menuButton = Device.find(activity, R.id.menu_button);
    int[] button = new int[2];
    int[] menuTop = new int[2];
    menuButton.getLocationOnScreen(button);
    menu.getLocationOnScreen(menuTop);
    assertTrue("menu button on the screen at y " + button[1], button[1] >= 0);
    // The menu button stays on screen and above the opened menu.
    assertTrue("menu button above the menu", button[1] + menuButton.getHeight() <= menuTop[1]);
    menuButton.performClick();
    Device.runFor(100);
    assertNull("the menu closes", Device.find(activity, R.id.nav_menu_frame));
    // A second ride can be requested after the first one ended.
    pickNext("aeropuerto");
    request();
    assertEquals("searching", serverRide().getString("status"));
  }

  @Test
  public void callDriverDialsTheNumber() throws Exception {
    acceptedRide();
    Device.find(activity, R.id.btn_sos).performClick();
    Device.idle();
    ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    Device.idle();
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:+5352011001", dial.getDataString());
  }

  @Test
  public void viewOnMapThenATapOnTheMapBringsThePanelBack() throws Exception {
    acceptedRide();
    // This button hides the panel and shows the map.
    Device.find(activity, R.id.btn_finish).performClick();
    assertNull(Device.find(activity, R.id.accepted_title));
    View map = ((ViewGroup) activity.findViewById(R.id.map_frame)).getChildAt(0);
    // A single ACTION_UP at (10, 10) counts as a tap on the map view.
    map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
    Device.idle();
    assertTrue(Device.shown(Device.find(activity, R.id.accepted_title)));
  }

  @Test
  public void cancelWhileSearching() throws Exception {
    requestTo("morro");
    Device.find(activity, R.id.btn_cancel_search).performClick();
    Device.idle();
    // Tapping btn_keep sends the cancellation with the fixed search reason.
    Device.find(activity, R.id.btn_keep).performClick();
    waitForServerStatus("cancelled");
    assertEquals("Cliente canceló la búsqueda de conductores", serverRide().getString("cancellation_reason"));
    Device.waitUntil(() -> Device.find(activity, R.id.searching_message) == null);
    // A tick after the search stopped must not bring a cancellation screen back.
    Device.tick();
    assertNull("the stopped location service brings nothing back", Device.find(activity, R.id.cancellation_reason_text));
  }

  @Test
  public void timeoutThenRetrySearchesWithAFullCountdown() throws Exception {
    requestTo("morro");
    Device.SERVER.cancel(ride, "Tiempo limite alcanzado. Intente de nuevo.");
    // Five minutes of the device's clock pass without a driver.
    activity.getSharedPreferences("ride_prefs", 0).edit()
            .putLong("ride_request_time", System.currentTimeMillis() - 300000).commit();
    Device.runFor(301000);
    // The retry puts the ride back to searching, and its countdown starts over.
    Device.find(activity, R.id.btn_retry_search).performClick();
    waitForServerStatus("searching");
    Device.waitUntil(() -> Device.find(activity, R.id.searching_message) != null);
    Device.runFor(2000);
    assertTrue(text(R.id.searching_message), text(R.id.searching_message).startsWith("Tiempo restante: 4 min"));
  }

  @Test
  public void timeoutCloseEndsTheSearchAndTheNextRequestIsTaken() throws Exception {
    requestTo("morro");
    // Here the server's clock ages the ride instead of cancelling it.
    Device.SERVER.passTime(300000);
    activity.getSharedPreferences("ride_prefs", 0).edit()
            .putLong("ride_request_time", System.currentTimeMillis() - 300000).commit();
    Device.runFor(301000);
    Device.find(activity, R.id.btn_close_timeout).performClick();
    Device.runFor(500);
    // Closing ends the search: neither the countdown nor the retry button remains.
    assertNull(Device.find(activity, R.id.searching_message));
    assertNull(Device.find(activity, R.id.btn_retry_search));
    pickNext("aeropuerto");
    request();
    assertEquals("searching", serverRide().getString("status"));
  }

  @Test
  public void cancelAcceptedRideWithReason() throws Exception {
    acceptedRide();
    Device.find(activity, R.id.btn_cancel_ride).performClick();
    Device.idle();
    ((ViewGroup) Device.find(activity, R.id.cancel_reasons_group)).getChildAt(4).performClick();
    waitForServerStatus("cancelled");
    assertEquals("El conductor no apareció", serverRide().getString("cancellation_reason"));
  }

  @Test
  public void cancellationByTheServerShowsItsReason() throws Exception {
    acceptedRide();
    Device.SERVER.cancel(ride, "El conductor tuvo una avería");
    Device.tick();
    // The reason written by the server is shown to the rider.
    assertEquals("El conductor tuvo una avería", text(R.id.cancellation_reason_text));
    Device.find(activity, R.id.btn_close_cancellation).performClick();
    Device.runFor(500);
    // Closing the cancellation screen removes the driver panel.
    assertNull(Device.find(activity, R.id.driver_name));
  }

  @Test
  public void turningThePhoneClosesTheOldSearchingDialogAndTheSearchGoesOn() {
    requestTo("morro");
    Dialog searching = ShadowDialog.getLatestDialog();
    // A recreate stands for turning the phone: the old dialog must close, not leak.
    activity.recreate();
    Device.idle();
    assertFalse(searching.isShowing());
    Dialog now = ShadowDialog.getLatestDialog();
    // The new screen goes on with the search.
    TextView countdown = now.findViewById(R.id.searching_message);
    assertTrue(Device.shown(countdown) && countdown.getText().toString().startsWith("Tiempo restante: 4 min"));
  }

  @Test
  public void acceptedRideSurvivesARestart() throws Exception {
    acceptedRide();
    // A fresh start with the ride still accepted must show the accepted panel at once.
    activity = Device.start();
    assertTrue(Device.shown(Device.find(activity, R.id.accepted_title)));
    Device.tick();
    assertEquals("Carlos Pérez (4.8★)", text(R.id.driver_name));
    Device.find(activity, R.id.btn_cancel_ride).performClick();
    Device.idle();
    // Cancelling still works on the restored panel.
    assertFalse(Device.find(activity, R.id.cancel_reasons_group) == null);
  }
}
