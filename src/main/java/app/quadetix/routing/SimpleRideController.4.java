package app.quadetix.routing;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.quadetix.Framework;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.api.ApiClient;
import app.quadetix.api.RoutePoint;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class drives the ride flow between the "request" and "searching" states and the accepted
 * layout. It owns every ride dialog it opens and persists ride ids in SharedPreferences.
 */
public class SimpleRideController
{
  // Reference to main activity
  private final Activity mActivity;
  private final ViewGroup mContainer;
  
  // Ride layout
  private View mAcceptedLayout;
  
  // Dialogos
  private Dialog mSearchingDialog;
  private Dialog mTimeoutDialog;
  private Dialog mCancelReasonsDialog;
  private Dialog mCancellationReasonDialog;
  private Dialog mCancelConfirmationDialog;
  private boolean mIsShowingCancellationDialog = false;
  
  // Searching dialog views
  private ShapeableImageView mSearchingDriverPicture;
  private TextView mSearchingMessage;
  private android.widget.TextView mSearchingDriverName;
  private android.widget.TextView mSearchingVehicleClass;
  private TextView mSearchingDriverStatusMessage;
  
  // Driver data (dynamic extraction)
  private String mCurrentDriverPhone = "";
  private String mCurrentDriverName = "";
  private String mCurrentDriverPicture = "";
  private String mCurrentVehicleClass = "";
  private boolean mHasValidDriverFromLastInteraction = false;
  
  // State
  private String mCurrentState = "request";
  private boolean mHasActiveRide = false;
  
  // Selección de opciones
  private String mSelectedVehicleType = "standard";
  private String mSelectedPaymentMethod = "CASH";
  private boolean mHasLuggage = false;
  private boolean mHasPets = false;
  
  // Shared prefs watchers
  private SharedPreferences mRidePrefs;
  private boolean mIsTimeoutPending = false; // Manages if there is a timeout pending to display
  
  // Current ride ID
  private String mCurrentRideId = null;
  
  // Helpers and current view
  private View mCurrentLayout;
  private boolean mBlockReopenOnce = false; // Bloquea reapertura automatica tras cancelar/timeout

  public static void onCloseAllRideOverlays()
  {
    runCloseAllRideOverlays();
  }

  public static void onPetsChecked(SimpleRideController controller, CompoundButton button, boolean isChecked)
  {
    controller.setHasPets(button, isChecked);
  }

  public static void onViewOnMapClicked(SimpleRideController controller, View view)
  {
    controller.notifyViewOnMap(view);
  }

  public static void closeSearchingDialog(Dialog dialog)
  {
    dismissSearchingDialogRunnable(dialog);
  }

  public static void finishAcceptedStateTransition(SimpleRideController controller)
  {
    controller.runExecuteAcceptedStateTransition();
  }

  public static void onPaymentMethodChecked(SimpleRideController controller, RadioGroup group, int checkedId)
  {
    controller.selectPaymentMethod(group, checkedId);
  }

  public static void onRatingSubmitClicked(SimpleRideController controller, Dialog dialog, View button)
  {
    controller.submitRatingClick(dialog, button);
  }

  // Listener para eventos del sistema de RIDE
  public interface OnRideEventListener
  {
    void onCancelRide();
    void onViewOnMap();
    void onCallDriver();
    void onEndTrip();
    void onRequestRide();
    void onRestoreRoute(RoutePoint start, RoutePoint end, List<RoutePoint> waypoints);
  }

  private OnRideEventListener mEventListener;

  private void notifyViewOnMap(View v)
  {
    if (mEventListener != null)
    {
      mEventListener.onViewOnMap();
    }
  }

  private void setHasLuggage(CompoundButton buttonView, boolean isChecked)
  {
    mHasLuggage = isChecked;
  }

  private void setHasPets(CompoundButton buttonView, boolean isChecked)
  {
    mHasPets = isChecked;
  }

  private void selectPaymentMethod(RadioGroup group, int checkedId)
  {
    View checkedButton = group.findViewById(checkedId);
    if (checkedButton != null)
    {
      // The button tag must be a String. A button without a tag stores null as the payment method.
      mSelectedPaymentMethod = (String) checkedButton.getTag();
    }
  }

  private void requestRideWithAnimationClick(MaterialButton btnRequestRide, View v)
  {
    requestRideWithAnimation(btnRequestRide);
  }

  private static void touchVehicleSelection(RadioGroup group, View parentLayout)
  {
    group.getCheckedRadioButtonId();
    parentLayout.getId();
  }

  private void cancelRideClick(View v)
  {
    if (mEventListener != null)
    {
      mEventListener.onCancelRide();
    }
    else
    {
      // Without a listener, route points and routing are torn down directly. Failures are ignored
      // so the reset below still happens.
      try
      {
        Framework.nativeRemoveRoutePoint(0, 0);
        Framework.nativeRemoveRoutePoint(2, 0);
        Framework.nativeRemoveRoute();
        Framework.nativeCloseRouting();
      }
      catch (Exception e)
      {
        e.getMessage();
      }
    }
    // The reset runs whether or not a listener handled the cancel, and also after the direct route
    // removal fails.
    performCompleteResetWithoutShowing();
  }

  private void selectVehicleType(RadioGroup group, int checkedId)
  {
    View checkedButton = group.findViewById(checkedId);
    if (checkedButton != null)
    {
      String tag = (String) checkedButton.getTag();
      if (tag != null)
      {
        mSelectedVehicleType = tag;
        updateWalletButtonState();
      }
    }
  }

  private void centerSelectedVehicleButton(View scrollView, RadioGroup group)
  {
    centerSelectedButton(scrollView, group);
  }

  private void onVehicleTypeChecked(RadioGroup vehicleGroup, RadioGroup group, int checkedId)
  {
    View checkedButton = group.findViewById(checkedId);
    if (checkedButton != null)
    {
      String tag = (String) checkedButton.getTag();
      if (tag != null)
      {
        // Unlike selectVehicleType, the centering and wallet update still run when the tag is
        // null.
        mSelectedVehicleType = tag;
      }

      checkedButton.post(new CenterButtonRunnable(this, checkedButton, vehicleGroup, 2));

      updateWalletButtonState();
    }
  }

  private void dismissCancelConfirmationClick(View v)
  {
    // This assumes the confirmation dialog is still open. It throws if it was already cleared.
    mCancelConfirmationDialog.dismiss();
    mCancelConfirmationDialog = null;
  }

  private void confirmCancellationClick(MaterialButton btnConfirm, View dialogView)
  {
    animateButtonToCancelling(btnConfirm);
    proceedWithCancellation();
  }

  private void confirmCancellationReasonClick(View dialogView)
  {
    // The guard makes repeated confirms a no-op once the dialog has been handled.
    if (mCancellationReasonDialog != null)
    {
      mCancellationReasonDialog.dismiss();
      mCancellationReasonDialog = null;
      mIsShowingCancellationDialog = false;
      
      hideRideLoadingSplash();
      
      if (mActivity instanceof MwmActivity)
      {
        MwmActivity mwm = (MwmActivity) mActivity;
        mwm.dismissRideLoadingSplash();
        mwm.cancelRideRestoreTimeout();
      }
      
      if (mActivity instanceof MwmActivity)
      {
        ((MwmActivity) mActivity).cleanupRoutingState();
      }
      
      performLocalCancellation();
      showState("request");
    }
  }

  private void showCancellationReasonDialogRunnable()
  {
    try
    {
      if (mCancellationReasonDialog != null)
      {
        mCancellationReasonDialog.show();
        setGlobalCancellationReason(mCancellationReasonDialog);
      }
      else
      {
        // With no dialog to show, the flag is reset so a later attempt is not blocked.
        mIsShowingCancellationDialog = false;
      }
    }
    catch (Exception e)
    {
      e.getMessage();
      // A failed show also resets the flag for the same reason.
      mIsShowingCancellationDialog = false;
    }
  }

  private void submitRatingClick(Dialog dialog, View v)
  {
    RatingBar ratingBar = dialog.findViewById(R.id.rating_stars);
    EditText etFeedback = dialog.findViewById(R.id.et_feedback);

    // A missing rating bar submits 5.0, and missing feedback submits an empty string.
    float rating = (ratingBar != null) ? ratingBar.getRating() : 5.0f;
    String feedback = (etFeedback != null) ? etFeedback.getText().toString().trim() : "";

    submitRatingToServer(rating, feedback, dialog);
  }

  private void dismissRatingDialogClick(Dialog dialog, View v)
  {
    dialog.dismiss();
    performCompleteReset();
  }

  private void showDriverRatingDialogRunnable()
  {
    showDriverRatingDialog();
  }

  private void closeRideSummaryClick(Dialog dialog, View v)
  {
    try
    {
      dialog.dismiss();
      // Dismiss first, then run the follow-up action on the main looper 150 ms later.
      new Handler(Looper.getMainLooper()).postDelayed(new ControllerActionRunnable(this, 22), 150L);
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void showSearchingDialogRunnable()
  {
    try
    {
      showSearchingDialog();
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void cancelSearchingClick(View v)
  {
    showCancelConfirmationDialog();
  }

  private void reshowSearchingDialog()
  {
    try
    {
      showSearchingDialog();
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  /**
   * View references are dropped so later updates cannot touch views of a dismissed dialog.
   */
  private void onSearchingDialogDismissed(DialogInterface dialog)
  {
    stopTimeCountdown();
    mSearchingDialog = null;
    mSearchingDriverPicture = null;
    mSearchingMessage = null;
    mSearchingDriverName = null;
    mSearchingVehicleClass = null;
    mSearchingDriverStatusMessage = null;
    // Only clear the shared reference when it still points at this dialog, so a newer searching
    // dialog registered elsewhere is left in place.
    if (getGlobalSearchingDialog() == dialog) setGlobalSearchingDialog(null);
    mCurrentDriverName = "";
    mCurrentDriverPicture = "";
    mCurrentVehicleClass = "";
    stopDriverPhotoUpdateTimer();
    // Reopen the dialog while still searching, unless a reset asked to skip it once
    if ("searching".equals(mCurrentState))
    {
      if (mBlockReopenOnce)
      {
        // The block is consumed by a single dismissal, and the next dismissal while searching
        // reopens again.
        mBlockReopenOnce = false;
      }
      else
      {
        mActivity.runOnUiThread(new ControllerActionRunnable(this, 20));
      }
    }
  }

  private void hideCurrentLayout()
  {
    mCurrentLayout.setVisibility(View.GONE);
  }

  private void addCurrentLayout()
  {
    mContainer.addView(mCurrentLayout);
  }

  private void hideMapButtonsRunnable()
  {
    hideMapButtonsForPlacePage();
  }

  private void executeAcceptedStateTransitionRunnable(String state)
  {
    executeAcceptedStateTransition(state);
  }

  private void hideCancelButtonRunnable()
  {
    hideCancelButtonInAcceptedLayout();
  }

  private void showAcceptedLayout()
  {
    mAcceptedLayout.setVisibility(View.VISIBLE);
  }

  private void applyStateLayout(String state)
  {
    mCurrentLayout.setVisibility(View.VISIBLE);
    mCurrentState = state;
    // Every state other than "request" counts as an active ride. The state must be non-null,
    // because equals is called on it.
    mHasActiveRide = !state.equals("request");
    mCurrentLayout.getVisibility();
    if (state.equals("request"))
    {
      // Vehicle types are only rebuilt when returning to "request".
      setupVehicleTypes();
    }
  }

  private void retryRideClick(MaterialButton btnRetry, View v)
  {
    retryRideWithAnimation(btnRetry);
  }

  private void timeoutDismissClick(View v)
  {
    if (mTimeoutDialog != null)
    {
      try
      {
        mTimeoutDialog.dismiss();
      }
      catch (Exception e)
      {
        e.getMessage();
      }
      mTimeoutDialog = null;
    }

    // The stored reason and the timeout ride id are cleared before the reset, so they are not
    // shown again later.
    clearStoredCancellationReason();
    clearTimeoutRideId();
    performCompleteReset();
  }

  private void confirmWalletWarningClick(CheckBox cbDontShowAgain, Dialog walletWarningDialog, MaterialButton btnRequestRide, View btnView)
  {
    if (cbDontShowAgain != null && cbDontShowAgain.isChecked())
    {
      // This flag lives in "RidePrefs", a different file from "ride_prefs" used for ride ids.
      SharedPreferences prefs = mActivity.getSharedPreferences("RidePrefs", android.content.Context.MODE_PRIVATE);
      prefs.edit().putBoolean("wallet_warning_dismissed", true).apply();
    }
    walletWarningDialog.dismiss();
    proceedWithRideRequest(btnRequestRide);
  }

  private static void handleWalletWarningButtonClick(Dialog walletWarningDialog, View v)
  {
    walletWarningDialog.dismiss();
  }

  private void submitRatingErrorRunnable(Dialog dialog)
  {
    dialog.dismiss();
    performCompleteReset();
    Toast.makeText(mActivity, "Error enviando evaluaci\u00f3n", Toast.LENGTH_SHORT).show();
  }

  private void testShowSearchingDialogData()
  {
    JSONObject testData = new JSONObject();
    try
    {
      testData.put("driver_name", "Juan P\u00e9rez");
      testData.put("driver_stars", 4.8);
      testData.put("driver_phone", "555-0123");
      testData.put("driver_picture", "");
      updateSearchingDriverInfo(testData);
    }
    catch (Exception e)
    {
    }
  }

  private void testShowSearchingDialogRunnable()
  {
    try
    {
      if (mEventListener != null)
      {
        mEventListener.onRequestRide();
      }
      showSearchingDialog();
      // Handler() binds to the calling thread's looper, so this must run on a looper thread such
      // as the UI thread.
      new Handler().postDelayed(new ControllerActionRunnable(this, 23), 2000L);
    }
    catch (Exception e)
    {
    }
  }

  private void updateDriverDataRunnable(String driverName, String driverStars, String driverPhone, String vehicleDescription, JSONObject rideData)
  {
    updateDriverTitle();
    // This shows the name followed by the stars in parentheses, for example "Ana (4.8★)".
    updateTextView(mAcceptedLayout, R.id.driver_name, driverName + " (" + driverStars + "\u2605)");
    updateTextView(mAcceptedLayout, R.id.driver_phone, "Tel: " + driverPhone);
    
    TextView driverPhoneView = mAcceptedLayout.findViewById(R.id.driver_phone);
    if (driverPhoneView != null)
    {
      driverPhoneView.setVisibility(View.VISIBLE);
    }
    
    updateTextView(mAcceptedLayout, R.id.vehicle_description, vehicleDescription);
    
    TextView vehicleDescView = mAcceptedLayout.findViewById(R.id.vehicle_description);
    if (vehicleDescView != null)
    {
      vehicleDescView.setVisibility(View.VISIBLE);
    }
    loadDriverPicture(rideData, driverName);
  }

  private void updateDriverInfoRunnable()
  {
    try
    {
      updateDriverInfoInDialog();
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void clearSearchingDriverPhoto()
  {
    try
    {
      mCurrentDriverName = "";
      mCurrentDriverPicture = "";
      mCurrentVehicleClass = "";

      if (mSearchingDriverPicture != null)
      {
        mSearchingDriverPicture.setImageResource(R.drawable.img_profile_placeholder);
        mSearchingDriverPicture.setAlpha(0.8f);
      }

      if (mSearchingDriverName != null)
      {
        mSearchingDriverName.setVisibility(View.INVISIBLE);
      }

      if (mSearchingVehicleClass != null)
      {
        mSearchingVehicleClass.setVisibility(View.INVISIBLE);
      }
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void loadDriverPicture(JSONObject rideData, String driverName)
  {
    // An exception anywhere below, such as malformed Base64 in a nearby entry, ends the method
    // silently without trying the active_ride picture.
    try
    {
      Bitmap bitmap = null;
      JSONArray nearbyDrivers = rideData.optJSONArray("nearby_drivers");
      if (nearbyDrivers != null)
        {
          nearbyDrivers.length();
          for (int i = 0; i < nearbyDrivers.length(); i++)
          {
            JSONObject driver = nearbyDrivers.getJSONObject(i);
            String nearbyDriverName = driver.optString("driver_name", "");
            // The match is exact, or either name contains the other with case ignored. Only the
            // first matching entry is used.
            if (driverName.equals(nearbyDriverName) || driverName.toLowerCase().contains(nearbyDriverName.toLowerCase()) || nearbyDriverName.toLowerCase().contains(driverName.toLowerCase()))
            {
              String driverPictureBase64 = driver.optString("driver_picture", "");
              driverPictureBase64.length();
              if (!driverPictureBase64.isEmpty())
              {
                byte[] imageBytes = Base64.decode(driverPictureBase64, android.util.Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                if (bitmap != null)
                {
                  ShapeableImageView driverPhoto = mAcceptedLayout.findViewById(R.id.driver_photo);
                  if (driverPhoto != null)
                  {
                    driverPhoto.setImageBitmap(bitmap);
                    // A photo from the nearby list wins, and the active_ride fallback is then
                    // skipped.
                    return;
                  }
                }
              }
              // A matching entry with an empty or undecodable picture stops the search and falls
              // through to active_ride.
              break;
            }
          }
      }

      JSONObject activeRide = rideData.optJSONObject("active_ride");
      if (activeRide != null)
      {
        String activeRidePictureBase64 = activeRide.optString("driver_picture", "");

        if (!activeRidePictureBase64.isEmpty())
        {
          try
          {
            byte[] imageBytes = Base64.decode(activeRidePictureBase64, android.util.Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            if (bitmap != null)
            {
              ShapeableImageView driverPhoto = mAcceptedLayout.findViewById(R.id.driver_photo);
              if (driverPhoto != null)
              {
                driverPhoto.setImageBitmap(bitmap);
              }
            }
          }
          catch (Exception e)
          {
            e.getMessage();
          }
        }

      }

    }
    catch (Exception e)
    {
    }
  }

  private String normalizePaymentMethod(String method)
  {
    // A null method maps to "cash". Spanish and English aliases match regardless of case, and any
    // other value is just lowercased, so "Card" becomes "card".
    if (method == null)
    {
      return "cash";
    }
    switch (method.toUpperCase())
    {
      case "WALLET":
      case "BILLETERA":
        return "wallet";
      case "EFECTIVO":
      case "CASH":
        return "cash";
      case "TRANSFERENCIA":
      case "TRANSFER":
        return "transfer";
      default:
        return method.toLowerCase();
    }
  }

  /**
   * Any exception partway through leaves the remaining reset steps undone, because the whole body
   * shares one catch.
   */
  private void performCompleteReset()
  {
    try
    {
      stopTimeCountdown();
      stopDriverPhotoUpdateTimer();
      // State is cleared before the dialogs are dismissed, so the dismiss listener never sees
      // "searching" and does not reopen the dialog during this reset.
      mCurrentState = null;
      mHasActiveRide = false;
      // Keep the searching dialog from reopening itself while it is dismissed
      mBlockReopenOnce = true;

      if (mSearchingDialog != null)
      {
        mSearchingDialog.dismiss();
        mSearchingDialog = null;
      }
      if (mTimeoutDialog != null)
      {
        mTimeoutDialog.dismiss();
        mTimeoutDialog = null;
      }
      if (mCancelReasonsDialog != null)
      {
        mCancelReasonsDialog.dismiss();
        mCancelReasonsDialog = null;
      }

      clearActiveRideInfo();
      mCurrentRideId = null;
      mCurrentDriverName = "";
      mCurrentDriverPicture = "";
      mCurrentDriverPhone = "";
      mCurrentVehicleClass = "";
      mHasValidDriverFromLastInteraction = false;

      hideAllRideLayouts();
      resetSearchingDriverInfo();
      if (mEventListener != null)
      {
        mEventListener.onCancelRide();
      }
      restoreSearchBanner();
      showMapButtonsForPlacePage();
      showState("request");
      // Clear the flag here as well, because the listener returns before reaching it when the
      // state is not "searching". Otherwise a stale true would swallow the next real reopen.
      mBlockReopenOnce = false;
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  /**
   * This reset is like performCompleteReset, but it hides the ride UI instead of showing the
   * request state, and it restores all map buttons.
   */
  private void performCompleteResetWithoutShowing()
  {
    try
    {
      stopTimeCountdown();
      stopDriverPhotoUpdateTimer();

      if (mSearchingDialog != null)
      {
        mSearchingDialog.dismiss();
        mSearchingDialog = null;
      }
      if (mTimeoutDialog != null)
      {
        mTimeoutDialog.dismiss();
        mTimeoutDialog = null;
      }
      if (mCancelReasonsDialog != null)
      {
        mCancelReasonsDialog.dismiss();
        mCancelReasonsDialog = null;
      }

      clearActiveRideInfo();
      // Here the state is cleared only after the dialogs are dismissed. Unlike the full reset,
      // this path sets no reopen block, and it ends hidden rather than in "request".
      mCurrentState = null;
      mHasActiveRide = false;
      mCurrentRideId = null;
      mCurrentDriverName = "";
      mCurrentDriverPicture = "";
      mCurrentDriverPhone = "";
      mCurrentVehicleClass = "";
      mHasValidDriverFromLastInteraction = false;

      hide();
      resetSearchingDriverInfo();
      if (mEventListener != null)
      {
        mEventListener.onCancelRide();
      }
      restoreSearchBanner();
      showAllMapButtons();
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void persistRideIdIfValid(String rideId, String source)
  {
    // Invalid ids are ignored entirely. Valid ones are stored trimmed, so " r7 " is saved as "r7".
    if (!isValidRideIdentifier(rideId))
    {
      return;
    }
    String trimmedRideId = rideId.trim();
    try
    {
      // Preferences are loaded lazily, and nothing is stored when no activity is available.
      if (mRidePrefs == null && mActivity != null)
      {
        mRidePrefs = mActivity.getSharedPreferences("ride_prefs", Context.MODE_PRIVATE);
      }
      if (mRidePrefs == null)
      {
        return;
      }

      // Store the ride id in both preference files
      if (!trimmedRideId.equals(mRidePrefs.getString("active_ride_id", null)))
      {
        mRidePrefs.edit().putString("active_ride_id", trimmedRideId).apply();
      }
      // The persisted id is written only while no valid one is stored, so the first valid id is
      // kept. For example, with "r1" stored and "r2" arriving, active_ride_id becomes "r2" and
      // persisted_ride_id stays "r1".
      if (!isValidRideIdentifier(mRidePrefs.getString("persisted_ride_id", null)))
      {
        mRidePrefs.edit().putString("persisted_ride_id", trimmedRideId).apply();
      }

      // The same ids are mirrored into "app_prefs" with the same overwrite and first-wins rules.
      SharedPreferences appPrefs = (mActivity != null) ? mActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) : null;
      if (appPrefs != null)
      {
        if (!trimmedRideId.equals(appPrefs.getString("active_ride_id", null)))
        {
          appPrefs.edit().putString("active_ride_id", trimmedRideId).apply();
        }
        if (!isValidRideIdentifier(appPrefs.getString("persisted_ride_id", null)))
        {
          appPrefs.edit().putString("persisted_ride_id", trimmedRideId).apply();
        }
      }
      // The in-memory id is only updated once the preferences were reachable and written without
      // throwing.
      mCurrentRideId = trimmedRideId;
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void persistTimeoutMetadata(String source)
  {
    try
    {
      if (mRidePrefs == null && mActivity != null)
      {
        mRidePrefs = mActivity.getSharedPreferences("ride_prefs", Context.MODE_PRIVATE);
      }
      if (mRidePrefs == null)
      {
        return;
      }

      String rideId = resolveRideIdForTimeout();
      if (isValidRideIdentifier(rideId))
      {
        mRidePrefs.edit().putString("timeout_last_ride_id", rideId).apply();
        if (mActivity != null)
        {
          mActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("timeout_last_ride_id", rideId).apply();
        }
      }
      // The timeout reason is stored even when no valid ride id could be resolved.
      mRidePrefs.edit().putString("cancellation_reason", "Tiempo limite alcanzado. Intente de nuevo.").apply();
      startRideLocationServiceIfNeeded();
    }
    catch (Exception e)
    {
      e.getMessage();
    }
    // This is reached after a completed or failed write, but not after the early return when no
    // preferences are available.
    mIsTimeoutPending = true;
  }

  private void proceedWithCancellation()
  {
    try
    {
      String rideId = null;
      // The id is read from preferences only. If they were never loaded, the ride counts as
      // unknown and only the local cancellation runs.
      if (mRidePrefs != null)
      {
        rideId = mRidePrefs.getString("active_ride_id", null);
      }

      // Without a known ride there is nothing to cancel on the server
      if (rideId == null || rideId.isEmpty())
      {
        dismissCancelConfirmationDialog();
        performLocalCancellation();
        return;
      }

      JSONObject cancelData = new JSONObject();
      cancelData.put("reason", "Cliente cancel\u00f3 la b\u00fasqueda de conductores");
      new ApiClient(mActivity).cancelRide(rideId, cancelData, new CancelRideCallback(this));
    }
    catch (Exception e)
    {
      e.getMessage();
      dismissCancelConfirmationDialog();
      performLocalCancellation();
    }
  }

}
