package app.quadetix.routing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.api.RoutePoint;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.ride.RideLocationService;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the request, accepted and in-progress layouts inside one container, the searching,
 * timeout and cancel dialogs, and the ride state kept in SharedPreferences.
 */
public class SimpleRideController {
  
  private final Activity mActivity;
  private final ViewGroup mContainer;
  private OnRideEventListener mEventListener;
  
  private View mRequestLayout;
  private View mAcceptedLayout;
  private View mInProgressLayout;
  private View mCurrentLayout;

  private Dialog mSearchingDialog;
  private Dialog mTimeoutDialog;

  private Dialog mCancellationReasonDialog;
  

  private boolean mIsShowingCancellationDialog = false;

  
  private String mCurrentDriverPhone = ""; 
  
  
  private boolean mSummaryDialogShown = false;
  

  private boolean mHasValidDriverFromLastInteraction = false;
  

  private Runnable mTimeCountdownRunnable;
  private Handler mTimeCountdownHandler;

  private Handler mDriverPhotoUpdateHandler;

  /**
   * Five minutes, 300,000 ms.
   */
  private long mTimeRemaining = 5 * 60 * 1000L; 
  private TextView mSearchingMessage;

  private RoutingPriceCalculator mPriceCalculator;
  private double mWalletAmount = 0.0;
  
  private String mCurrentState = "request"; 
  private boolean mHasActiveRide = false;
  
  private SharedPreferences mRidePrefs;
  private boolean mIsRestoringFromPersistence = false;

  private boolean mIsTimeoutPending = false;
  
  private String mSelectedPaymentMethod = "CASH"; 
  private int mSelectedPassengers = 1;

  private String mCurrentRideId = null;
  private boolean mBlockReopenOnce = false;
  private Dialog mCancelConfirmationDialog;
  private Dialog mCancelReasonsDialog;
  private Dialog mRideLoadingSplash;
  
  public interface OnRideEventListener {
    void onCancelRide();
    void onCallDriver();
    void onViewOnMap();
    void onEndTrip();
    void onRequestRide();
    void onRestoreRoute(RoutePoint startPoint, RoutePoint endPoint, List<RoutePoint> waypoints);
  }
  
  @SuppressLint("DefaultLocale")
  private void updateRouteSummary() {
    if (mRequestLayout == null || mPriceCalculator == null) return;
    
    try {
      TextView routeSummary = mRequestLayout.findViewById(R.id.route_summary_text);
      if (routeSummary == null) return;
      
      double totalDistance = mPriceCalculator.getCurrentDistanceKm();
      double totalDuration = mPriceCalculator.getCurrentMinutes();
      
      String distanceText;
      // Below 1 km the distance is shown in whole meters: 0.4567 km gives "457 m", and 0.9996 km
      // gives "1000 m". From 1 km up it has one decimal: 12.34 gives "12.3 Km". Minutes are
      // rounded, so 7.6 gives "8 min".
      if (totalDistance < 1.0) {
        int meters = (int) Math.round(totalDistance * 1000);
        distanceText = meters + " m";
      } else {
        // Uses the default locale, so the decimal separator follows the device setting.
        distanceText = String.format("%.1f Km", totalDistance);
      }
      
      int minutes = (int) Math.round(totalDuration);
      String timeText = minutes + " min";
      
      String summary = distanceText + " - " + timeText;
      
      routeSummary.setText(summary);
      
    } catch (Exception e) {

    }
  }
  
  private void updateTextView(View parent, int viewId, String text) {
    if (parent == null) return;
    TextView textView = parent.findViewById(viewId);
    if (textView != null) {
      textView.setText(text);
    }
  }
  
  private void updateTimeDisplay() {
    if (mSearchingMessage == null) return;
    
    // For example, 125,000 ms gives 2 min 5 s. Under one minute only the seconds string is used.
    long minutes = mTimeRemaining / 60000;
    long seconds = (mTimeRemaining % 60000) / 1000;
    
    String timeText;
    if (minutes > 0) {
      timeText = mActivity.getString(R.string.ride_searching_time_minutes, minutes, seconds);
    } else {
      timeText = mActivity.getString(R.string.ride_searching_time_seconds, seconds);
    }
    mSearchingMessage.setText(timeText);
  }
  
  private void updateWalletButtonState() {
    if (mRequestLayout == null) return;
    
    try {
      RadioGroup paymentGroup = mRequestLayout.findViewById(R.id.payment_method_group);
      if (paymentGroup == null) return;
      
      double totalPrice = getSelectedVehicleTypePrice();
      
      // True only when the wallet option was enabled until now and gets disabled here
      boolean walletDisabled = false;
      
      for (int i = 0; i < paymentGroup.getChildCount(); i++) {
        View child = paymentGroup.getChildAt(i);
        // A null tag fails equalsIgnoreCase, so untagged children are skipped. A non-String tag
        // throws ClassCastException, which the outer catch swallows, ending the whole update. Only
        // the first wallet child is handled.
        if ("WALLET".equalsIgnoreCase((String) child.getTag()) && child instanceof RadioButton) {
          RadioButton walletButton = (RadioButton) child;
          
          if (mWalletAmount < totalPrice) {
            // Captures the enabled state before disabling it, so the fallback below runs only when
            // the wallet goes from enabled to disabled. It does not run on every refresh while the
            // wallet stays unaffordable.
            walletDisabled = walletButton.isEnabled();
            walletButton.setEnabled(false);
            walletButton.setAlpha(0.5f);
          } else {
            walletButton.setEnabled(true);
            walletButton.setAlpha(1.0f);
          }
          break;
        }
      }
      
      // Moves the selection to the first enabled button in child order and takes its tag as the
      // method. If no button is enabled, the selection stays "WALLET".
      if (walletDisabled && "WALLET".equals(mSelectedPaymentMethod)) {
      
        for (int i = 0; i < paymentGroup.getChildCount(); i++) {
          View child = paymentGroup.getChildAt(i);
          if (child instanceof RadioButton && ((RadioButton) child).isEnabled()) {
            paymentGroup.check(child.getId());
            mSelectedPaymentMethod = (String) child.getTag();
            break;
          }
        }
      }
    } catch (Exception e) {

    }
  }

  public static void relayVehicleTypeSetup(SimpleRideController controller, View view, RadioGroup vehicleTypeGroup) {
    controller.onVehicleTypeOptionClicked(view, vehicleTypeGroup);
  }

  public static Handler getDriverPhotoUpdateHandler(SimpleRideController controller) {
    return controller.mDriverPhotoUpdateHandler;
  }

  private boolean validateRideRequestData(JSONObject requestData) {
    String[] requiredFields = {
            "start_latitude", "start_longitude", 
            "end_latitude", "end_longitude", 
            "start_address", "end_address", 
            "payment_method", "route_info"
    };
    
    for (String field : requiredFields) {
      // All eight keys must exist. Coordinates must read as doubles, and so must initial_price
      // when present. A non-numeric distance or duration does not fail validation.
      if (!requestData.has(field)) {
        return false;
      }
      
      try {
        requestData.get(field);

        if (field.contains("latitude") || field.contains("longitude")) {
          requestData.getDouble(field);
        }

        if (field.contains("address")) {
          String addressVal = requestData.getString(field);
          if ("Ubicación actual".equals(addressVal) || "Destino no especificado".equals(addressVal)) {
          }
        }
      
      } catch (JSONException e) {
        return false;
      }
    }

    if (requestData.has("initial_price")) {
      try {
        requestData.getDouble("initial_price");
      } catch (JSONException e) {
        return false;
      }
    }

    if (requestData.has("distance")) {
      try {
        requestData.getDouble("distance");
      } catch (JSONException e) {

      }
    }

    if (requestData.has("duration")) {
      try {
        requestData.getDouble("duration");
      } catch (JSONException e) {

      }
    }
    
    return true;
  }

  public static void relayRideStateRestore(SimpleRideController controller, String restoredState) {
    controller.applyRestoredRideState(restoredState);
  }

  public static OnRideEventListener getEventListener(SimpleRideController controller) {
    return controller.mEventListener;
  }

  public static void relayInProgressLayoutSetup(SimpleRideController controller, View view) {
    controller.onInProgressLayoutButtonClicked(view);
  }

  public static boolean hasValidDriverFromLastInteraction(SimpleRideController controller) {
    return controller.mHasValidDriverFromLastInteraction;
  }

  public static void relayRideSummaryDialog(SimpleRideController controller) {
    controller.onRideSummaryDialogAction();
  }

  public static SharedPreferences getRidePrefs(SimpleRideController controller) {
    return controller.mRidePrefs;
  }

  public static void relayDriverPhotoUpdate(SimpleRideController controller) {
    controller.refreshDriverPhotoFromNearbyDrivers();
  }

  public static void readSelectedPassengers(SimpleRideController controller) {
    int unusedVal = controller.mSelectedPassengers;
  }

  public void clearActiveRideInfo() {
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    for (int i = 0; i < Math.min(5, stack.length); i++) {
      stack[i].toString();
    }

    mIsTimeoutPending = false;

    try {
      if (mActivity != null) {
        // The location service is stopped first, in its own try, so a failure there does not stop
        // the stored ride data from being cleared.
        RideLocationService.stop(mActivity.getApplicationContext());
      }
    } catch (Exception stopEx) {

    }

    clearActiveRidePersistence();
    clearPersistedRideState();
        
    mHasValidDriverFromLastInteraction = false;
    mSummaryDialogShown = false;

    mCurrentRideId = null;

    mHasActiveRide = false;
    // Leaves the state null, unlike hideAllRideLayouts, which resets it to "request".
    // getCurrentState can return null after this.
    mCurrentState = null;

  }

  public void clearActiveRidePersistence() {
    if (mRidePrefs == null) return;
    try {
      SharedPreferences.Editor editor = mRidePrefs.edit();
      
      editor.remove("active_ride_id");
      editor.remove("ride_status");
      editor.remove("ride_message");
      editor.remove("estimated_wait_time");
      editor.remove("ride_request_time");

      editor.remove("route_start_lat");
      editor.remove("route_start_lon");
      editor.remove("route_start_address");
      editor.remove("route_end_lat");
      editor.remove("route_end_lon");
      editor.remove("route_end_address");
      editor.remove("route_info");
      editor.remove("selected_vehicle_type");
      editor.remove("selected_payment_method");
      editor.remove("route_save_time");
      editor.remove("server_cancellation_reason");
      
      // The count is read from the stored prefs, not the editor, so removing "waypoints_count" in
      // the same edit does not affect the loop. Indexes 0 to count-1 are removed.
      int waypointsCount = mRidePrefs.getInt("waypoints_count", 0);
      for (int i = 0; i < waypointsCount; i++) {
        editor.remove("waypoint_" + i + "_lat");
        editor.remove("waypoint_" + i + "_lon");
        editor.remove("waypoint_" + i + "_address");
      }
      editor.remove("waypoints_count");
      
      editor.apply();

      // The ride id is also removed from the separate "app_prefs" file. This is skipped too when
      // mRidePrefs is null, because of the early return.
      SharedPreferences globalPrefs = mActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
      globalPrefs.edit().remove("active_ride_id").apply();
      
    } catch (Exception e) {
      
    }
  }

  public void clearPersistedRideState() {
    try {
      if (mRidePrefs == null) return;

      SharedPreferences.Editor editor = mRidePrefs.edit();
      editor.remove("has_persisted_ride");
      editor.remove("persisted_ride_id");
      editor.remove("persisted_ride_status");
      editor.remove("persisted_ride_message");
      editor.remove("persisted_ride_timestamp");

      editor.remove("persisted_driver_name");
      editor.remove("persisted_driver_picture");
      editor.remove("persisted_vehicle_class");
      editor.remove("persisted_vehicle_plate");
      editor.remove("persisted_driver_phone");
      editor.remove("persisted_driver_rating");
      editor.remove("persisted_estimated_fare");
      editor.remove("persisted_estimated_distance");
      editor.remove("persisted_estimated_duration");
      editor.remove("persisted_driver_lat");
      editor.remove("persisted_driver_lon");
      
      editor.apply();
      
    } catch (Exception e) {

    }
  }

  public void closeAllRideDialogs() {
    try {
      if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
        mSearchingDialog.dismiss();
      }

      if (mTimeoutDialog != null && mTimeoutDialog.isShowing()) {
        mTimeoutDialog.dismiss();
      }

      if (mCancelConfirmationDialog != null && mCancelConfirmationDialog.isShowing()) {
        mCancelConfirmationDialog.dismiss();
      }
      
      if (mCancelReasonsDialog != null && mCancelReasonsDialog.isShowing()) {
        mCancelReasonsDialog.dismiss();
      }

      // A visible cancellation reason dialog is left open
      if (mCancellationReasonDialog != null) {
        // Only a dismissed reason dialog is dropped, and its flag is cleared with it.
        if (!mCancellationReasonDialog.isShowing()) {
          mCancellationReasonDialog = null;
          mIsShowingCancellationDialog = false;
        }
      }

    } catch (Exception e) {

    }
  }

  public void debugLayoutState() {
    if (mRequestLayout != null) {
      int visibility = mRequestLayout.getVisibility();
      ViewParent parent = mRequestLayout.getParent();
    }
    
    if (mCurrentLayout != null) {
      int visibility = mCurrentLayout.getVisibility();
      ViewParent parent = mCurrentLayout.getParent();
    }
  }

  public void destroy() {
    if (mContainer != null) {
      mContainer.removeAllViews();
    }
  }

  public void dismissSearchingDialogSafely() {
    if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
      // Set before dismissing, even when the dismissal cannot be posted because mActivity is null.
      mBlockReopenOnce = true;

      // The dialog is captured so the task closes this instance even if mSearchingDialog is
      // replaced before it runs. isShowing is checked again because a posted task may run after
      // something else has dismissed it.
      final Dialog dialogToClose = mSearchingDialog;
      final boolean runNow = (Looper.myLooper() == Looper.getMainLooper());

      Runnable closeTask = () -> {
        if (dialogToClose != null && dialogToClose.isShowing()) {
          dialogToClose.dismiss();
        }
      };

      // On the main thread the dialog closes at once. From any other thread the close is posted to
      // the UI thread.
      if (runNow) {
        closeTask.run();
      } else if (mActivity != null) {
        mActivity.runOnUiThread(closeTask);
      }
    }
  }

  public void ensureTimeCountdownIsRunning() {
    if (mHasActiveRide && mCurrentState.equals("searching")) {
      if (mTimeCountdownHandler == null || mTimeCountdownRunnable == null) {
        startTimeCountdown();
      }
    }
  }

  public void forceCloseSearchingDialogNow() {
    try {
      if (mSearchingDialog == null) {
        closeAnySearchingDialog();
        return;
      }
      final boolean runNow = (Looper.myLooper() == Looper.getMainLooper());
      final Runnable step = new ControllerActionRunnable(this, 24);
      if (runNow) step.run(); else mActivity.runOnUiThread(step);
    } catch (Throwable t) {

    }
  }

  public JSONObject getActiveRideInfo() {
    if (mRidePrefs == null) return null;
    try {
      String rideId = mRidePrefs.getString("active_ride_id", "");
      // Returns null when no ride id is stored. A missing request time is reported as 0.
      if (rideId.isEmpty()) return null;
      JSONObject data = new JSONObject();
      data.put("ride_id", rideId);
      data.put("status", mRidePrefs.getString("ride_status", ""));
      data.put("message", mRidePrefs.getString("ride_message", ""));
      data.put("estimated_wait_time", mRidePrefs.getString("estimated_wait_time", ""));
      data.put("request_time", mRidePrefs.getLong("ride_request_time", 0));
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  public String getCurrentDriverPhone() {
    return mCurrentDriverPhone;
  }

  public String getCurrentState() {
    return mCurrentState;
  }

  public String getPersistedRideId() {
    try {
      // Goes through hasPersistedRide, so a snapshot older than 24 hours is cleared and null is
      // returned.
      if (mRidePrefs != null && hasPersistedRide()) {
        return mRidePrefs.getString("persisted_ride_id", null);
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  public String getResolvedRideIdentifier() {
    return resolveRideIdFromStorage();
  }

  public String getSelectedPaymentMethod() {
    return mSelectedPaymentMethod;
  }

  public String getSelectedPaymentMethodLocalized() {
    return getLocalizedPaymentMethodName(mSelectedPaymentMethod);
  }

  public void handleServerTimeoutCancellation() {

    dumpStateForTimeout("handleServerTimeoutCancellation - entrada");
    
    // Cleared before the early returns, so the ride is marked inactive even when the activity is
    // gone or the app is going to the background. In those cases no timeout metadata is written
    // and no UI step runs.
    mHasActiveRide = false;

    if (mActivity == null) {
      return;
    }
    if (MwmActivity.sIsGoingToBackground) {
      return;
    }

    // Retry state and the "server" timeout metadata are written before the UI step, so they are in
    // place even when that step is only posted to the main thread.
    ensureTimeoutStateReadyForRetry();

    persistTimeoutMetadata("server");
    
    ControllerActionRunnable timeoutUiRunnable = new ControllerActionRunnable(this, 0);
    
    if (Looper.myLooper() == Looper.getMainLooper()) {
      timeoutUiRunnable.run();
    } else {
      final Activity activity = mActivity;
      if (activity != null) {
        activity.runOnUiThread(timeoutUiRunnable);
      } else {
        timeoutUiRunnable.run();
      }
    }
  }

  public boolean hasActiveRide() {
    return mHasActiveRide;
  }
  
  public boolean hasPersistedRide() {
    try {
      if (mRidePrefs == null) return false;
      
      boolean hasPersisted = mRidePrefs.getBoolean("has_persisted_ride", false);
      if (!hasPersisted) return false;

      long timestamp = mRidePrefs.getLong("persisted_ride_timestamp", 0);
      long now = System.currentTimeMillis();
      // 86,400,000 ms. This fits in an int, so the int multiplication does not overflow before
      // widening.
      long maxAge = 24 * 60 * 60 * 1000; 
      
      // A missing timestamp reads as 0 and counts as expired. A clock set back past the timestamp
      // gives a negative age and counts as fresh. Expired snapshots are cleared here as a side
      // effect.
      if (now - timestamp > maxAge) {
        
        clearPersistedRideState();
        return false;
      }
      
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void hide() {
    
    // Hides only the current layout and the container. The state and the active-ride flag are left
    // as they are.
    if (mCurrentLayout != null) {
      mCurrentLayout.setVisibility(View.GONE);

      if (mCurrentState != null) {
        boolean isRequestLayout = mCurrentState.equals("request");
      }
    }
    mCurrentLayout = null;
    
    if (mContainer != null) {
      mContainer.setVisibility(View.GONE);
    }

  }

  public void hideAllRideLayouts() {
    
    try {
      if (mRequestLayout != null) {
        mRequestLayout.setVisibility(View.GONE);
      }
      if (mAcceptedLayout != null) {
        mAcceptedLayout.setVisibility(View.GONE);
      }
      if (mInProgressLayout != null) {
        mInProgressLayout.setVisibility(View.GONE);
      }
      
      // The container's parent is hidden as well.
      if (mContainer != null) {
        mContainer.setVisibility(View.GONE);
        
        ViewParent parent = mContainer.getParent();
        if (parent instanceof ViewGroup) {
          ((ViewGroup) parent).setVisibility(View.GONE);
        }
      }

      closeAllRideDialogs();

      restoreSearchBanner();
      
      mCurrentLayout = null;
      // Resets to the request state and clears the active flag after the dialogs are closed and
      // the search banner is restored.
      mCurrentState = "request";

      this.mHasActiveRide = false;

    } catch (Exception e) {

    }
  }

  public void hideMapButtonsForPlacePage() {
    try {
      Fragment frag = null;
      if (mActivity instanceof FragmentActivity) {
        frag = ((FragmentActivity) mActivity)
            .getSupportFragmentManager()
            .findFragmentById(R.id.map_fragment_container);
      }

      if (frag instanceof MapButtonsController) {
        MapButtonsController controller = (MapButtonsController) frag;
        controller.showButton(false, MapButtonsController.MapButtons.menu);
        controller.showButton(false, MapButtonsController.MapButtons.bookmarks);
        controller.showButton(true, MapButtonsController.MapButtons.myPosition);
        controller.showButton(true, MapButtonsController.MapButtons.zoom);
      } else {
        View routerContainer = mActivity.findViewById(R.id.map_router_buttons_container);
        if (routerContainer != null) routerContainer.setVisibility(View.GONE);
        View topContainer = mActivity.findViewById(R.id.map_top_buttons_container);
        if (topContainer == null) topContainer = mActivity.findViewById(R.id.nav_menu_frame);
        if (topContainer != null) topContainer.setVisibility(View.GONE);
      }

      View searchContainer = mActivity.findViewById(R.id.search_toolbar_container);
      if (searchContainer != null) {
        searchContainer.setVisibility(View.GONE);
      }
      
    } catch (Exception e) {

    }
  }

  public void hideRideLoadingSplash() {
    try {
      // The reference is kept when the splash is not showing.
      if (mRideLoadingSplash != null && mRideLoadingSplash.isShowing()) {
        mRideLoadingSplash.dismiss();
        mRideLoadingSplash = null;
      }
    } catch (Exception ignore) {}
  }

  public boolean isCancellationDialogVisible() {
    return mCancellationReasonDialog != null && mCancellationReasonDialog.isShowing();
  }

  public boolean isRestoringFromPersistence() {
    return mIsRestoringFromPersistence;
  }

  public boolean isSearchingDialogOpen() {
    final boolean local = (mSearchingDialog != null && mSearchingDialog.isShowing());
    return local;
  }

  public boolean isTimeoutDialogOpen() {
    final boolean open = (mTimeoutDialog != null && mTimeoutDialog.isShowing());
    return open;
  }

  public boolean isVisible() {
    return mCurrentLayout != null && mCurrentLayout.getVisibility() == View.VISIBLE;
  }

  public void performLocalCancellation() {

    try {
      if (mActivity != null) {
        // Stopped in its own try, so the service stops even if the listener below throws. If
        // onCancelRide throws, performCompleteReset is skipped.
        RideLocationService.stop(mActivity.getApplicationContext());
      }
    } catch (Exception e) {

    }

    try {
      if (mEventListener != null) {
        mEventListener.onCancelRide();
      }
      performCompleteReset();
    } catch (Exception e) {

    }
  }

  public void persistCompletedRideSnapshot(JSONObject rideData) {
    try {
      if (mRidePrefs == null) return;
      SharedPreferences.Editor e = mRidePrefs.edit();

      if (rideData != null) {
        e.putString("last_ride_data", rideData.toString());
      }

      // The stored id takes precedence. The payload id is used only when the stored one is not
      // valid.
      String rid = resolveRideIdFromStorage();
      if (!isValidRideIdentifier(rid) && rideData != null) {
        rid = extractRideIdFromObject(rideData);
      }
      if (isValidRideIdentifier(rid)) {
        e.putString("persisted_ride_id", rid);
      }

      // Marks the snapshot completed and restarts the 24-hour window that hasPersistedRide checks.
      // If neither the stored nor the payload id is valid, any earlier persisted_ride_id is kept.
      e.putString("persisted_ride_status", "completed");
      e.putLong("persisted_ride_timestamp", System.currentTimeMillis());
      e.putBoolean("has_persisted_ride", true);
      e.apply();

    } catch (Exception ex) {

    }
  }
}
