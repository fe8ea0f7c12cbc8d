package app.quadetix.routing;

import compat.PermissionHelper;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.quadetix.Framework;
import app.quadetix.R;
import app.quadetix.api.ApiClient;
import app.quadetix.api.RoutePoint;
import app.quadetix.bookmarks.data.MapObject;
import app.quadetix.location.LocationHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import java.lang.ref.WeakReference;
import java.util.List;
import org.json.JSONObject;

public class SimpleRideController {
  private static final String TAG = "SimpleRideController";
  /**
   * Both intervals are in milliseconds: 1 s per countdown tick, 10 s between driver photo updates.
   */
  private static final long TIME_COUNTDOWN_INTERVAL = 1000;
  private static final long DRIVER_PHOTO_UPDATE_INTERVAL = 10000;
  private static final String TIMEOUT_LOG_TAG = "RIDE_TIMEOUT";
  /**
   * Weak references let a static field point to a dialog without holding it, and its activity, in
   * memory.
   */
  private static WeakReference<Dialog> sGlobalSearchingDialogRef;
  private static WeakReference<Dialog> sGlobalTimeoutDialogRef;
  private static WeakReference<Dialog> sGlobalCancellationReasonDialogRef;
  private static WeakReference<Dialog> sGlobalCancelReasonsDialogRef;
  private static WeakReference<Dialog> sGlobalRideSplashRef;
  private final Activity mActivity;
  private final ViewGroup mContainer;
  private boolean mIsShowingCancellationDialog = false;
  private String mCurrentState = STATE_REQUEST;
  private Dialog mSearchingDialog;
  private boolean mBlockReopenOnce = false;
  private Dialog mTimeoutDialog;
  private Dialog mCancelReasonsDialog;
  private Dialog mCancellationReasonDialog;
  private Dialog mCancelConfirmationDialog;
  private Dialog mRideLoadingSplash;
  private OnRideEventListener mEventListener;
  private RoutingPriceCalculator mPriceCalculator;
  private double mCurrentRideCost = 0.0;
  private String mSelectedPaymentMethod = "CASH";
  private boolean mHasWalletBalance = false;
  private double mWalletAmount = 0.0;
  /**
   * Driver fields start empty rather than null, so checks like isEmpty() in callDriver need no
   * null guard.
   */
  private String mCurrentDriverPhone = "";
  private String mCurrentDriverName = "";
  private String mCurrentDriverPicture = "";
  private String mCurrentVehicleClass = "";
  private String mCurrentRideId = null;
  private boolean mSummaryDialogShown = false;
  private boolean mHasValidDriverFromLastInteraction = false;
  /**
   * Five minutes in milliseconds: 300000.
   */
  private long mTimeRemaining = 5 * 60 * 1000;
  private boolean mHasActiveRide = false;
  private boolean mIsRestoringFromPersistence = false;
  private boolean mIsTimeoutPending = false;
  private String mSelectedVehicleType = "standard";
  private int mSelectedPassengers = 1;
  private boolean mHasLuggage = false;
  private boolean mHasPets = false;
  private SharedPreferences mRidePrefs;
  private Handler mTimeCountdownHandler;
  private Runnable mTimeCountdownRunnable;
  private Handler mDriverPhotoUpdateHandler;
  private Runnable mDriverPhotoUpdateRunnable;
  private View mRequestLayout;
  private View mAcceptedLayout;
  private Drawable mRequestOriginalBackground;
  private View mInProgressLayout;
  private TextView mSearchingMessage;
  private TextView mSearchingDriverStatusMessage;
  private TextView mSearchingDriverName;
  private TextView mSearchingVehicleClass;
  private ShapeableImageView mSearchingDriverPicture;
  private View mCurrentLayout;

  public SimpleRideController(Activity activity, ViewGroup container) {
    this.mActivity = activity;
    this.mContainer = container;

    initializeLayouts();
  }

  /**
   * Id 999999 finds an overlay added earlier, so repeated calls show that view and never stack a
   * second one.
   */
  private void addDisableOverlay() {
    try {
      View existingOverlay = mRequestLayout.findViewById(999999);
      if (existingOverlay != null) {
        existingOverlay.setVisibility(View.VISIBLE);
        return;
      }

      View overlay = new View(mActivity);
      overlay.setId(999999);
      // ARGB with alpha 0x80: black at about half opacity.
      overlay.setBackgroundColor(0x80000000);
      // Clickable and focusable so the overlay takes touches and the controls under it cannot be
      // used.
      overlay.setClickable(true);
      overlay.setFocusable(true);

      // The size is read now; if the layout has not been measured yet, both are 0 and the overlay
      // covers nothing.
      int width = mRequestLayout.getWidth();
      int height = mRequestLayout.getHeight();

      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
      overlay.setLayoutParams(params);

      if (mRequestLayout instanceof ViewGroup) {
        ((ViewGroup) mRequestLayout).addView(overlay);
      }
    } catch (Exception e) {
      e.getMessage();
    }
  }

  private void animateButtonToCancelling(MaterialButton cancelButton) {
    try {
      cancelButton.setEnabled(false);
      cancelButton.setText(R.string.taxi_updating_status);
      cancelButton
          .animate()
          .scaleX(0.95f)
          .scaleY(0.95f)
          .setDuration(100)
          .withEndAction(
              () -> {
                cancelButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
              })
          .start();

    } catch (Exception e) {
      e.getMessage();
    }
  }

  private void animateStar(ImageView star, long delay, long duration) {
    if (star == null) return;

    ObjectAnimator translateY = ObjectAnimator.ofFloat(star, "translationY", 0f, -30f, 0f);
    translateY.setDuration(duration);
    translateY.setStartDelay(delay);
    translateY.setRepeatCount(ObjectAnimator.INFINITE);
    translateY.setRepeatMode(ObjectAnimator.REVERSE);

    ObjectAnimator alpha =
        ObjectAnimator.ofFloat(star, "alpha", star.getAlpha(), 0.9f, star.getAlpha());
    // Alpha runs at half the duration so it pulses twice per vertical bounce.
    alpha.setDuration(duration / 2);
    alpha.setStartDelay(delay);
    alpha.setRepeatCount(ObjectAnimator.INFINITE);
    alpha.setRepeatMode(ObjectAnimator.REVERSE);

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(translateY, alpha);
    animatorSet.start();

    // The running AnimatorSet is kept in the view tag so it can be found and cancelled later; its
    // animators repeat forever.
    star.setTag(animatorSet);
  }

  private String buildCompleteAddressFromMapObject(MapObject mapObject, double lat, double lon) {
    if (mapObject == null) {
      return null;
    }

    StringBuilder addressBuilder = new StringBuilder();

    // For the user's own position the result is only the reverse-geocoded street, never the title
    // or subtitle. If that lookup fails, the last known location is tried; the label is the last
    // resort.
    if (mapObject.isMyPosition()) {
      String title = mapObject.getTitle();
      String subtitle = mapObject.getSubtitle();
      String objectAddress = mapObject.getAddress();

      String nativeAddress = null;
      try {
        nativeAddress = Framework.nativeGetAddress(lat, lon);
        if (nativeAddress != null && !nativeAddress.trim().isEmpty()) {
          String cleanedAddress = nativeAddress.trim();

          // Strip the route arrow and the "my location" label from the native address
          if (cleanedAddress.contains("→") || cleanedAddress.contains("Mi ubicación")) {
            if (cleanedAddress.contains("→")) {
              // Keeps the text after the last arrow, so "A → B" becomes "B"; a leftover leading
              // "-" or arrow is cut as well.
              String[] parts = cleanedAddress.split("→");
              if (parts.length > 1) {
                cleanedAddress = parts[parts.length - 1].trim();
              }
            }

            cleanedAddress = cleanedAddress.replace("Mi ubicación", "").trim();
            if (cleanedAddress.startsWith("-") || cleanedAddress.startsWith("→")) {
              cleanedAddress = cleanedAddress.substring(1).trim();
            }
          }

          if (!cleanedAddress.isEmpty()) {
            return cleanedAddress;
          }
        }
      } catch (Exception e) {
        e.getMessage();
      }

      // The second lookup runs only when the first returned null or blank, not when cleaning
      // emptied a non-blank result.
      if ((nativeAddress == null || nativeAddress.trim().isEmpty()) && mActivity != null) {
        try {
          LocationHelper locationHelper = LocationHelper.from(mActivity);
          MapObject myPosition = locationHelper.getMyPosition();
          if (myPosition != null) {
            try {
              nativeAddress = Framework.nativeGetAddress(myPosition.getLat(), myPosition.getLon());
              if (nativeAddress != null && !nativeAddress.trim().isEmpty()) {
                nativeAddress = nativeAddress.trim();

                if (nativeAddress.contains("→") || nativeAddress.contains("Mi ubicación")) {
                  if (nativeAddress.contains("→")) {
                    String[] parts = nativeAddress.split("→");
                    if (parts.length > 1) {
                      nativeAddress = parts[parts.length - 1].trim();
                    }
                  }

                  nativeAddress = nativeAddress.replace("Mi ubicación", "").trim();
                  if (nativeAddress.startsWith("-") || nativeAddress.startsWith("→")) {
                    nativeAddress = nativeAddress.substring(1).trim();
                  }
                }

                if (!nativeAddress.isEmpty()) {
                  return nativeAddress;
                }
              }
            } catch (Exception e) {
              e.getMessage();
            }
          }
        } catch (Exception e) {
          e.getMessage();
        }
      }

      return "Mi ubicación";
    }

    String nativeAddress = null;
    try {
      nativeAddress = Framework.nativeGetAddress(lat, lon);
      if (nativeAddress == null || nativeAddress.trim().isEmpty()) {
        nativeAddress = mapObject.getAddress();
      }
    } catch (Exception e) {
      e.getMessage();
      nativeAddress = mapObject.getAddress();
    }

    String title = mapObject.getTitle();
    if (title != null && !title.trim().isEmpty()) {
      addressBuilder.append(title);
    }

    String secondaryTitle = mapObject.getSecondaryTitle();
    if (secondaryTitle != null && !secondaryTitle.trim().isEmpty()) {
      if (addressBuilder.length() > 0) {
        addressBuilder.append(", ");
      }
      addressBuilder.append(secondaryTitle);
    }

    String subtitle = mapObject.getSubtitle();
    if (subtitle != null && !subtitle.trim().isEmpty()) {
      // Subtitles with a digit, "▲" or "km/h" are skipped so distances and speeds do not enter the
      // address.
      if (!subtitle.contains("▲")
          && !subtitle.contains("km/h")
          && !subtitle.matches(".*\\d+.*")) {
        if (addressBuilder.length() > 0) {
          addressBuilder.append(", ");
        }
        addressBuilder.append(subtitle);
      }
    }

    if (nativeAddress != null && !nativeAddress.trim().isEmpty()) {
      // The native address is appended after " - " unless it equals the title, which avoids "Cafe
      // - Cafe".
      boolean shouldAddNativeAddress =
          title == null || title.trim().isEmpty() || !nativeAddress.equals(title);
      if (shouldAddNativeAddress) {
        if (addressBuilder.length() > 0) {
          addressBuilder.append(" - ");
        }
        addressBuilder.append(nativeAddress);
      }
    }

    // If nothing was appended, fall back to title, then native address, then a fixed label, so the
    // result is never empty.
    if (addressBuilder.length() == 0) {
      if (title != null && !title.trim().isEmpty()) {
        addressBuilder.append(title);
      } else if (nativeAddress != null && !nativeAddress.trim().isEmpty()) {
        addressBuilder.append(nativeAddress);
      } else {
        addressBuilder.append("Ubicación actual");
      }
    }

    return addressBuilder.toString();
  }

  private double calculateInitialPrice() {
    if (mPriceCalculator == null) {
      return 0.0;
    }

    try {
      double distanceKm = mPriceCalculator.getCurrentDistanceKm();
      double durationMinutes = mPriceCalculator.getCurrentMinutes();

      double specialPrice =
          mPriceCalculator.calculatePriceWithSpecialZones(
              mSelectedVehicleType, distanceKm, durationMinutes);

      // A special-zone price above zero overrides the tariff formula.
      if (specialPrice > 0) {
        return specialPrice;
      }

      TaxiRoutingInfo.Tariff tariff = mPriceCalculator.getTariffByName(mSelectedVehicleType);
      if (tariff != null) {
        double basePrice = tariff.baseTariff;
        double pricePerKm = tariff.kmTariff;
        double pricePerMinute = tariff.timeTariff;

        double totalPrice = (distanceKm * pricePerKm) + (durationMinutes * pricePerMinute);

        // The base tariff is a floor and also a flat fare for trips of 3 km or less. With kmTariff
        // 200, timeTariff 50 and base 1200, 5 km in 10 min gives 1000 + 500 = 1500; 3 km returns
        // 1200 whatever the time.
        if (distanceKm <= 3.0 || totalPrice < basePrice) {
          return basePrice;
        }

        return totalPrice;
      } else {
        // 1000.0 is returned when the vehicle type has no tariff or pricing throws; 0.0 only when
        // no calculator is set.
        return 1000.0;
      }

    } catch (Exception e) {
      e.getMessage();
      return 1000.0;
    }
  }

  /**
   * Same formula as calculateInitialPrice but without special zones, and any failure gives 0.0.
   */
  private double calculatePriceForTariff(TaxiRoutingInfo.Tariff tariff) {
    if (mPriceCalculator == null || tariff == null) {
      return 0.0;
    }

    try {
      double distanceKm = mPriceCalculator.getCurrentDistanceKm();
      double durationMinutes = mPriceCalculator.getCurrentMinutes();

      double basePrice = tariff.baseTariff;
      double pricePerKm = tariff.kmTariff;
      double pricePerMinute = tariff.timeTariff;

      double totalPrice = (distanceKm * pricePerKm) + (durationMinutes * pricePerMinute);

      if (distanceKm <= 3.0 || totalPrice < basePrice) {
        return basePrice;
      }

      return totalPrice;

    } catch (Exception e) {
      e.getMessage();
      return 0.0;
    }
  }

  /**
   * An id starting with "searching_" marks a ride not yet on the server, so cancelling only
   * returns the UI to the request state and no request is sent.
   */
  private void callCancelRideAPI(String cancellationReason) {
    try {
      String rideId = mRidePrefs.getString("active_ride_id", null);

      if (rideId != null) {
        if (rideId.startsWith("searching_")) {
          mActivity.runOnUiThread(
              () -> {
                showState(STATE_REQUEST);
              });
          return;
        }
      } else {
        Toast.makeText(mActivity, "No hay viaje activo para cancelar", Toast.LENGTH_SHORT)
            .show();
        return;
      }

      JSONObject requestBody = new JSONObject();
      requestBody.put("reason", cancellationReason);

      requestBody.toString();

      ApiClient api = new ApiClient(mActivity);

      api.cancelRide(rideId, requestBody, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
              // Callbacks may arrive off the main thread, so toasts and state changes are posted
              // to the UI thread.
              mActivity.runOnUiThread(() -> {
                try {
                  JSONObject data = response.getJSONObject("data");
                  String rideIdCancelled = data.optString("rideId", "");
                  String message = data.optString(
                      "message", "Tu viaje ha sido cancelado exitosamente");

                  Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();

                  // Reset only when the server confirms the same ride id that is stored locally;
                  // otherwise only the message is shown and local state stays.
                  String activeRideId = mRidePrefs.getString("active_ride_id", "");
                  if (activeRideId.equals(rideIdCancelled)) {
                    performCompleteReset();
                    if (mEventListener != null) {
                      mEventListener.onCancelRide();
                    }
                  }

                } catch (Exception e) {
                  Toast.makeText(
                          mActivity, R.string.taxi_ride_cancelled_updated, Toast.LENGTH_LONG)
                      .show();
                  performCompleteReset();
                }
              });
            }

            @Override
            public void onError(String error, int statusCode) {
              mActivity.runOnUiThread(() -> {
                String errorMessage = "No se pudo cancelar el viaje";

                // The checks run in this order and the first match wins, so an error text holding
                // both "400" and "timeout" reads as not cancellable.
                if (error.contains("404") || error.contains("not found")) {
                  errorMessage = "Viaje no encontrado";
                } else if (error.contains("403")
                    || error.contains("unauthorized")) {
                  errorMessage = "No tienes permiso para cancelar este viaje";
                } else if (error.contains("400")
                    || error.contains("cannot be cancelled")) {
                  errorMessage = "Este viaje no puede ser cancelado";
                } else if (error.contains("network")
                    || error.contains("timeout")) {
                  errorMessage = "Error de conexión";
                } else if (error.contains("No ride ID after retry")) {
                  errorMessage = "No se encontró el ID del viaje";
                } else if (error.contains("Actualizando estado del viaje")) {
                  errorMessage = "Actualizando estado del viaje...";
                }

                Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
              });
            }
          });

    } catch (Exception e) {
      e.getMessage();
      Toast.makeText(mActivity, "Error al cancelar el viaje", Toast.LENGTH_SHORT).show();
    }
  }

  private void callDriver() {
    // "N/A" is treated like an empty number.
    if (mCurrentDriverPhone.isEmpty() || mCurrentDriverPhone.equals("N/A")) {
      Toast.makeText(mActivity, "Número de conductor no disponible", Toast.LENGTH_SHORT)
          .show();
      return;
    }

    try {
      PackageManager packageManager = mActivity.getPackageManager();
      if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
        Toast.makeText(mActivity, "Este dispositivo no puede realizar llamadas", Toast.LENGTH_SHORT)
            .show();
        return;
      }

      Intent dialIntent = new Intent(Intent.ACTION_DIAL);
      dialIntent.setData(Uri.parse("tel:" + mCurrentDriverPhone));

      // The dial intent is resolved first so a device with no dialer gets a message rather than an
      // exception.
      if (dialIntent.resolveActivity(packageManager) == null) {
        Toast.makeText(mActivity, "No hay aplicación de llamadas disponible", Toast.LENGTH_SHORT)
            .show();
        return;
      }

      // ACTION_CALL is used only with CALL_PHONE granted; otherwise the dialer opens prefilled and
      // the user places the call.
      if (PermissionHelper.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE)
          == PackageManager.PERMISSION_GRANTED) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + mCurrentDriverPhone));
        mActivity.startActivity(callIntent);
      } else {
        mActivity.startActivity(dialIntent);
      }

    } catch (Exception e) {
      e.getMessage();
      Toast.makeText(
              mActivity,
              "Error al realizar la llamada: " + e.getMessage(),
              Toast.LENGTH_SHORT)
          .show();
    }
  }

  private void cancelRideWithReason(String reason) {
    // The reasons dialog is closed before the request so it cannot be used again while the cancel
    // is pending.
    if (mCancelReasonsDialog != null) {
      mCancelReasonsDialog.dismiss();
      mCancelReasonsDialog = null;
    }

    Toast.makeText(mActivity, R.string.taxi_updating_status, Toast.LENGTH_SHORT).show();
    callCancelRideAPI(reason);
  }

  private void centerSelectedButton(View selectedChip, RadioGroup radioGroup) {
    try {
      ViewParent parent = radioGroup.getParent();
      // The RadioGroup may be nested, so ancestors are walked until a HorizontalScrollView is
      // found; none means no scrolling.
      while (parent != null && !(parent instanceof HorizontalScrollView)) {
        parent = parent.getParent();
      }

      if (parent == null) {
        return;
      }

      HorizontalScrollView scrollView = (HorizontalScrollView) parent;

      int chipIndex = radioGroup.indexOfChild(selectedChip);
      if (chipIndex == -1) {
        return;
      }

      int chipLeft = 0;
      // Left edge is the sum of the earlier children's widths plus 4 px each. With widths 100 and
      // 100, chipLeft is 208; with a 300 px scroll view and an 80 px chip, the target is 208 - 110
      // = 98.
      for (int i = 0; i < chipIndex; i++) {
        View child = radioGroup.getChildAt(i);
        if (child != null) {
          chipLeft += child.getWidth() + 4;
        }
      }

      int scrollViewWidth = scrollView.getWidth();
      int chipWidth = selectedChip.getWidth();
      int centeredScrollX = chipLeft - (scrollViewWidth - chipWidth) / 2;

      scrollView.smoothScrollTo(centeredScrollX, 0);

    } catch (Exception e) {
      e.getMessage();
    }
  }

  private void cleanupAfterTimeout() {
    try {
      stopTimeCountdown();
      stopDriverPhotoUpdateTimer();

      // Driver data is cleared so a later screen cannot show the driver from the timed-out search.
      mCurrentDriverName = "";
      mCurrentDriverPicture = "";
      mCurrentVehicleClass = "";
      mHasValidDriverFromLastInteraction = false;

      if (mSearchingDialog != null) {
        // Flag set only when a searching dialog was actually open, and before it is dismissed.
        mBlockReopenOnce = true;
        mSearchingDialog.dismiss();
        mSearchingDialog = null;
      }

      if (mTimeoutDialog != null) {
        mTimeoutDialog.dismiss();
        mTimeoutDialog = null;
      }

    } catch (Exception e) {
      e.getMessage();
    }
  }

  private void clearStoredCancellationReason() {
    try {
      if (mRidePrefs != null) {
        mRidePrefs
            .edit()
            .remove("cancellation_reason")
            .remove("server_cancellation_reason")
            .apply();
      } else if (mActivity != null) {
        SharedPreferences prefs = mActivity.getSharedPreferences("ride_prefs", Context.MODE_PRIVATE);
        prefs
            .edit()
            .remove("cancellation_reason")
            .remove("server_cancellation_reason")
            .apply();
      }
    } catch (Exception e) {
      e.getMessage();
    }
  }

  public static final String STATE_REQUEST = "request";
  public static final String STATE_SEARCHING = "searching";
  public static final String STATE_ACCEPTED = "accepted";
  public static final String STATE_IN_PROGRESS = "in_progress";
  public static final String STATE_COMPLETED = "completed";
  public static final String STATE_CANCELLED = "cancelled";

  public interface OnRideEventListener {
    void onRequestRide();

    void onRestoreRoute(RoutePoint origin, RoutePoint destination, List<RoutePoint> stops);

    void onCancelRide();

    void onCallDriver();

    void onViewOnMap();

    void onEndTrip();
  }
}
