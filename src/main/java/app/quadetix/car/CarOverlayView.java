package app.quadetix.car;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.quadetix.MapFragment;
import app.quadetix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overlay view for the cars shown on top of the map
 */
public class CarOverlayView extends FrameLayout {
  private static final String TAG = "CarOverlayView";

  private MapFragment mMapFragment;
  private CarLocationManager mCarLocationManager;
  private List<CarMapObject> mCars = new ArrayList<>();
  private Paint mPaint;
  private final Rect mDestRect = new Rect();
  private final List<CarDrawInfo> mCarsToDisplayCache = new ArrayList<>(10);

  private long mLastRenderTime = 0;
  private boolean mIsInitialized = false;
  private int mFrameCount = 0;
  private boolean mHasAssignedDriver = false; // Track if we have an assigned driver
  private final Map<Integer, Bitmap> mCarBitmaps = new HashMap<>();

  /**
   * Data class to store car draw information
   */
  public record CarDrawInfo(float x, float y, double bearing) {
  }

  public CarOverlayView(Context context) {
    super(context);
    init(context);
  }

  public CarOverlayView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public CarOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    // Initialize view with default settings
    setClickable(false);
    setFocusable(false);

    // FrameLayout skips onDraw by default; without this onDraw would never run.
    setWillNotDraw(false); // Tell the system we will draw something

    // Create paint object with bitmap filtering
    mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    mIsInitialized = true;
  }

  private Paint createDebugPaint() {
    Paint debugPaint = new Paint();
    debugPaint.setStyle(Paint.Style.STROKE);
    debugPaint.setColor(0x4FFF0000); // Transparent red
    debugPaint.setStrokeWidth(2);
    return debugPaint;
  }

  /**
   * Initialize the car overlay with the MapFragment and CarLocationManager
   */
  public void initialize(MapFragment mapFragment, CarLocationManager carLocationManager) {
    mMapFragment = mapFragment;
    mCarLocationManager = carLocationManager;
    // Registers this view so the manager can call back into it.
    mCarLocationManager.setOverlayView(this);

    // Ensure the view is visible
    setVisibility(View.VISIBLE);

    // Request initial redraw
    invalidate();
  }

  /**
   * Pass the user location to the car manager
   */
  public void initializeWithUserLocation(double lat, double lon) {
    // Without a manager the location is dropped and no redraw is requested.
    if (mCarLocationManager != null) {
      mCarLocationManager.updateUserLocation(lat, lon);
      invalidate();
    }
  }

  /**
   * Update car data and redraw
   */
  public void updateCars(List<CarMapObject> cars) {
    // The list is copied, so later changes to the caller's list are not seen. A null list throws
    // here.
    mCars.clear();
    mCars.addAll(cars);

    // Request redraw
    invalidate();
  }

  /**
   * Pass the new screen dimensions to the car manager
   */
  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Make sure the car manager knows the new screen dimensions
    if (mCarLocationManager != null) {
      // Sizes reported before initialize() are not forwarded, so the manager only learns
      // dimensions from later size changes.
      mCarLocationManager.setScreenDimensions(w, h);
    }
  }

  /**
   * Resume the overlay
   */
  public void onResume() {
    if (!mIsInitialized) {
      init(getContext());
    }

    if (mCarLocationManager != null) {
      mCarLocationManager.resume();
    }

    setVisibility(View.VISIBLE);
    invalidate();
  }

  /**
   * Pause the overlay
   */
  public void onPause() {
    if (mCarLocationManager != null) {
      mCarLocationManager.pause();
    }
  }

  /**
   * Trigger a redraw of the overlay
   */
  public void updateView() {
    invalidate();
  }

  @SuppressLint("DrawAllocation")
  @Override
  public void onDraw(Canvas canvas) {
    // Requesting a redraw from inside onDraw schedules the next frame, so the view keeps redrawing
    // continuously for as long as it is shown.
    super.onDraw(canvas);

    // Increment frame count for debugging
    mFrameCount++;

    mCarsToDisplayCache.clear();
    for (CarMapObject car : mCars) {
      mCarsToDisplayCache.add(new CarDrawInfo(car.screenX, car.screenY, car.bearing));
    }
    for (int i = 0; i < mCarsToDisplayCache.size(); i++) {
      CarDrawInfo info = mCarsToDisplayCache.get(i);
      Bitmap bitmap = carBitmap(mCars.get(i));
      int halfWidth = bitmap.getWidth() / 2;
      int halfHeight = bitmap.getHeight() / 2;
      mDestRect.set((int) info.x() - halfWidth, (int) info.y() - halfHeight,
                    (int) info.x() + halfWidth, (int) info.y() + halfHeight);
      canvas.save();
      canvas.rotate((float) info.bearing(), info.x(), info.y());
      canvas.drawBitmap(bitmap, null, mDestRect, mPaint);
      canvas.restore();
    }

    // Keep requesting redraws
    invalidate();
  }

  /**
   * The car image: one for the assigned driver, else one per vehicle class
   */
  private Bitmap carBitmap(CarMapObject car) {
    int resId;
    switch (car.isAssigned ? "ASSIGNED" : String.valueOf(car.vehicleClass).toUpperCase(Locale.ROOT)) {
      case "ASSIGNED": resId = R.drawable.ic_car_assigned; break;
      case "BASICO": resId = R.drawable.icvan; break;
      case "MOTO": resId = R.drawable.motccc; break;
      case "CONFORT": resId = R.drawable.fas; break;
      case "MINIVAN": resId = R.drawable.icic; break;
      default: resId = R.drawable.ic111;
    }
    Bitmap bitmap = mCarBitmaps.get(resId);
    if (bitmap == null) {
      bitmap = BitmapFactory.decodeResource(getResources(), resId);
      mCarBitmaps.put(resId, bitmap);
    }
    return bitmap;
  }

  /**
   * Updates drivers from API response data
   * 
   * @param driversArray JSONArray containing driver data
   */
  public void updateFromApiResponse(JSONArray driversArray) {
    try {
      if (mCarLocationManager != null) {
        // Begin batch update
        mCarLocationManager.beginBatch();

        // A null array still opens and closes a batch, with no drivers added.
        if (driversArray != null) {
          for (int i = 0; i < driversArray.length(); i++) {
            JSONObject driver = driversArray.getJSONObject(i);
            
            // latitude, longitude, driver_id and driver_name are required: a missing one throws
            // and skips the remaining entries.
            double latitude = driver.getDouble("latitude");
            double longitude = driver.getDouble("longitude");
            // driver_id must be numeric and is turned into the string key passed to addDriver.
            String driverId = String.valueOf(driver.getInt("driver_id"));
            String driverName = driver.getString("driver_name");
            // Optional fields default to "not assigned" and the "CONFORT" class.
            boolean isAssigned = driver.optBoolean("is_assigned_driver", false);
            String vehicleClass = driver.optString("vehicle_class", "CONFORT");
            
            // Add this driver
            mCarLocationManager.addDriver(
                driverId, 
                latitude, 
                longitude, 
                isAssigned, 
                vehicleClass
            );
          }
        }
        
        // End batch and update UI
        mCarLocationManager.endBatch();
        
        // Ensure driver is visible
        setVisibility(View.VISIBLE);
        invalidate();
      }
    } catch (JSONException e) {
      // Make sure we end the batch even on error
      if (mCarLocationManager != null) {
        // A malformed entry stops the loop, but drivers added before it stay in the batch, and the
        // batch is still closed here.
        mCarLocationManager.endBatch();
      }
    }
  }

  /**
   * Shows a single driver from the API response
   * @param mostRecentRide The most recent ride data
   * @param drivers Array of driver data from API
   */
  public void showSingleDriver(JSONObject mostRecentRide, JSONArray drivers) {
    try {
      if (mCarLocationManager == null || mostRecentRide == null) {
        return;
      }
      
      // Start a new batch
      mCarLocationManager.beginBatch();
      
      // Get driver location from the ride
      JSONObject location = mostRecentRide.getJSONObject("driver_location");
      double lat = location.getDouble("latitude");
      double lon = location.getDouble("longitude");
      
      // Create a unique ID based on ride_id
      String driverId = String.valueOf(mostRecentRide.getInt("ride_id"));
      String driverName = mostRecentRide.getString("driver_name");
      
      // Get vehicle class if available
      String vehicleClass = "CONFORT"; // default
      // Vehicle class precedence: the ride's own non-null value, then the first driver flagged as
      // assigned, then "CONFORT".
      if (mostRecentRide.has("vehicle_class") && !mostRecentRide.isNull("vehicle_class")) {
        vehicleClass = mostRecentRide.getString("vehicle_class");
      } else if (drivers != null) {
        // Try to find vehicle class from original driver data
        for (int i = 0; i < drivers.length(); i++) {
          JSONObject driver = drivers.getJSONObject(i);
          if (driver.optBoolean("is_assigned_driver", false)) {
            vehicleClass = driver.optString("vehicle_class", "CONFORT");
            break;
          }
        }
      }
      
      // Add the driver
      mCarLocationManager.addDriver(
          driverId,
          lat,
          lon,
          true, // Always set as assigned since it's the selected driver/ride
          vehicleClass
      );
      
      // End the batch
      mCarLocationManager.endBatch();
      
      // Ensure the view is visible
      setVisibility(View.VISIBLE);
      
      // Force a redraw
      invalidate();
      
    } catch (JSONException e) {
      // Malformed ride data: the driver is not shown, and the batch is still closed
      mCarLocationManager.endBatch();
    } catch (Exception e) {
      // Any other failure: the driver is not shown, and the batch is still closed
      mCarLocationManager.endBatch();
    }
  }

  /**
   * Clear all car data
   */
  public void clear() {
    // The redraw is requested even when there is no manager.
    if (mCarLocationManager != null) {
      mCarLocationManager.clear();
    }
    invalidate();
  }


  /**
   * Clear the driver markers and reset the assigned driver flag
   */
  public void clearAssignedDriver() {
    if (mMapFragment != null) {
      // Posting runs the clearing on the UI thread, so this can be called from any thread. Nothing
      // happens before initialize() has set the map fragment.
      post(() -> {
        // Clear all drivers directly
        if (mCarLocationManager != null) {
          mCarLocationManager.clearDrivers();
        }
        
        // Reset the flag
        mHasAssignedDriver = false;
        
        // Refresh the view
        invalidate();
      });
    }
  }
}
