package app.quadetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  @Test
  public void searchPicksDestinationAndShowsPrices() {
    Device.signIn();
    Device.locate(23.1136, -82.3666);
    MwmActivity activity = Device.start();
    assertTrue(Device.shown(activity.findViewById(R.id.search_text)));
    assertTrue(Device.shown(activity.findViewById(R.id.menu_button)));

    ((EditText) activity.findViewById(R.id.search_text)).setText("morro");
    Device.runFor(400);
    RecyclerView results = activity.findViewById(R.id.search_results);
    assertEquals(1, results.getAdapter().getItemCount());
    results.measure(0, 0);
    results.layout(0, 0, 1000, 1000);
    results.getChildAt(0).performClick();
    Device.idle();

    RadioGroup vehicles = activity.findViewById(R.id.radio_group_vehicle_type);
    assertTrue(Device.screen(activity), Device.shown(vehicles));
    // 4.19 km in 9 min: each tariff's km and minute prices, above its base fare.
    String[] expected = { "BASICO\n683 CUP", "MOTO\n341 CUP", "CONFORT\n1024 CUP", "MINIVAN\n1366 CUP" };
    assertEquals(expected.length, vehicles.getChildCount());
    for (int i = 0; i < expected.length; i++)
      assertEquals(expected[i], ((RadioButton) vehicles.getChildAt(i)).getText().toString());
    RadioGroup payments = activity.findViewById(R.id.radio_group_payment);
    assertEquals(2, payments.getChildCount());
  }
}
