/*
 * Checks the car overlay on the main screen by sending ride-update broadcasts, as the location
 * service does, and reading what the overlay drew. drawn() paints the overlay into a bitmap, and
 * Robolectric's shadow bitmap records each drawn bitmap as text with its resource, corner and
 * size. The setup waits for the server's first answer to draw its cars, so that each test's
 * answers replace them rather than race with them.
 */
package app.quadetix.car;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.quadetix.Device;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.ride.RideLocationService;

/** The drivers' cars over the map, fed by the ride server's location answers. */
@RunWith(RobolectricTestRunner.class)
public class CarOverlayTest {
  /**
   * Driver 1 sits 0.001 degree north of the rider at the same longitude; single quotes keep the
   * literals short and become double quotes in answer().
   */
  private static final String NORTH = "{'driver_id':1,'driver_name':'A','latitude':23.1146,'longitude':-82.3666,"
                                      + "'vehicle_class':'BASICO'}";
  /**
   * Driver 2 sits 0.001 degree south and 0.001 degree east of the rider.
   */
  private static final String SOUTH_EAST = "{'driver_id':2,'driver_name':'B','latitude':23.1126,'longitude':-82.3656,"
                                           + "'vehicle_class':'MOTO'}";
  private MwmActivity activity;

  @Before
  public void startAtTheRidersPlace() {
    Device.signIn();
    Device.locate(23.1136, -82.3666);
    activity = Device.start();
    // The server's answer to the rider's first position brings its own cars.
    Device.waitUntil(() -> !drawn().isEmpty());
  }

  /** A location answer of the ride server reaches the main screen; returns what the overlay draws. */
  private String answer(String json) {
    LocalBroadcastManager.getInstance(activity).sendBroadcast(
        new Intent(RideLocationService.ACTION_RIDE_UPDATE).putExtra(RideLocationService.EXTRA_ANSWER,
                                                                    json.replace('\'', '"')));
    // The broadcast is delivered on the main looper, so idling is needed before drawing.
    Device.idle();
    return drawn();
  }

  /** What the overlay draws. */
  private String drawn() {
    CarOverlayView overlay = activity.findViewById(R.id.car_overlay);
    // Sized to the overlay, so the overlay must already be laid out with a nonzero size.
    Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
    overlay.draw(new Canvas(bitmap));
    // Strips the leading "Bitmap (w x h)" line, so an empty string means nothing was drawn.
    return shadowOf(bitmap).getDescription().replaceFirst("^Bitmap \\(\\d+ x \\d+\\)\\n?", "");
  }

  @Test
  public void nearbyDriversThenTheAssignedDriverAlone() {
    // 320 x 470 screen, the rider at its centre, 4 m a pixel: 111 m north is 28 px up.
    assertEquals("Bitmap for resource:app.quadetix:drawable/icvan at (136,183) with height=48 and width=48\n"
                 + "Bitmap for resource:app.quadetix:drawable/motccc at (161,238) with height=48 and width=48",
                 answer("{'nearby_drivers':[" + NORTH + "," + SOUTH_EAST + "]}"));
    // With an active ride only the assigned driver is drawn, at its driver_location with the
    // assigned icon; the nearby list is left out.
    assertEquals("Bitmap for resource:app.quadetix:drawable/ic_car_assigned at (161,238) with height=48 and width=48",
                 answer("{'active_ride':{'ride_id':2,'status':'accepted','driver_name':'B','vehicle_class':'MOTO',"
                        + "'driver_location':{'latitude':23.1126,'longitude':-82.3656}},"
                        + "'nearby_drivers':[" + NORTH + "," + SOUTH_EAST + "]}"));
  }

  @Test
  public void malformedDriverLeavesTheOnesBeforeItAndClosesTheBatch() {
    // Driver 3 has no position: driver 1 before it is drawn, and driver 2 after it is dropped.
    assertEquals("Bitmap for resource:app.quadetix:drawable/icvan at (136,183) with height=48 and width=48",
                 answer("{'nearby_drivers':[" + NORTH + ",{'driver_id':3,'driver_name':'C'}," + SOUTH_EAST + "]}"));
    // The next answer replaces the whole batch.
    assertEquals("Bitmap for resource:app.quadetix:drawable/motccc at (161,238) with height=48 and width=48",
                 answer("{'nearby_drivers':[" + SOUTH_EAST + "]}"));
    // An assigned driver without a longitude: no car is left from before.
    assertEquals("", answer("{'active_ride':{'ride_id':2,'status':'accepted','driver_name':'B',"
                            + "'driver_location':{'latitude':23.1126}}}"));
  }
}
