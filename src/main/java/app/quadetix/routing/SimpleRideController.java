/*
 * Runs the rider's side of a ride inside one activity: it inflates request, accepted and
 * in-progress panels into a container, shows the one matching mCurrentState through showState, and
 * uses full-screen dialogs for searching, timeout, cancellation, rating and the ride summary.
 * Requests, cancels, retries and ratings go to the server through ApiClient. The ride id, route,
 * driver and status are written to the 'ride_prefs' and 'app_prefs' files so
 * restoreRideStateFromPersistence can rebuild the flow after a restart. Two main-looper handlers
 * drive the search countdown and a nearby-driver poll, and weak static references let static
 * helpers close dialogs.
 */
package app.quadetix.routing;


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
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import org.json.JSONArray;
import org.json.JSONException;
import android.view.LayoutInflater;
import app.quadetix.MwmActivity;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Space;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.maplayer.MapButtonsViewModel;
import java.util.LinkedHashSet;
import android.widget.ArrayAdapter;
import app.quadetix.ride.RideLocationService;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import app.quadetix.MapFragment;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import android.view.MotionEvent;
import androidx.appcompat.widget.AppCompatImageView;
import app.quadetix.bookmarks.DriverInfoRunnable;

public class SimpleRideController {
  private static final String TAG = "SimpleRideController";
  private static final long TIME_COUNTDOWN_INTERVAL = 1000;
  private static final long DRIVER_PHOTO_UPDATE_INTERVAL = 10000;
  private static final String TIMEOUT_LOG_TAG = "RIDE_TIMEOUT";
  /**
   * Weak handles to the dialogs most recently registered by any controller, shared across
   * instances so the static close methods can reach them without keeping a dialog, and so its
   * activity, reachable; a handle may read null once its dialog has been collected, and every
   * reader checks for that.
   */
  private static WeakReference<Dialog> sGlobalSearchingDialogRef;
  private static WeakReference<Dialog> sGlobalTimeoutDialogRef;
  private static WeakReference<Dialog> sGlobalCancellationReasonDialogRef;
  private static WeakReference<Dialog> sGlobalCancelReasonsDialogRef;
  private static WeakReference<Dialog> sGlobalRideSplashRef;
  private final Activity mActivity;
  private final ViewGroup mContainer;
  /**
   * Set to true as soon as showCancellationReasonDialog builds a dialog and back to false when it
   * is closed, cannot be shown or fails; together with isShowing it lets a second call spot that a
   * reason is already on screen.
   */
  private boolean mIsShowingCancellationDialog = false;
  /**
   * Holds one of the STATE_ strings, or null after clearActiveRideInfo and the full resets;
   * showState compares against it to skip a repeated state, so nulling it first makes the next
   * showState call run in full.
   */
  private String mCurrentState = STATE_REQUEST;
  private Dialog mSearchingDialog;
  /**
   * onSearchingDialogDismissed consumes the flag: the first dismissal that sees it set while in
   * 'searching' clears it and skips the reopen; performCompleteReset also clears it at its end.
   */
  private boolean mBlockReopenOnce = false; // Bloquea reapertura automatica tras cancelar/timeout
  private Dialog mTimeoutDialog;
  private Dialog mCancelReasonsDialog;
  private Dialog mCancellationReasonDialog;
  private Dialog mCancelConfirmationDialog;
  private Dialog mRideLoadingSplash;
  private OnRideEventListener mEventListener;
  /**
   * Assigned by setupVehicleTypes; while it is null the price helpers return 0.0, the class id
   * falls back to 1, and the route summary and wallet price checks do nothing.
   */
  private RoutingPriceCalculator mPriceCalculator;
  /**
   * Last cost passed to updateCurrentRideCost, never negative; getSelectedVehicleTypePrice returns
   * it when the checked vehicle matches no cached tariff.
   */
  private double mCurrentRideCost = 0.0;
  /**
   * Holds the tag of the checked payment button in upper case ('CASH', 'TRANSFER', 'WALLET');
   * normalizePaymentMethod lowers it before it is sent, and restoreActiveRideState may set it to
   * '', which setupPaymentMethods turns into 'CASH'.
   */
  private String mSelectedPaymentMethod = "CASH";
  /**
   * Wallet availability from updateWalletBalance and the balance from setWalletAmount; the WALLET
   * button is offered only when the flag is true and the amount is above zero.
   */
  private boolean mHasWalletBalance = false;
  private double mWalletAmount = 0.0;
  /**
   * Phone used by callDriver; updateDriverData writes 'N/A' when the server sends none, and
   * callDriver refuses both that value and an empty string.
   */
  private String mCurrentDriverPhone = "";
  /**
   * Driver currently shown in the searching dialog; empty strings mean no driver, and
   * updateDriverInfoInDialog then hides the name, class and status views and shows the logo.
   */
  private String mCurrentDriverName = "";
  private String mCurrentDriverPicture = "";
  private String mCurrentVehicleClass = "";
  private String mCurrentRideId = null; // Variable para almacenar el rideId de la carrera actual
  /**
   * Set when the summary dialog is shown so a second 'completed' signal does not stack another
   * one; clearActiveRideInfo resets it for the next ride.
   */
  private boolean mSummaryDialogShown = false;
  /**
   * True after a driver picture decoded in updateSearchingDriverInfo or a driver arrived through
   * processDriverInfoFromServer; while true, the photo timer stops asking the server for nearby
   * drivers.
   */
  private boolean mHasValidDriverFromLastInteraction = false;
  /**
   * Milliseconds left in the driver search: 5 * 60 * 1000 = 300000, equal to SEARCH_TIMEOUT_MS;
   * each countdown tick subtracts 1000 and the timeout dialog appears at zero or below.
   */
  private long mTimeRemaining = 5 * 60 * 1000;
  private boolean mHasActiveRide = false;
  /**
   * True while restoreRideStateFromPersistence is restoring; clearRestoringFlag and that method's
   * error path set it back to false.
   */
  private boolean mIsRestoringFromPersistence = false;
  private boolean mIsTimeoutPending = false;
  /**
   * Tag of the checked vehicle button, which is the tariff name; getVehicleClassId matches it
   * ignoring case, while calculateInitialPrice looks the tariff up through getTariffByName.
   */
  private String mSelectedVehicleType = "standard"; // default
  /**
   * Passenger count from the spinner (1 to 10) and the two option flags; createRideRequestData
   * sends them as passengers, has_luggage and has_pets.
   */
  private int mSelectedPassengers = 1;
  private boolean mHasLuggage = false;
  private boolean mHasPets = false;
  /**
   * The 'ride_prefs' file opened in initializeLayouts; a few writers open it themselves when this
   * is still null.
   */
  private SharedPreferences mRidePrefs;
  /**
   * Both stay null while no countdown runs, because stopTimeCountdown nulls them;
   * showSearchingDialog and ensureTimeCountdownIsRunning treat a null handler or runnable as the
   * sign to start a new countdown.
   */
  private Handler mTimeCountdownHandler;
  private Runnable mTimeCountdownRunnable;
  /**
   * Same null-when-stopped rule for the 10-second nearby-driver poll started by
   * startDriverPhotoUpdateTimer.
   */
  private Handler mDriverPhotoUpdateHandler;
  private Runnable mDriverPhotoUpdateRunnable;
  private View mRequestLayout;
  private View mAcceptedLayout;
  /**
   * Background the request panel had before disableRequestLayout first recoloured it; kept across
   * repeated disables and dropped by enableRequestLayout.
   */
  private Drawable mRequestOriginalBackground;
  private View mInProgressLayout;
  /**
   * Views of the open searching dialog, looked up in showSearchingDialog and set to null when that
   * dialog is dismissed or force-closed, so the update methods check each one for null.
   */
  private TextView mSearchingMessage;
  private TextView mSearchingDriverStatusMessage;
  private TextView mSearchingDriverName;
  private TextView mSearchingVehicleClass;
  private ShapeableImageView mSearchingDriverPicture;
  /**
   * Panel that show and hide act on; 'in_progress' also points it at mAcceptedLayout, and it is
   * null while nothing is shown.
   */
  private View mCurrentLayout;

  /**
   * Builds and attaches all three panels immediately; mActivity and mContainer are assigned first
   * because initializeLayouts inflates against the container and adds the panels to it.
   */
  public SimpleRideController(Activity activity, ViewGroup container) {
    this.mActivity = activity;
    this.mContainer = container;

    initializeLayouts();
  }

  /**
   * Covers the request panel with a clickable, focusable view that has the fixed id 999999, so
   * taps stop at it; a second call finds that id and only makes the overlay visible again, and
   * removeDisableOverlay hides it through the same id.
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
      overlay.setBackgroundColor(0x80000000);
      overlay.setClickable(true);
      overlay.setFocusable(true);

      // The overlay copies the panel's current size; before the panel has been laid out both
      // values are 0, giving an overlay of zero size.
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

  /**
   * Disables the button and shows the updating text so a second tap cannot start another
   * cancellation, then shrinks it to 95% over 100 ms and grows it back over another 100 ms as
   * feedback.
   */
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

  /**
   * Moves a star 30 px up and back and pulses its alpha toward 0.9, both repeating forever in
   * reverse mode after the same delay; with half the duration, the alpha cycle runs twice per
   * vertical cycle, e.g. 1000 ms against 2000 ms for star1.
   */
  private void animateStar(ImageView star, long delay, long duration) {
    if (star == null) return;

    ObjectAnimator translateY = ObjectAnimator.ofFloat(star, "translationY", 0f, -30f, 0f);
    translateY.setDuration(duration);
    translateY.setStartDelay(delay);
    translateY.setRepeatCount(ObjectAnimator.INFINITE);
    translateY.setRepeatMode(ObjectAnimator.REVERSE);

    ObjectAnimator alpha =
        ObjectAnimator.ofFloat(star, "alpha", star.getAlpha(), 0.9f, star.getAlpha());
    alpha.setDuration(duration / 2);
    alpha.setStartDelay(delay);
    alpha.setRepeatCount(ObjectAnimator.INFINITE);
    alpha.setRepeatMode(ObjectAnimator.REVERSE);

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(translateY, alpha);
    animatorSet.start();

    // The running AnimatorSet is stored in the view's tag, the one handle to it kept after this
    // method returns.
    star.setTag(animatorSet);
  }

  /**
   * Builds a readable address for a routing point. For the rider's own position it tries a native
   * reverse-geocode of lat and lon, then one of the current GPS fix, each cleaned of the route
   * arrow and the 'Mi ubicación' label, and finally returns 'Mi ubicación'. For other points it
   * joins title, secondary title, a plain subtitle and the native address. Returns null only for a
   * null mapObject.
   */
  private String buildCompleteAddressFromMapObject(MapObject mapObject, double lat, double lon) {
    if (mapObject == null) {
      return null;
    }

    StringBuilder addressBuilder = new StringBuilder();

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
              // Keeps the text after the last arrow; e.g. 'Mi ubicación → Calle 23' splits into
              // two parts and leaves 'Calle 23'.
              String[] parts = cleanedAddress.split("→");
              if (parts.length > 1) {
                cleanedAddress = parts[parts.length - 1].trim();
              }
            }

            cleanedAddress = cleanedAddress.replace("Mi ubicación", "").trim();
            // Deleting the label can leave a separator in front, e.g. 'Mi ubicación - Calle 23'
            // turns into '- Calle 23', so one leading dash or arrow is dropped.
            if (cleanedAddress.startsWith("-") || cleanedAddress.startsWith("→")) {
              cleanedAddress = cleanedAddress.substring(1).trim();
            }
          }

          // If cleaning leaves nothing, the raw address was still non-empty, so the GPS fallback
          // below is skipped and the method ends with 'Mi ubicación'.
          if (!cleanedAddress.isEmpty()) {
            return cleanedAddress;
          }
        }
      } catch (Exception e) {
        e.getMessage();
      }

      // The second lookup runs only when the first produced no text at all, and uses the last
      // known GPS position instead of the given coordinates.
      if ((nativeAddress == null || nativeAddress.trim().isEmpty()) && mActivity != null) {
        try {
          LocationHelper locationHelper = LocationHelper.from(mActivity);
          MapObject myPosition = locationHelper.getMyPosition();
          if (myPosition != null) {
            try {
              nativeAddress = Framework.nativeGetAddress(myPosition.getLat(), myPosition.getLon());
              if (nativeAddress != null && !nativeAddress.trim().isEmpty()) {
                nativeAddress = nativeAddress.trim();

                // Same cleaning as above: text after the last arrow, label removed, one leading
                // separator dropped.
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

      // Reached when neither lookup yields usable text.
      return "Mi ubicación";
    }

    // Points other than the rider's own: the native address, or mapObject.getAddress() when the
    // native result is blank or the call throws.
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
      // Subtitles containing the ▲ mark, 'km/h' or any digit are left out, so text such as '12 km'
      // or '40 km/h' never enters the address.
      if (!subtitle.contains("▲")
          && !subtitle.contains("km/h")
          && !subtitle.matches(".*\\d+.*")) {
        if (addressBuilder.length() > 0) {
          addressBuilder.append(", ");
        }
        addressBuilder.append(subtitle);
      }
    }

    // The native address follows ' - ' unless it equals the title exactly; e.g. title 'Parque
    // Central', secondary title 'Habana' and native 'Calle 23' give 'Parque Central, Habana -
    // Calle 23'.
    if (nativeAddress != null && !nativeAddress.trim().isEmpty()) {
      boolean shouldAddNativeAddress =
          title == null || title.trim().isEmpty() || !nativeAddress.equals(title);
      if (shouldAddNativeAddress) {
        if (addressBuilder.length() > 0) {
          addressBuilder.append(" - ");
        }
        addressBuilder.append(nativeAddress);
      }
    }

    // An empty builder means both title and native address were blank, since either would have
    // been appended above, so in practice this yields 'Ubicación actual'.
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

  /**
   * Estimates the fare for mSelectedVehicleType. A positive special-zone price wins; otherwise the
   * tariff's km and minute rates are summed and replaced by the base tariff for trips of 3 km or
   * less or when the sum is below it. Returns 0.0 with no calculator and 1000.0 when the tariff is
   * unknown or a step throws. Example: 5 km at 200 per km plus 12 min at 10 per minute is 1120,
   * above a base of 500, so 1120.
   */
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

      // A result of zero or less means no special zone applies.
      if (specialPrice > 0) {
        return specialPrice;
      }

      // Exact lookup by the selected name; a name with no tariff falls to the fixed 1000.0 below.
      TaxiRoutingInfo.Tariff tariff = mPriceCalculator.getTariffByName(mSelectedVehicleType);
      if (tariff != null) {
        double basePrice = tariff.baseTariff;
        double pricePerKm = tariff.kmTariff;
        double pricePerMinute = tariff.timeTariff;

        double totalPrice = (distanceKm * pricePerKm) + (durationMinutes * pricePerMinute);

        // Example: 2.5 km returns the base tariff whatever the rates add up to.
        if (distanceKm <= 3.0 || totalPrice < basePrice) {
          return basePrice;
        }

        return totalPrice;
      } else {
        return 1000.0;
      }

    } catch (Exception e) {
      e.getMessage();
      return 1000.0;
    }
  }

  /**
   * Same rule as calculateInitialPrice for a given tariff, without the special-zone lookup;
   * returns 0.0 for a null calculator or tariff and on any exception.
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
   * Asks the server to cancel the ride stored under active_ride_id with the given reason. A
   * provisional id starting with 'searching_', written by saveSearchingStateForPersistence, exists
   * only on the device, so the panel just goes back to 'request'; no stored id shows a toast. Both
   * callbacks do their work inside runOnUiThread because they touch views and toasts.
   */
  private void callCancelRideAPI(String cancellationReason) {
    try {
      String rideId = mRidePrefs.getString("active_ride_id", null);

      if (rideId != null) {
        // A provisional id means no server ride exists yet, so no request is sent.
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
            public void onSuccess(String response) {
              mActivity.runOnUiThread(() -> {
                try {
                  // A reply without a data object throws into the catch below, which still shows a
                  // toast and resets the ride.
                  JSONObject data = new JSONObject(response).getJSONObject("data");
                  String rideIdCancelled = data.optString("rideId", "");
                  String message = data.optString(
                      "message", "Tu viaje ha sido cancelado exitosamente");

                  Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();

                  String activeRideId = mRidePrefs.getString("active_ride_id", "");
                  // Resets only when the cancelled id equals the stored one, so a ride that
                  // replaced it in the meantime is left alone; an absent rideId in the reply is ''
                  // and matches only an empty or absent stored id.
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
            public void onError(String error) {
              mActivity.runOnUiThread(() -> {
                String errorMessage = "No se pudo cancelar el viaje";

                // Picks a message by searching the error text in this order: 404 or 'not found',
                // 403 or 'unauthorized', 400 or 'cannot be cancelled', 'network' or 'timeout',
                // then two fixed phrases; text containing both '404' and 'timeout' therefore
                // reports the not-found message, and unmatched text keeps the generic one.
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

  /**
   * Places a direct call with ACTION_CALL when CALL_PHONE is granted and otherwise opens the
   * dialer with the number filled in. An empty number or 'N/A', the default updateDriverData
   * stores, stops early with a toast, as do devices without telephony and devices with no app for
   * tel: URIs.
   */
  private void callDriver() {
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

      // The dial intent is resolved even on the direct-call path; it is the check that some app
      // handles tel: URIs at all.
      if (dialIntent.resolveActivity(packageManager) == null) {
        Toast.makeText(mActivity, "No hay aplicación de llamadas disponible", Toast.LENGTH_SHORT)
            .show();
        return;
      }

      if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE)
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

  /**
   * Closes and forgets the reasons dialog before the request so no further reason can be picked
   * from it; the outcome arrives later through callCancelRideAPI's callbacks.
   */
  private void cancelRideWithReason(String reason) {
    if (mCancelReasonsDialog != null) {
      mCancelReasonsDialog.dismiss();
      mCancelReasonsDialog = null;
    }

    Toast.makeText(mActivity, R.string.taxi_updating_status, Toast.LENGTH_SHORT).show();
    callCancelRideAPI(reason);
  }

  /**
   * Scrolls the closest HorizontalScrollView ancestor of the group so the given child sits in the
   * middle. Its left edge is estimated as the sum of the earlier children's widths plus 4 px each.
   * Example: two earlier 100 px children, a 100 px child and a 300 px scroll view give a left of
   * 208 and a target of 208 - (300 - 100) / 2 = 108; smoothScrollTo clamps targets outside the
   * scroll range.
   */
  private void centerSelectedButton(View selectedChip, RadioGroup radioGroup) {
    try {
      ViewParent parent = radioGroup.getParent();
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

  /**
   * Ends a timed-out search: stops both timers, forgets the driver shown in the searching dialog
   * and closes the searching and timeout dialogs. mBlockReopenOnce is set before the searching
   * dialog is dismissed because its listener would otherwise reopen it while the state is still
   * 'searching'.
   */
  private void cleanupAfterTimeout() {
    try {
      stopTimeCountdown();
      stopDriverPhotoUpdateTimer();

      mCurrentDriverName = "";
      mCurrentDriverPicture = "";
      mCurrentVehicleClass = "";
      mHasValidDriverFromLastInteraction = false;

      if (mSearchingDialog != null) {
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

  /**
   * Removes both stored cancellation reasons. When mRidePrefs is not assigned yet it opens the
   * same 'ride_prefs' file directly, so the keys are removed either way.
   */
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

  /**
   * Values that mCurrentState can hold. showState accepts 'cancelled' but does not keep it: that
   * branch leaves the state at 'request'.
   */
  public static final String STATE_REQUEST = "request";
  public static final String STATE_SEARCHING = "searching";
  public static final String STATE_ACCEPTED = "accepted";
  public static final String STATE_IN_PROGRESS = "in_progress";
  public static final String STATE_COMPLETED = "completed";
  public static final String STATE_CANCELLED = "cancelled";

  /**
   * Callbacks to the screen hosting the panels; every call site checks for a null listener.
   * onCancelRide is also sent by the resets and by the 'completed' state, so it marks any end of
   * the ride flow, not only a rider's cancel.
   */
  public interface OnRideEventListener {
    void onRequestRide();

    void onRestoreRoute(RoutePoint origin, RoutePoint destination, List<RoutePoint> stops);

    void onCancelRide();

    void onCallDriver();

    void onViewOnMap();

    void onEndTrip();
  }
    /**
     * persistTimeoutMetadata writes timeout_last_ride_id to both files and
     * resolveRideIdFromStorage reads both, so both are cleared or the old id would be found again
     * by the next retry.
     */
    private void clearTimeoutRideId() {
        try {
            // Borrar en las preferencias del viaje
            if (mRidePrefs != null) {
                mRidePrefs.edit().remove("timeout_last_ride_id").apply();
            }
            // Borrar también en los archivos comunes
            if (mActivity != null) {
                mActivity.getSharedPreferences("ride_prefs", Context.MODE_PRIVATE)
                        .edit().remove("timeout_last_ride_id").apply();
                mActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        .edit().remove("timeout_last_ride_id").apply();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
    /**
     * Callable from any thread: on the main looper the close runs at once, elsewhere it is posted
     * there. It closes only the tracked searching dialog; closeAllRideOverlaysNow handles every
     * tracked dialog. Errors are ignored.
     */
    public static void closeAllRideOverlays() {
        try {
            Handler h = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable() {
                @Override public void run() {
                    // Cerrar el diálogo de búsqueda global si sigue abierto
                    closeAnySearchingDialog();
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                h.post(r);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Reads the tracked dialog on the calling thread and dismisses it on the main looper. The weak
     * reference itself is left in place; showSearchingDialog tests isShowing before reusing a
     * tracked dialog.
     */
    public static void closeAnySearchingDialog() {
        try {
            Dialog d = getGlobalSearchingDialog();
            if (d == null) return;
            Runnable r = new Runnable() { @Override public void run() { if (d.isShowing()) d.dismiss(); } };
            if (Looper.myLooper() == Looper.getMainLooper()) r.run();
            else new Handler(Looper.getMainLooper()).post(r);
        } catch (Throwable ignore) {}
    }
    
    /**
     * Fills the summary dialog's payment rows from payment_breakdown. Each row appears only when
     * its amount is above zero, and amounts print as whole numbers with %.0f, e.g. 349.6 shows
     * '$350'. With no breakdown object nothing is changed, so the container keeps the visibility
     * it has in the layout.
     */
    private void configurePaymentBreakdown(Dialog dialog, JSONObject rideData) {
        try {
            JSONObject paymentBreakdown = rideData.optJSONObject("payment_breakdown");
            
            if (paymentBreakdown == null) {
                // Sin desglose, no se muestra nada
                return;
            }
            
            String paymentMethod = paymentBreakdown.optString("payment_method", "cash");
            double walletUsed = paymentBreakdown.optDouble("wallet_used", 0);
            double cashToPay = paymentBreakdown.optDouble("cash_to_pay", 0);
            double clientPays = paymentBreakdown.optDouble("client_pays", 0);
            double walletBalanceAfter = paymentBreakdown.optDouble("wallet_balance_after", 0);
            
            // Mostrar el contenedor principal del desglose
            LinearLayout paymentBreakdownContainer = dialog.findViewById(R.id.paymentBreakdownContainer);
            if (paymentBreakdownContainer != null) {
                paymentBreakdownContainer.setVisibility(View.VISIBLE);
            }
            
            // Configurar la sección de pago con billetera
            LinearLayout walletBreakdown = dialog.findViewById(R.id.walletBreakdown);
            TextView walletAmount = dialog.findViewById(R.id.walletAmount);
            if (walletBreakdown != null && walletAmount != null) {
                if (walletUsed > 0) {
                    walletBreakdown.setVisibility(View.VISIBLE);
                    walletAmount.setText(String.format("$%.0f", walletUsed));
                } else {
                    walletBreakdown.setVisibility(View.GONE);
                }
            }
            
            // Configurar la sección de pago en efectivo
            LinearLayout cashBreakdown = dialog.findViewById(R.id.cashBreakdown);
            TextView cashAmount = dialog.findViewById(R.id.cashAmount);
            if (cashBreakdown != null && cashAmount != null) {
                if (cashToPay > 0) {
                    cashBreakdown.setVisibility(View.VISIBLE);
                    cashAmount.setText(String.format("$%.0f", cashToPay));
                } else {
                    cashBreakdown.setVisibility(View.GONE);
                }
            }
            
            // Configurar la sección de pago que realiza el cliente
            LinearLayout clientPaysBreakdown = dialog.findViewById(R.id.clientPaysBreakdown);
            TextView clientPaysAmount = dialog.findViewById(R.id.clientPaysAmount);
            TextView clientPaysMethod = dialog.findViewById(R.id.clientPaysMethod);
            if (clientPaysBreakdown != null && clientPaysAmount != null) {
                if (clientPays > 0) {
                    clientPaysBreakdown.setVisibility(View.VISIBLE);
                    clientPaysAmount.setText(String.format("$%.0f", clientPays));
                    
                    // Traducir el método de pago para mostrar
                    if (clientPaysMethod != null) {
                        String displayMethod;
                        // The method is normalized first, so 'EFECTIVO', 'cash' and unknown values
                        // all fall to the cash label, and only the other three known values pick a
                        // specific string.
                        switch (normalizePaymentMethod(paymentMethod)) {
                            case "card":
                                displayMethod = mActivity.getString(R.string.ride_payment_method_card);
                                break;
                            case "transfer":
                                displayMethod = mActivity.getString(R.string.ride_payment_method_transfer);
                                break;
                            case "wallet":
                                displayMethod = mActivity.getString(R.string.ride_payment_method_wallet);
                                break;
                            case "cash":
                            default:
                                displayMethod = mActivity.getString(R.string.ride_payment_method_cash);
                        }
                        clientPaysMethod.setText(displayMethod);
                    }
                } else {
                    clientPaysBreakdown.setVisibility(View.GONE);
                }
            }
            
            // Configurar la información del saldo de billetera
            LinearLayout walletInfoLayout = dialog.findViewById(R.id.walletInfoLayout);
            TextView walletInfo = dialog.findViewById(R.id.walletInfo);
            if (walletInfoLayout != null && walletInfo != null) {
                // The balance left after the ride is shown only when the wallet paid part of the
                // fare.
                if (walletUsed > 0) {
                    walletInfoLayout.setVisibility(View.VISIBLE);
                    walletInfo.setText(String.format("$%.0f", walletBalanceAfter));
                } else {
                    walletInfoLayout.setVisibility(View.GONE);
                }
            }
            
        } catch (Exception e) {
            e.getMessage();
        }
    }
    
    /**
     * Returns a drawable that draws eight dots on a circle, the first white with a 4 px radius and
     * the rest grey at 3 px, and turns the ring by 4.32 degrees ((360 / 1000) * 12) each time it
     * is drawn. After each draw it schedules an invalidate of mSearchingDriverPicture 16 ms later.
     */
    private Drawable createAnimatedSpinnerDrawable() {
        try {
            // Crear un drawable personalizado que se anima automáticamente
            return new android.graphics.drawable.Drawable() {
                private android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                private float angle = 0;
                
                @Override
                public void draw(android.graphics.Canvas canvas) {
                    // Rotación
                    angle += (360f / 1000f) * 12;
                    // Keeps the angle within 0 to 360 degrees, so the float does not grow without
                    // bound as the spinner runs.
                    if (angle >= 360f) angle -= 360f;
                    
                    // Dibujar el spinner
                    android.graphics.Rect bounds = getBounds();
                    int centerX = bounds.width() / 2;
                    int centerY = bounds.height() / 2;
                    // The dots sit 2 px inside the smaller half-side; e.g. 56 x 56 bounds give
                    // centre (28, 28) and radius 26.
                    float radius = Math.min(centerX, centerY) - 2;
                    
                    int numDots = 8;
                    for (int i = 0; i < numDots; i++) {
                        float dotAngle = (360f / numDots) * i;
                        dotAngle -= angle; // Invertir la dirección para que gire hacia la izquierda
                        
                        float radians = (float) Math.toRadians(dotAngle);
                        float x = centerX + (float) Math.cos(radians) * radius;
                        float y = centerY + (float) Math.sin(radians) * radius;
                        
                        // Color que va de blanco a gris
                        int color;
                        if (i == 0) {
                            color = 0xFFFFFFFF; // Blanco
                        } else {
                            // Alpha falls with the dot index: i = 1 gives 255 * (0.3 + 0.7 * 6/7)
                            // = 229, and i = 7 gives 255 * 0.3 = 76.5, truncated to 76, so the
                            // trail fades behind the white head.
                            int alpha = (int) (255 * (0.3f + (0.7f * (1f - (float) i / (numDots - 1)))));
                            color = android.graphics.Color.argb(alpha, 128, 128, 128);
                        }
                        
                        paint.setColor(color);
                        float dotSize = (i == 0) ? 4f : 3f;
                        canvas.drawCircle(x, y, dotSize, paint);
                    }
                    
                    // Invalidar cada 16ms para animación de 60fps
                    scheduleSelf(() -> {
                        if (mSearchingDriverPicture != null) {
                            mSearchingDriverPicture.invalidate();
                        }
                    }, android.os.SystemClock.uptimeMillis() + 16);
                }
                
                @Override
                public void setAlpha(int alpha) {
                    paint.setAlpha(alpha);
                }
                
                @Override
                public void setColorFilter(android.graphics.ColorFilter colorFilter) {
                    paint.setColorFilter(colorFilter);
                }
                
                @Override
                public int getOpacity() {
                    return android.graphics.PixelFormat.TRANSLUCENT;
                }
            };
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }
    
    /**
     * Builds the JSON body for ApiClient.requestRide: start and end coordinates and addresses from
     * RoutingController, the calculator's distance, minutes and price, the intermediate route
     * points and the rider's vehicle class and options. A missing start falls back to the GPS fix,
     * and missing points to 0.0 with placeholder addresses. A JSONException returns an empty
     * object, which validateRideRequestData then rejects at its first key.
     */
    @SuppressLint("DefaultLocale")
    private JSONObject createRideRequestData() {
        try {
            JSONObject rideData = new JSONObject();
            
            // Obtener información completa de los puntos del RoutingController
            app.quadetix.bookmarks.data.MapObject startPoint = app.quadetix.routing.RoutingController.get().getStartPoint();
            app.quadetix.bookmarks.data.MapObject endPoint = app.quadetix.routing.RoutingController.get().getEndPoint();
            
            // Usar coordenadas reales si están disponibles, sino usar valores por defecto
            double startLat = 0.0;
            double startLon = 0.0;
            String startAddress = "Ubicación actual";
            
            if (startPoint != null) {
                startLat = startPoint.getLat();
                startLon = startPoint.getLon();
                rideData.put("start_latitude", startLat);
                rideData.put("start_longitude", startLon);
                
                // Construir dirección completa
                String fullAddress = buildCompleteAddressFromMapObject(startPoint, startLat, startLon);
                rideData.put("start_address", fullAddress != null ? fullAddress : startAddress);
            } else {
                // Fallback a ubicación GPS si no hay punto de inicio
                if (mActivity != null) {
                    try {
                        // With no routing start, the GPS fix becomes the start and its address
                        // falls back to 'Mi ubicación'; without a fix the placeholder 'Ubicación
                        // actual' and 0.0 coordinates are sent.
                        app.quadetix.bookmarks.data.MapObject gpsLocation = app.quadetix.location.LocationHelper.from(mActivity).getMyPosition();
                        if (gpsLocation != null) {
                            startLat = gpsLocation.getLat();
                            startLon = gpsLocation.getLon();
                            rideData.put("start_latitude", startLat);
                            rideData.put("start_longitude", startLon);
                            
                            String gpsAddress = buildCompleteAddressFromMapObject(gpsLocation, startLat, startLon);
                            rideData.put("start_address", gpsAddress != null && !gpsAddress.trim().isEmpty() ? gpsAddress : "Mi ubicación");
                        } else {
                            rideData.put("start_latitude", startLat);
                            rideData.put("start_longitude", startLon);
                            rideData.put("start_address", startAddress);
                        }
                    } catch (Exception e) {
                        e.getMessage();
                        rideData.put("start_latitude", startLat);
                        rideData.put("start_longitude", startLon);
                        rideData.put("start_address", startAddress);
                    }
                } else {
                    rideData.put("start_latitude", startLat);
                    rideData.put("start_longitude", startLon);
                    rideData.put("start_address", startAddress);
                }
            }
            
            if (endPoint != null) {
                double endLat = endPoint.getLat();
                double endLon = endPoint.getLon();
                rideData.put("end_latitude", endLat);
                rideData.put("end_longitude", endLon);
                
                // Construir dirección completa
                String fullAddress = buildCompleteAddressFromMapObject(endPoint, endLat, endLon);
                rideData.put("end_address", fullAddress != null ? fullAddress : "Destino no especificado");
            } else {
                rideData.put("end_latitude", 0.0);
                rideData.put("end_longitude", 0.0);
                rideData.put("end_address", "Destino no especificado");
            }
            
            // The server receives the lower-case name, e.g. 'WALLET' is sent as 'wallet'.
            rideData.put("payment_method", normalizePaymentMethod(mSelectedPaymentMethod));
            
            // Obtener distancia y tiempo de la ruta
            String routeInfo = "0 m - 0 min - 0 CUP"; // Formato por defecto
            double initialPrice = 0.0;
            double distanceKm = 0.0;
            double minutes = 0.0;
            
            if (mPriceCalculator != null) {
                // Obtener distancia y tiempo reales del calculador de precios
                distanceKm = mPriceCalculator.getCurrentDistanceKm();
                minutes = mPriceCalculator.getCurrentMinutes();
                initialPrice = calculateInitialPrice();
                
                // Formato: "distancia - tiempo - precio"
                String distanceText;
                // route_info text: under 1 km in truncated metres, e.g. 0.8456 km gives '845 m',
                // otherwise one decimal in the default locale, e.g. '3.2 km'; minutes are
                // truncated and the price rounded, giving e.g. '3.2 km - 9 min - 1120 CUP'.
                if (distanceKm < 1.0) {
                    int meters = (int) (distanceKm * 1000);
                    distanceText = meters + " m";
                } else {
                    distanceText = String.format("%.1f km", distanceKm);
                }
                
                String timeText = (int) minutes + " min";
                String priceText = String.format("%.0f", initialPrice) + " CUP";
                routeInfo = distanceText + " - " + timeText + " - " + priceText;
            }
            
            rideData.put("route_info", routeInfo);
            rideData.put("initial_price", initialPrice);
            rideData.put("distance", distanceKm); // Enviar distancia en km
            rideData.put("duration", minutes); // Enviar duración en minutos
            rideData.put("fixed_price", false); // No es precio fijo del punto de ruta
            
            // Agregar puntos intermedios de la ruta (si los hay)
            JSONArray intermediatePoints = new JSONArray();
            try {
                RoutingController routingController = RoutingController.get();
                if (routingController != null && routingController.isBuilt()) {
                    // The native list includes start and finish, so only indexes 1 to length - 2
                    // are sent; a plain two-point route sends an empty array.
                    RouteMarkData[] routePoints = Framework.nativeGetRoutePoints();
                    if (routePoints.length > 2) {
                        // Agregar solo los puntos intermedios (excluir inicio y final)
                        for (int i = 1; i < routePoints.length - 1; i++) {
                            RouteMarkData point = routePoints[i];
                            if (point != null) {
                                JSONObject intermediatePoint = new JSONObject();
                                intermediatePoint.put("latitude", point.mLat);
                                intermediatePoint.put("longitude", point.mLon);
                                intermediatePoint.put("is_junction", false);
                                intermediatePoints.put(intermediatePoint);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
            rideData.put("intermediate_points", intermediatePoints);
            
            int tariffCount = mPriceCalculator != null ? mPriceCalculator.getCachedTariffs().size() : 0;
            // The id of the cached tariff whose name matches the selected vehicle ignoring case,
            // or 1 when none matches.
            int classId = getVehicleClassId(mSelectedVehicleType);
            
            // Agregar ID de clase de vehículo
            rideData.put("class_id", classId);
            // Agregar información adicional
            rideData.put("passengers", mSelectedPassengers);
            rideData.put("has_luggage", mHasLuggage);
            rideData.put("has_pets", mHasPets);
            
            return rideData;
            
        } catch (JSONException e) {
            e.getMessage();
            return new JSONObject();
        }
    }
    
    /**
     * Static entry for helper classes; it shows the cancellation reason dialog already built by
     * showCancellationReasonDialog.
     */
    public static void runCancellationReasonDialog(SimpleRideController controller)
    {
        controller.showCancellationReasonDialogNow();
    }

    /**
     * Returns a short text about the view's background and alpha, such as
     * 'bg=Color(#ff202020),alpha=1.0' or 'bg=null,alpha=0.92'; it catches everything and returns
     * 'err:' with the message instead of throwing.
     */
    private String describeBg(View v) {
        try {
            if (v == null) return "null";
            Drawable bg = v.getBackground();
            if (bg == null) return "bg=null,alpha=" + v.getAlpha();
            if (bg instanceof android.graphics.drawable.ColorDrawable) {
                int c = ((android.graphics.drawable.ColorDrawable) bg).getColor();
                return "bg=Color(#" + Integer.toHexString(c) + "),alpha=" + v.getAlpha();
            }
            return "bg=" + bg.getClass().getSimpleName() + ",alpha=" + v.getAlpha();
        } catch (Throwable t) {
            return "err:" + t.getMessage();
        }
    }
    /**
     * Walks the tree depth first and disables only leaf widgets of the listed kinds, including
     * switches and spinners; containers, and clickable rows built from them, stay enabled.
     * enableInteractiveElements undoes it with the same type list.
     */
    private void disableInteractiveElements(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            
            if (child instanceof ViewGroup) {
                disableInteractiveElements((ViewGroup) child);
            } else if (child instanceof Button || 
                       child instanceof MaterialButton || 
                       child instanceof EditText || 
                       child instanceof Spinner || 
                       child instanceof CheckBox || 
                       child instanceof RadioButton || 
                       child instanceof Switch) {
                View v = child;
                int id = v.getId();
                v.setEnabled(false);
                v.setClickable(false);
                v.setFocusable(false);
            }
        }
    }
    
    /**
     * Locks the request panel while a request is in flight: widgets are disabled, the background
     * becomes background_secondary and alpha drops to 0.92. The original background is saved on
     * the first call only, so repeated calls keep the true original. Does nothing when the panel
     * was never built.
     */
    private void disableRequestLayout() {
        try {
            describeBg(mRequestLayout);
            if (mRequestLayout == null) {
                return;
            }
            mRequestLayout.getVisibility();
            mRequestLayout.getWidth();
            mRequestLayout.getHeight();
            
            // Sin ocultar el layout, deshabilitar todos los elementos interactivos
            if (mRequestLayout instanceof ViewGroup) {
                disableInteractiveElements((ViewGroup) mRequestLayout);
            }
            
            // Aplicar un velo y cambiar opacidad para indicar que está deshabilitado
            
            // Guardar el fondo original y aplicar el color de fondo
            if (mRequestOriginalBackground == null) {
                mRequestOriginalBackground = mRequestLayout.getBackground();
            }
            mRequestLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background_secondary));
            mRequestLayout.setAlpha(0.92f);
            describeBg(mRequestLayout);
        } catch (Exception e) {
            e.getMessage();
        }
    }
    
    /** Cierra el diálogo de confirmación si está visible. */
    private void dismissCancelConfirmationDialog() {
        // The field is cleared only when the dialog was showing; a dialog built but not visible
        // keeps its reference.
        try {
            if (mCancelConfirmationDialog != null && mCancelConfirmationDialog.isShowing()) {
                mCancelConfirmationDialog.dismiss();
                mCancelConfirmationDialog = null;
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Convierte dp a px
     */
    private int dpToPx(int dp) {
        // Rounds to the nearest whole pixel; e.g. 8 dp at density 2.75 gives 22 px and 28 dp gives
        // 77 px.
        float density = mActivity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    
    private void dumpStateForTimeout(String tag) {
        Boolean mTimeoutShowing = (mTimeoutDialog != null && mTimeoutDialog.isShowing());
        Boolean mSearchingShowing = isSearchingDialogOpen();
    }
    
    /**
     * Static entry for helper classes; it runs restoreRideStateFromPersistence.
     */
    public static void restoreRideState(SimpleRideController controller)
    {
        controller.restoreRideStateNow();
    }
    
    /**
     * Static entry used by the request button's listener; it starts the request flow with that
     * button.
     */
    public static void handleRequestButtonClick(SimpleRideController controller,
            MaterialButton selectedButton, View serviceView)
    {
        controller.onRequestButtonClicked(selectedButton, serviceView);
    }

    /**
     * Mirror of disableInteractiveElements with the same type list, turning the widgets back on.
     */
    private void enableInteractiveElements(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            
            if (child instanceof ViewGroup) {
                enableInteractiveElements((ViewGroup) child);
            } else if (child instanceof Button || 
                       child instanceof MaterialButton || 
                       child instanceof EditText || 
                       child instanceof Spinner || 
                       child instanceof CheckBox || 
                       child instanceof RadioButton || 
                       child instanceof Switch) {
                child.setEnabled(true);
                child.setClickable(true);
                child.setFocusable(true);
            }
        }
    }

    /**
     * Reverses disableRequestLayout for widgets and alpha. The background is set to
     * background_secondary instead of the saved drawable, and the saved one is dropped, so the
     * next disable stores the current background.
     */
    private void enableRequestLayout() {
        try {
            if (mRequestLayout == null) return;
            
            // Re-habilitar todos los elementos interactivos dentro del layout
            if (mRequestLayout instanceof ViewGroup) {
                enableInteractiveElements((ViewGroup) mRequestLayout);
            }
            
            // Restaurar el estado visual del contenedor
            mRequestLayout.setAlpha(1.0f);
            mRequestLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background_secondary));
            // Descartar el fondo original guardado
            mRequestOriginalBackground = null;
            describeBg(mRequestLayout);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Prepares for the timeout dialog with a ride that can still be retried: the ride counts as
     * active and the state becomes 'searching'. An open searching dialog is closed with
     * mBlockReopenOnce set first, because its dismiss listener reopens the dialog whenever the
     * state is 'searching'.
     */
    private void ensureTimeoutStateReadyForRetry() {
        dumpStateForTimeout("ensureTimeoutStateReadyForRetry - inicio");
        mHasActiveRide = true;
        if (!"searching".equals(mCurrentState)) {
            mCurrentState = "searching";
        }
        if (isSearchingDialogOpen()) {
            mBlockReopenOnce = true;
            if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
                mSearchingDialog.dismiss();
            }
            Dialog globalDialog = getGlobalSearchingDialog();
            if (globalDialog != null && globalDialog.isShowing()) {
                try { globalDialog.dismiss(); } catch (Exception ignore) {}
                // The tracked reference is cleared here directly; the dismiss listener would clear
                // it only if it still pointed at that same dialog.
                setGlobalSearchingDialog(null);
            }
        }
        dumpStateForTimeout("ensureTimeoutStateReadyForRetry - fin");
    }

    /**
     * Switches from the search to the accepted panel: closes the searching dialog, stops both
     * timers, hides the request panel, wires the accepted buttons, forces the panel, container and
     * parent visible and in front, hides controls that would cover it and rebuilds the route if
     * none is built. It finally stores previousState in mCurrentState; callers pass the new state
     * there, 'accepted' from showState and from the static bridge.
     */
    private void executeAcceptedStateTransition(String previousState)

    {
        // That method sets mBlockReopenOnce, so this dismissal cannot bring the dialog back even
        // if the listener still sees 'searching'.
        dismissSearchingDialogSafely();
        // 1) Detener timers (cambio de estado)
        stopTimeCountdown();
        stopDriverPhotoUpdateTimer();
        // 2) Ocultar layout de solicitud
        if (mRequestLayout != null) {
            mRequestLayout.setVisibility(View.GONE);
        }
        // 3) Mostrar layout de aceptado
        mCurrentLayout = mAcceptedLayout;
        // 4) Configurar botones
        setupAcceptedRideButtons();
        showCancelButtonInAcceptedLayout();
        // 5) Forzar visibilidad y traer al frente
        if (mAcceptedLayout != null) {
            // 5.1) Visibilidad con autoridad de UI
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mAcceptedLayout.setVisibility(View.VISIBLE);
            } else {
                mActivity.runOnUiThread(() -> mAcceptedLayout.setVisibility(View.VISIBLE));
            }

            // 5.2) Asegurar contenedor y padre realmente visibles y al frente
            try {
                // The container's parent is the view hideAllRideLayouts hides, so it is made
                // visible again here or the panel would stay hidden.
                if (mContainer != null) {
                    if (mContainer.getVisibility() != View.VISIBLE) {
                        mContainer.setVisibility(View.VISIBLE);
                    }
                    android.view.ViewParent parentVp = mContainer.getParent();
                    if (parentVp instanceof android.view.ViewGroup) {
                        android.view.ViewGroup parentVg = (android.view.ViewGroup) parentVp;
                        if (parentVg.getVisibility() != View.VISIBLE) {
                            parentVg.setVisibility(View.VISIBLE);
                        }
                        parentVg.bringToFront();
                        parentVg.requestLayout();
                    }
                }
                // Intentar siempre traer al frente
                mAcceptedLayout.bringToFront();
                mAcceptedLayout.requestLayout();
            } catch (Exception e) {
                e.getMessage();
            }

            // 5.3) Si el overlay del handle está visible, lo ocultamos para no tapar
            try {
                // The confirm handle container is hidden when present so it does not sit over the
                // accepted panel.
                View handleContainer = mActivity.findViewById(R.id.ride_confirm_handle_container);
                if (handleContainer != null && handleContainer.getVisibility() != View.GONE) {
                    handleContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.getMessage();
            }

            // 5.4) Ocultar botones del mapa para asegurar visibilidad del layout
            try {
                // The left buttons and the 3D position control are hidden while the accepted panel
                // shows.
                View leftButtons = mActivity.findViewById(R.id.left_buttons);
                if (leftButtons != null) {
                    leftButtons.setVisibility(View.GONE);
                }

                View positionMode3d = mActivity.findViewById(R.id.position_mode_3d_container);
                if (positionMode3d != null) {
                    positionMode3d.setVisibility(View.GONE);
                }
            } catch (Exception e) {

                e.getMessage();

            }
        }

        // Restaurar la ruta si no hay ruta construida
        try {
            // Rebuilds only when routing has no built route; restoreRouteFromPersistence itself
            // also skips while a route is building or planned.
            RoutingController rc = RoutingController.get();
            boolean hasRoute = (rc != null && rc.isBuilt());
            if (!hasRoute) {
                restoreRouteFromPersistence();
            }
        } catch (Exception e) {

            e.getMessage();

        }

        // Actualizar estados

        mCurrentState = previousState;
        mHasActiveRide = true;

        // Ocultar botones del mapa después de que los layouts hayan sido mostrados

        hideMapButtonsForPlacePage();
    }

    /**
     * Reads ride_id as text whatever its JSON type, so a numeric 42 becomes '42', skipping blank
     * values and the literal 'null'. The optString fallback returns null for an absent key and
     * otherwise the raw text, which may still be '' or 'null'; isValidRideIdentifier rejects both.
     */
    private String extractRideIdFromObject(JSONObject source) {
        if (source == null) {
            return null;
        }

        try {
            if (source.has("ride_id")) {
                Object rawValue = source.get("ride_id");
                if (rawValue != null) {
                    String value = String.valueOf(rawValue).trim();
                    if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                        return value;
                    }
                }
            }
        } catch (Exception ignored) {}

        String opt = source.optString("ride_id", null);
        return (opt != null) ? opt.trim() : null;
    }

    /**
     * Looks in four places and keeps the first valid id: primary, primary.active_ride, secondary,
     * secondary.active_ride. saveRideRequestInfo passes the reply's active_ride as primary and the
     * reply itself as secondary. If none is valid the last candidate is returned, and callers
     * check it again.
     */
    private String extractRideIdFromPayload(JSONObject primary, JSONObject secondary) {
        String rideId = extractRideIdFromObject(primary);
        if (!isValidRideIdentifier(rideId)) {
            rideId = extractRideIdFromObject(
                    primary != null ? primary.optJSONObject("active_ride") : null
            );
        }
        if (!isValidRideIdentifier(rideId)) {
            rideId = extractRideIdFromObject(secondary);
        }
        if (!isValidRideIdentifier(rideId)) {
            rideId = extractRideIdFromObject(
                    secondary != null ? secondary.optJSONObject("active_ride") : null
            );
        }
        return rideId;
    }
    
    public static void runShowState(SimpleRideController controller)
    {
        controller.showStateNow();
    }
    public static void handleCancelReasonClick(SimpleRideController controller, View reasonView)
    {
        controller.onCancelReasonClicked(reasonView);
    }

    /**
     * Shows the app logo at 80% alpha in place of a driver photo; nothing happens when the
     * searching dialog's image view is gone.
     */
    private void fallbackToRikeraLogo() {
        if (mSearchingDriverPicture != null) {
            mSearchingDriverPicture.setImageResource(R.drawable.logo);
            mSearchingDriverPicture.setAlpha(0.8f);
        }
    }

    /**
     * Applies forceNoDarkOnLayout to the view, its parent and its grandparent, so none of them
     * stays dimmed or darkened around the panel; any error is ignored.
     */
    private void forceNoDarkDeep(View root) {
        if (root == null) return;
        try {
            forceNoDarkOnLayout(root);
            ViewParent p = root.getParent();
            if (p instanceof View) {
                forceNoDarkOnLayout((View) p);
                ViewParent gp = ((View) p).getParent();
                if (gp instanceof View) forceNoDarkOnLayout((View) gp);
            }
        } catch (Throwable ignore) {}
    }

    private void forceNoDarkOnLayout(View v) {
        if (v == null) return;
        try {
            // setForceDarkAllowed exists from API 29 (Q), hence the check; alpha and background
            // are reset on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Desactivar el modo oscuro forzado en la vista
                v.setForceDarkAllowed(false);

            }
            // Opacidad completa
            v.setAlpha(1f);
            // Forzar el color de fondo esperado
            v.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background_secondary));

        } catch (Throwable ignore) {}
    }

    /**
     * Uses the device locale's currency format, e.g. 1500 shows as '$1,500.00' in a US locale; if
     * that throws, two decimals without a symbol are used.
     */
    private String formatWalletAmount(double cost) {
        try {
            return NumberFormat.getCurrencyInstance().format(cost);
        } catch (Exception e) {
            // Fallback a formato simple
            return String.format(Locale.getDefault(), "%.2f", cost);
        }
    }

    /**
     * Returns the route's inner points, without start and finish, as RoutePoints with empty names;
     * the list is empty when no route is built or it has two points, and it is never null.
     */
    private List<RoutePoint> getCurrentWaypoints() {
        List<RoutePoint> waypoints = new ArrayList<>();
        try {
            RoutingController controller = RoutingController.get();
            if (controller != null && controller.isBuilt()) {
                RouteMarkData[] routePoints = Framework.nativeGetRoutePoints();
                if (routePoints != null && routePoints.length > 2) {
                    // Los waypoints son todos los puntos excepto el primero (origen) y el último (destino)
                    for (int i = 1; i < routePoints.length - 1; i++) {
                        RouteMarkData point = routePoints[i];
                        if (point != null) {
                            waypoints.add(new RoutePoint(point.mLat, point.mLon, ""));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        waypoints.size();
        return waypoints;
    }

    /**
     * Cierra cualquier diálogo global referenciado por el controlador y limpia las referencias.
     */
    private static void closeAllRideOverlaysNow() {
        // Each dialog's dismiss listener is removed first, so onSearchingDialogDismissed does not
        // run and cannot reopen a searching dialog; the instance fields of any controller are left
        // untouched.
        try {
            // Cerrar referencias conocidas
            List<WeakReference<Dialog>> refs = Arrays.asList(
                sGlobalSearchingDialogRef,
                sGlobalTimeoutDialogRef,
                sGlobalCancelReasonsDialogRef,
                sGlobalCancellationReasonDialogRef,
                sGlobalRideSplashRef
            );

            for (WeakReference<Dialog> wref : refs) {
                if (wref == null) continue;
                Dialog d = wref.get();
                if (d == null) continue;
                try { d.setOnDismissListener(null); } catch (Exception ignore) {}
                try { if (d.isShowing()) d.dismiss(); } catch (Exception ignore) {}
                try { d.cancel(); } catch (Exception ignore) {}
            }

            // Limpiar referencias globales
            sGlobalSearchingDialogRef = null;
            sGlobalTimeoutDialogRef = null;
            sGlobalCancelReasonsDialogRef = null;
            sGlobalCancellationReasonDialogRef = null;
            sGlobalRideSplashRef = null;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Synchronized like the setters, so threads reading and replacing the static reference see
     * each other's writes.
     */
    private static synchronized Dialog getGlobalSearchingDialog() { return sGlobalSearchingDialogRef != null ? sGlobalSearchingDialogRef.get() : null; }
    // Convertir método de pago a nombre localizado
    private String getLocalizedPaymentMethodName(String paymentMethod) {
        // Returns the localized label in upper case for CASH, TRANSFER and WALLET written in any
        // case, e.g. 'wallet' maps to the wallet string; other values come back unchanged, and a
        // null argument throws inside the try and comes back as null.
        try {
            switch (paymentMethod.toUpperCase()) {
                case "CASH":
                    return mActivity.getString(R.string.payment_cash).toUpperCase();
                case "TRANSFER":
                    return mActivity.getString(R.string.payment_transfer).toUpperCase();
                case "WALLET":
                    return mActivity.getString(R.string.payment_wallet).toUpperCase();
                default:
                    return paymentMethod;
            }
        } catch (Exception e) {
            return paymentMethod;
        }
    }

    /**
     * Maps English or Spanish names, in any case, to a Spanish label with an icon prefix; other
     * values are returned unchanged, and null throws.
     */
    private String getPaymentTypeWithIcon(String paymentType)
    {
        String upperType = paymentType.toUpperCase();
        switch (upperType)
        {
        case "EFECTIVO":
        case "CASH":
            return "💰 EFECTIVO";
        case "TRANSFERENCIA":
        case "TRANSFER":
            return "💳 TRANSFERENCIA";
        case "BILLETERA":
        case "WALLET":
            return "👤 BILLETERA";
        default:
            return paymentType;
        }
    }

    private JSONObject getPersistedRideSnapshot()
    {
        // Returns the last_ride_data JSON written by processDriverInfoFromServer or the snapshot
        // methods, or null when nothing is saved or it does not parse.
        if (mRidePrefs == null)
            return null;

        try
        {
            String rideJson = mRidePrefs.getString("last_ride_data", null);
            if (rideJson != null && !rideJson.isEmpty())
                return new JSONObject(rideJson);
            return null;
        }
        catch (Exception e)
        {
            e.getMessage();
            return null;
        }
    }

    /**
     * Price of the vehicle button currently checked, found by its tag among the cached tariffs.
     * Returns 0.0 when a piece is absent or nothing is checked, and mCurrentRideCost when the tag
     * matches no tariff or the lookup throws. setupPaymentMethods and updateWalletButtonState
     * compare it with the wallet balance.
     */
    private double getSelectedVehicleTypePrice()
    {
        if (mRequestLayout == null || mPriceCalculator == null)
            return 0.0;

        try
        {
            RadioGroup vehicleTypeRadioGroup = mRequestLayout.findViewById(R.id.radio_group_vehicle_type);
            if (vehicleTypeRadioGroup == null)
                return 0.0;

            int selectedId = vehicleTypeRadioGroup.getCheckedRadioButtonId();
            if (selectedId == -1)
                return 0.0;

            View selectedRadioButton = vehicleTypeRadioGroup.findViewById(selectedId);
            if (selectedRadioButton == null)
                return 0.0;

            // Each vehicle button carries its tariff name as tag, set when setupVehicleTypes or
            // syncVehicleTypesWithTariffs builds it.
            String tariffName = (String) selectedRadioButton.getTag();
            if (tariffName == null)
                return 0.0;

            List<TaxiRoutingInfo.Tariff> tariffs = mPriceCalculator.getCachedTariffs();
            if (tariffs != null)
            {
                for (TaxiRoutingInfo.Tariff tariff : tariffs)
                {
                    if (tariffName.equals(tariff.name))
                    {
                        return calculatePriceForTariff(tariff);
                    }
                }
            }

            return mCurrentRideCost;
        }
        catch (Exception e)
        {
            e.getMessage();
            return mCurrentRideCost;
        }
    }

    /**
     * Returns the id of the cached tariff whose name equals vehicleClass ignoring case, e.g.
     * 'confort' matches a tariff named 'CONFORT'; null input, no calculator, no tariffs, no match
     * or an exception all give 1.
     */
    private int getVehicleClassId(String vehicleClass)
    {
        // 🚗 OBTENER ID DE TARIFA DIRECTAMENTE DE LA TARIFA SELECCIONADA
        if (vehicleClass == null)
        {
            return 1; // Default
        }

        // Buscar en las tarifas cacheadas por nombre exacto
        if (mPriceCalculator != null)
        {
            try
            {
                List<TaxiRoutingInfo.Tariff> tariffs = mPriceCalculator.getCachedTariffs();
                if (tariffs != null && !tariffs.isEmpty())
                {
                    tariffs.size();
                    for (TaxiRoutingInfo.Tariff tariff : tariffs)
                    {
                        String name = tariff.name;
                    }

                    // Buscar tarifa con nombre exacto (case insensitive)
                    for (TaxiRoutingInfo.Tariff tariff : tariffs)
                    {
                        if (vehicleClass.equalsIgnoreCase(tariff.name))
                        {
                            return tariff.id;
                        }
                    }

                    Objects.toString(tariffs.stream().map(SimpleRideController::tariffName).toList());
                }

            } catch (Exception e)
            {
                e.getMessage();
                }
        }

        return 1;
    }

    /**
     * Hides the cancel button of the accepted panel, which the in-progress state reuses, then asks
     * the panel, the container and the panel's parent to lay out and redraw; refreshAcceptedLayout
     * is posted for one more pass.
     */
    private void hideCancelButtonInAcceptedLayout()
    {
        try
        {
            if (mAcceptedLayout == null)
                return;

            MaterialButton cancelButton = mAcceptedLayout.findViewById(R.id.btn_cancel_ride);
            if (cancelButton != null)
            {
                cancelButton.setVisibility(View.GONE);

                mAcceptedLayout.requestLayout();
                mAcceptedLayout.invalidate();

                if (mContainer != null)
                {
                    mContainer.requestLayout();
                    mContainer.invalidate();
                }

                // The parent is cast to ViewGroup; it is mContainer once initializeLayouts has
                // added the panel.
                ViewGroup parent = (ViewGroup) mAcceptedLayout.getParent();
                if (parent != null)
                {
                    parent.requestLayout();
                    parent.invalidate();
                }

                // Repetir el pase de layout una vez aplicado el cambio de visibilidad
                mAcceptedLayout.post(this::refreshAcceptedLayout);
            }
        }
        catch (Exception e)
        {
            e.getMessage();
        }
    }

    /**
     * Hides the location button and the compass, looked up first as maps_navigation_button_compass
     * and then as nav_compass.
     */
    private void hideMapButtonsForRideRequest() {
        try {
            // Ocultar botón de ubicación
            View locationButton = mActivity.findViewById(R.id.map_button_location);
            if (locationButton != null) {
                locationButton.setVisibility(View.GONE);
                }
            
            // Ocultar botón de brújula
            View compassButton = mActivity.findViewById(R.id.maps_navigation_button_compass);
            if (compassButton == null) {
                compassButton = mActivity.findViewById(R.id.nav_compass);
                    }
            if (compassButton != null) {
                compassButton.setVisibility(View.GONE);
                }
            
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Hides every view below parent whose resource entry name contains 'search' or 'Search', e.g.
     * search_toolbar_container, and keeps walking into groups even after hiding them.
     */
    private void hideSearchElementsRecursively(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            
            // Verificar por ID
            if (child.getId() != View.NO_ID) {
                // getResourceEntryName throws for ids that have no resource entry, such as generated
                // ones. Such a view is not a search element, and the walk goes on.
                String resourceName = null;
                try {
                    resourceName = mActivity.getResources().getResourceEntryName(child.getId());
                } catch (Resources.NotFoundException e) {
                    e.getMessage();
                }
                if (resourceName != null && (resourceName.contains("search") || resourceName.contains("Search"))) {
                    child.setVisibility(View.GONE);
                }
            }
            
            // Recursivo para ViewGroups
            if (child instanceof ViewGroup) {
                hideSearchElementsRecursively((ViewGroup) child);
            }
        }
    }

    /**
     * Closes the place page on MwmActivity and hides the ride search banner and every 'search'
     * view under the content root, leaving the ride panel over the map; failures are ignored.
     */
    private void hideUnnecessaryElementsForAcceptedRide() {
        try {
            if (mActivity == null) return;
            
            // Cerrar PlacePageView completamente
            if (mActivity instanceof MwmActivity) {
                MwmActivity mwm = (MwmActivity) mActivity;
                mwm.closePlacePage();
                }
            
            // Ocultar el banner de búsqueda
            View searchBanner = mActivity.findViewById(R.id.ride_search_banner);
            if (searchBanner != null) {
                searchBanner.setVisibility(View.GONE);
                }
            
            // Buscar y ocultar cualquier elemento que contenga "search" en su ID
            ViewGroup content = mActivity.findViewById(android.R.id.content);
            if (content != null) {
                hideSearchElementsRecursively(content);
            }
            
        } catch (Exception e) {
        }
    }

    private void initializeLayouts()
    {
        // Inflates the three panels with mContainer only as the source of layout params (attach
        // false), adds them hidden, wires their buttons and starts in 'request' with no current
        // panel. Calling it again builds and adds a fresh set; updateDriverData, showState and
        // restoreRideStateFromPersistence call it only when a panel is absent.
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        // Crear vistas para cada layout (vistas independientes, no hijas del contenedor)
        mRequestLayout = inflater.inflate(R.layout.layout_ride_request, mContainer, false);
        mAcceptedLayout = inflater.inflate(R.layout.layout_ride_accepted, mContainer, false);
        mInProgressLayout = inflater.inflate(R.layout.layout_ride_in_progress, mContainer, false);

        // Inicializar SharedPreferences
        mRidePrefs = mActivity.getSharedPreferences("ride_prefs", Context.MODE_PRIVATE);

        // Agregar todas las vistas al contenedor (estarán ocultas inicialmente)
        if (mRequestLayout != null)
            mContainer.addView(mRequestLayout);
        if (mAcceptedLayout != null)
            mContainer.addView(mAcceptedLayout);
        if (mInProgressLayout != null)
            mContainer.addView(mInProgressLayout);

        // Ocultar todas al principio
        if (mRequestLayout != null)
            mRequestLayout.setVisibility(View.GONE);
        if (mAcceptedLayout != null)
            mAcceptedLayout.setVisibility(View.GONE);
        if (mInProgressLayout != null)
            mInProgressLayout.setVisibility(View.GONE);

        // Configurar listeners para cada layout
        setupRequestLayout();
        setupAcceptedLayout();
        setupInProgressLayout();

        // Estado inicial
        mCurrentLayout = null;
        mCurrentState = "request";
    }

    /**
     * Accepts any id that is not blank, not the text 'null' and not a provisional 'searching_' id;
     * e.g. ' 123 ' passes and 'searching_42' fails. Callers trim the accepted value themselves.
     */
    private boolean isValidRideIdentifier(String rideId) {
        if (rideId == null) return false;
        String normalized = rideId.trim();
        if (normalized.isEmpty()) return false;
        if ("null".equalsIgnoreCase(normalized)) return false;
        // IDs temporales con prefijo searching_
        if (normalized.startsWith("searching_")) return false;
        return true;
    }


    private static void restoreButtonScale(MaterialButton button)
    {
        button.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
    }

    /**
     * Cancels locally before any ride exists on the server: shows a toast, resets the whole flow
     * and notifies the listener.
     */
    private void handleCancelRideRequest() {
        try {
            Toast.makeText(mActivity, 
                "Solicitud cancelada antes de crear la carrera", 
                Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
        performCompleteReset();
        showState("request");
        if (mEventListener != null) {
            mEventListener.onCancelRide();
        }
    }

    /**
     * Removes the dismiss listener so no reopen logic runs, dismisses and cancels the dialog, then
     * clears the tracked reference whether or not it pointed at this dialog.
     */
    private static void dismissAndClearSearchingDialog(Dialog dialog) {
        try { dialog.setOnDismissListener(null); } catch (Exception ignore) {}
        try { if (dialog.isShowing()) dialog.dismiss(); } catch (Exception ignore) {}
        try { dialog.cancel(); } catch (Exception ignore) {}
        setGlobalSearchingDialog(null);
    }

    private static void dismissDialogIfShowing(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    void showAcceptedLayout()
    {
        mAcceptedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Tears down the searching dialog without the reopen path: listener removed, one reopen
     * blocked, state moved from 'searching' to 'request', timers stopped, dialog dismissed and
     * cancelled, its views forgotten and the splash hidden. With no dialog held, the isShowing
     * call throws after the timers have stopped and the catch skips the rest.
     */
    void forceCloseSearchingDialog()
    {
        try
        {
            // Desactivar listeners para evitar reaperturas indeseadas
            try
            {
                mSearchingDialog.setOnDismissListener(null);
            } catch (Exception ignore) {}
            // Bloquear una única reapertura
            mBlockReopenOnce = true;

            // Si el controlador estaba en estado 'searching', salir a 'request' para bloquear reaperturas
            if ("searching".equals(mCurrentState)) {
                mCurrentState = "request";
            }

            // Detener timers y forzar dismiss (en este orden)
            stopTimeCountdown();

            // Detener el timer de actualización de foto del conductor
            stopDriverPhotoUpdateTimer();

            // Dismiss and cancel are both tried; cancel on a dismissed dialog has no further
            // effect.
            if (mSearchingDialog.isShowing()) {
                mSearchingDialog.dismiss();
            }
            try { mSearchingDialog.cancel(); } catch (Exception ignore) {}
            Dialog closedDialog = mSearchingDialog;
            mSearchingDialog = null;

            // Limpiar referencias a vistas para evitar reanudar UI
            mSearchingDriverPicture = null;
            mSearchingMessage = null;
            mSearchingDriverName = null;
            mSearchingVehicleClass = null;
            mSearchingDriverStatusMessage = null;

            // Ocultar overlay global y limpiar
            try { hideRideLoadingSplash(); } catch (Exception ignore) {}

            // Borrar cualquier referencia global que apunte a este diálogo
            if (getGlobalSearchingDialog() == closedDialog)
            {
                // The tracked reference is cleared only if it still points at the closed dialog,
                // so a newer dialog registered elsewhere stays tracked.
                setGlobalSearchingDialog(null);
                }
        }
        catch (Exception e)
        {
            e.getMessage();
        }
    }

    private static String tariffName(TaxiRoutingInfo.Tariff t) { return t.name; }

    /**
     * Shows the timeout dialog unless one is already on screen, so repeated timeout signals do not
     * stack dialogs; errors are ignored.
     */
    void handleServerTimeout()
    {
        try
        {
            if (mTimeoutDialog != null && mTimeoutDialog.isShowing()) return; // si por alguna razón ya estaba
            showTimeoutDialog();
        }
        catch (Exception e)
        {
            // Fallo silencioso
        }
    }

    private void refreshAcceptedLayout()
    {
        mAcceptedLayout.requestLayout();
        mAcceptedLayout.invalidate();
    }

    void showSearchingDialogOnRestore()
    {
        showSearchingDialog();
    }

    private void restoreDriverInfoOnRestore()
    {
        restoreDriverInfoFromPersistence();
    }

    /**
     * Shows the accepted panel, hides the place page and search views, then reloads the driver
     * from the persisted keys 200 ms later on the main looper.
     */
    void restoreAcceptedState()
    {
        showState("accepted");
        show();

        hideUnnecessaryElementsForAcceptedRide();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(this::restoreDriverInfoAfterAccepted, 200);
    }

    private void restoreDriverInfoAfterAccepted()
    {
        restoreDriverInfoFromPersistence();
    }

    /**
     * Same as restoreAcceptedState for the in-progress state; showState's in_progress branch hides
     * the search views itself.
     */
    void restoreInProgressState()
    {
        showState("in_progress");
        show();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(this::restoreDriverInfoOnRestore, 200);
    }

    void restoreCompletedState(JSONObject rideData)
    {
        showStateWithRideData("completed", rideData);
    }

    /**
     * Shows 'cancelled', which ends on the request panel, opens the reason dialog if a reason was
     * given, and then deletes the stored reasons so a later restore does not show the same one
     * again.
     */
    private void restoreCancelledState(String cancellationReason)
    {
        showState("cancelled");
        if (cancellationReason != null && !cancellationReason.isEmpty())
            showCancellationReasonDialog(cancellationReason);

        clearStoredCancellationReason();
    }

    /**
     * Clears splash screens, routing and every ride field without showing a panel, resets the
     * activity's main UI, and shows the cancelled state 300 ms later. The reason is carried as an
     * argument because the reset removes server_cancellation_reason from the preferences.
     */
    private void restoreCancelledStateAfterReset(String cancellationReason)
    {
        hideRideLoadingSplash();

        if (mActivity instanceof MwmActivity)
            ((MwmActivity) mActivity).dismissRideLoadingSplash();

        if (mActivity instanceof MwmActivity)
            ((MwmActivity) mActivity).cleanupRoutingState();

        performCompleteResetWithoutShowing();

        if (mActivity instanceof MwmActivity)
            ((MwmActivity) mActivity).resetMainUI();

        Handler finalCleanupHandler = new Handler(Looper.getMainLooper());
        finalCleanupHandler.postDelayed(() -> restoreCancelledState(cancellationReason), 300);
    }

    void clearRestoringFlag()
    {
        mIsRestoringFromPersistence = false;
    }

    /**
     * Rebuilds a two-point route in the native router: navigation is cancelled first, start and
     * finish are added inside one points transaction so they are applied together, a
     * RestoredRouteListener is attached and the build starts. Blank titles get placeholder names.
     * On failure the routing controller is cancelled so no partial route stays.
     */
    private void restoreRouteTransaction(String sourceTitle, float sourceLat, float sourceLon, String destTitle, float destLat, float destLon)
    {
        try
        {
            RoutingController controller = RoutingController.get();
            if (controller == null)
                return;

            if (controller.isNavigating())
                controller.cancel();

            int transactionId = Framework.nativeOpenRoutePointsTransaction();

            String originTitle = sourceTitle.isEmpty() ? "Punto de origen" : sourceTitle;
            Framework.nativeAddRoutePoint(originTitle, "", RoutePointInfo.ROUTE_MARK_START, 0, true, sourceLat, sourceLon);

            String destTitleFinal = destTitle.isEmpty() ? "Punto de destino" : destTitle;
            Framework.nativeAddRoutePoint(destTitleFinal, "", RoutePointInfo.ROUTE_MARK_FINISH, 0, false, destLat, destLon);

            Framework.nativeApplyRoutePointsTransaction(transactionId);

            controller.attach(new RestoredRouteListener(this, controller));

            Framework.nativeBuildRoute();
        }
        catch (Exception e)
        {
            e.getMessage();
            try
            {
                RoutingController c = RoutingController.get();
                if (c != null)
                    c.cancel();
            }
            catch (Exception ce)
            {
                ce.getMessage();
            }
        }
    }

    /**
     * Drops any planned, building or built route, then hides the floating search button, shows the
     * ride search banner without its close button and lets MwmActivity recompute the banner's
     * visibility.
     */
    void restoreSearchBannerState()
    {
        try
        {
            if (RoutingController.get() != null)
            {
                boolean isPlanning = RoutingController.get().isPlanning();
                boolean isBuilding = RoutingController.get().isBuilding();
                boolean isBuilt = RoutingController.get().isBuilt();

                if (isPlanning || isBuilding || isBuilt)
                {
                    RoutingController.get().cancel();
                }
            }
        }
        catch (Exception e)
        {
            e.getMessage();
        }

        try
        {
            try
            {
                View searchButton = mActivity.findViewById(R.id.floating_search_button);
                if (searchButton != null)
                    searchButton.setVisibility(View.GONE);
            }
            catch (Exception ignore) {}

            View searchBanner = mActivity.findViewById(R.id.ride_search_banner);
            if (searchBanner != null)
                searchBanner.setVisibility(View.VISIBLE);

            View myPositionButton = mActivity.findViewById(R.id.ride_search_banner_close_button);
            if (myPositionButton != null)
                myPositionButton.setVisibility(View.GONE);

            if (mActivity instanceof MwmActivity)
            {
                MwmActivity mwmActivity = (MwmActivity) mActivity;
                try
                {
                    mwmActivity.updateSearchBannerVisibility();
                }
                catch (Exception e)
                {
                    e.getMessage();
                }
            }
        }
        catch (Exception e)
        {
            e.getMessage();
        }
    }

    void onAcceptedCallDriverClick(View view)
    {
        callDriver();
    }

    void onAcceptedCancelClick(View view)
    {
        showCancelReasonsDialog();
    }

    void onAcceptedRideCallClick(View view)
    {
        if (mEventListener != null)
            mEventListener.onCallDriver();
    }

    void onAcceptedRideViewMapClick(View view)
    {
        Toast.makeText(mActivity, "Funcionalidad de mapa en desarrollo", Toast.LENGTH_SHORT).show();
    }

    void onAcceptedRideCancelClick(View view)
    {
        showCancelReasonsDialog();
    }

    private void onCancelReasonRadioClick(String reason, String label, RadioButton button, View view)
    {
        button.setChecked(true);
        cancelRideWithReason(reason);
    }

    private void onCancelReasonOptionClick(String reason, String label, View view)
    {
        cancelRideWithReason(reason);
    }

    private void onCancelReasonsCloseClick(View view)
    {
        if (mCancelReasonsDialog != null)
            mCancelReasonsDialog.dismiss();
    }

    void onInProgressCallDriverClick(View view)
    {
        if (mEventListener != null)
            mEventListener.onCallDriver();
    }

    private void onInProgressEndTripClick(View view)
    {
        if (mEventListener != null)
            mEventListener.onEndTrip();
        showState("completed");
    }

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

  private void notifyViewOnMap(View v)
  {
    if (mEventListener != null)
    {
      mEventListener.onViewOnMap();
    }
  }

  void setHasLuggage(CompoundButton buttonView, boolean isChecked)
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
      mSelectedPaymentMethod = (String) checkedButton.getTag();
    }
  }

  private void requestRideWithAnimationClick(MaterialButton btnRequestRide, View v)
  {
    requestRideWithAnimation(btnRequestRide);
  }

  static void touchVehicleSelection(RadioGroup group, View parentLayout)
  {
    group.getCheckedRadioButtonId();
    parentLayout.getId();
  }

  void cancelRideClick(View v)
  {
    if (mEventListener != null)
    {
      mEventListener.onCancelRide();
    }
    else
    {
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
    performCompleteResetWithoutShowing();
  }

  void selectVehicleType(RadioGroup group, int checkedId)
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
        mSelectedVehicleType = tag;
      }

      checkedButton.post(new CenterButtonRunnable(this, checkedButton, vehicleGroup, 2));

      updateWalletButtonState();
    }
  }

  void dismissCancelConfirmationClick(View v)
  {
    mCancelConfirmationDialog.dismiss();
    mCancelConfirmationDialog = null;
  }

  void confirmCancellationClick(MaterialButton btnConfirm, View dialogView)
  {
    animateButtonToCancelling(btnConfirm);
    proceedWithCancellation();
  }

  void confirmCancellationReasonClick(View dialogView)
  {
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
        mIsShowingCancellationDialog = false;
      }
    }
    catch (Exception e)
    {
      e.getMessage();
      mIsShowingCancellationDialog = false;
    }
  }

  private void submitRatingClick(Dialog dialog, View v)
  {
    RatingBar ratingBar = dialog.findViewById(R.id.rating_stars);
    EditText etFeedback = dialog.findViewById(R.id.et_feedback);

    float rating = (ratingBar != null) ? ratingBar.getRating() : 5.0f;
    String feedback = (etFeedback != null) ? etFeedback.getText().toString().trim() : "";

    submitRatingToServer(rating, feedback, dialog);
  }

  void dismissRatingDialogClick(Dialog dialog, View v)
  {
    dialog.dismiss();
    performCompleteReset();
  }

  private void showDriverRatingDialogRunnable()
  {
    showDriverRatingDialog();
  }

  void closeRideSummaryClick(Dialog dialog, View v)
  {
    try
    {
      dialog.dismiss();
      new Handler(Looper.getMainLooper()).postDelayed(new ControllerActionRunnable(this, 22), 150L);
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  void showSearchingDialogRunnable()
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

  void cancelSearchingClick(View v)
  {
    showCancelConfirmationDialog();
  }

  void reshowSearchingDialog()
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

  private void onSearchingDialogDismissed(DialogInterface dialog)
  {
    stopTimeCountdown();
    mSearchingDialog = null;
    mSearchingDriverPicture = null;
    mSearchingMessage = null;
    mSearchingDriverName = null;
    mSearchingVehicleClass = null;
    mSearchingDriverStatusMessage = null;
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
        mBlockReopenOnce = false;
      }
      else
      {
        mActivity.runOnUiThread(new ControllerActionRunnable(this, 20));
      }
    }
  }

  void hideCurrentLayout()
  {
    mCurrentLayout.setVisibility(View.GONE);
  }

  void addCurrentLayout()
  {
    mContainer.addView(mCurrentLayout);
  }

  void hideMapButtonsRunnable()
  {
    hideMapButtonsForPlacePage();
  }

  void executeAcceptedStateTransitionRunnable(String state)
  {
    executeAcceptedStateTransition(state);
  }

  void hideCancelButtonRunnable()
  {
    hideCancelButtonInAcceptedLayout();
  }

  private void applyStateLayout(String state)
  {
    mCurrentLayout.setVisibility(View.VISIBLE);
    mCurrentState = state;
    mHasActiveRide = !state.equals("request");
    mCurrentLayout.getVisibility();
    if (state.equals("request"))
    {
      setupVehicleTypes();
    }
  }

  void retryRideClick(MaterialButton btnRetry, View v)
  {
    retryRideWithAnimation(btnRetry);
  }

  void timeoutDismissClick(View v)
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

    clearStoredCancellationReason();
    clearTimeoutRideId();
    performCompleteReset();
  }

  void confirmWalletWarningClick(CheckBox cbDontShowAgain, Dialog walletWarningDialog, MaterialButton btnRequestRide, View btnView)
  {
    if (cbDontShowAgain != null && cbDontShowAgain.isChecked())
    {
      SharedPreferences prefs = mActivity.getSharedPreferences("RidePrefs", android.content.Context.MODE_PRIVATE);
      prefs.edit().putBoolean("wallet_warning_dismissed", true).apply();
    }
    walletWarningDialog.dismiss();
    proceedWithRideRequest(btnRequestRide);
  }

  static void handleWalletWarningButtonClick(Dialog walletWarningDialog, View v)
  {
    walletWarningDialog.dismiss();
  }

  void submitRatingErrorRunnable(Dialog dialog)
  {
    dialog.dismiss();
    performCompleteReset();
    Toast.makeText(mActivity, "Error enviando evaluaci\u00f3n", Toast.LENGTH_SHORT).show();
  }

  void testShowSearchingDialogData()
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

  void testShowSearchingDialogRunnable()
  {
    try
    {
      if (mEventListener != null)
      {
        mEventListener.onRequestRide();
      }
      showSearchingDialog();
      new Handler().postDelayed(new ControllerActionRunnable(this, 23), 2000L);
    }
    catch (Exception e)
    {
    }
  }

  public void updateDriverDataRunnable(String driverName, String driverStars, String driverPhone, String vehicleDescription, JSONObject rideData)
  {
    updateDriverTitle();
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

  void updateDriverInfoRunnable()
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

  void clearSearchingDriverPhoto()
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
            // The match is exact, or either name contains the other with case ignored. An entry
            // without a name matches no driver. Only the first matching entry is used.
            if (!nearbyDriverName.isEmpty() && (driverName.equals(nearbyDriverName) || driverName.toLowerCase().contains(nearbyDriverName.toLowerCase()) || nearbyDriverName.toLowerCase().contains(driverName.toLowerCase())))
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
                    return;
                  }
                }
              }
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

  private void performCompleteReset()
  {
    try
    {
      stopTimeCountdown();
      stopDriverPhotoUpdateTimer();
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
      mBlockReopenOnce = false;
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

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
    if (!isValidRideIdentifier(rideId))
    {
      return;
    }
    String trimmedRideId = rideId.trim();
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

      // Store the ride id in both preference files
      if (!trimmedRideId.equals(mRidePrefs.getString("active_ride_id", null)))
      {
        mRidePrefs.edit().putString("active_ride_id", trimmedRideId).apply();
      }
      if (!isValidRideIdentifier(mRidePrefs.getString("persisted_ride_id", null)))
      {
        mRidePrefs.edit().putString("persisted_ride_id", trimmedRideId).apply();
      }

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
      mRidePrefs.edit().putString("cancellation_reason", "Tiempo limite alcanzado. Intente de nuevo.").apply();
      startRideLocationServiceIfNeeded();
    }
    catch (Exception e)
    {
      e.getMessage();
    }
    mIsTimeoutPending = true;
  }

  private void proceedWithCancellation()
  {
    try
    {
      String rideId = null;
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

  private static synchronized void setGlobalCancellationReason(@Nullable Dialog dialog)
  {
    sGlobalCancellationReasonDialogRef = dialog != null ? new WeakReference<>(dialog) : null;
  }

  private static synchronized void setGlobalSearchingDialog(@Nullable Dialog dialog)
  {
    sGlobalSearchingDialogRef = dialog != null ? new WeakReference<>(dialog) : null;
  }

  private static synchronized void setGlobalCancelReasons(@Nullable Dialog dialog)
  {
    sGlobalCancelReasonsDialogRef = dialog != null ? new WeakReference<>(dialog) : null;
  }

  private static synchronized void setGlobalTimeout(@Nullable Dialog dialog)
  {
    sGlobalTimeoutDialogRef = dialog != null ? new WeakReference<>(dialog) : null;
  }

  private static synchronized void setGlobalRideSplash(@Nullable Dialog dialog)
  {
    sGlobalRideSplashRef = dialog != null ? new WeakReference<>(dialog) : null;
  }

  private void setMapButtonsHidden(boolean hidden)
  {
    try
    {
      if (!(mActivity instanceof FragmentActivity))
        return;
      Fragment frag = ((FragmentActivity) mActivity).getSupportFragmentManager().findFragmentById(R.id.map_buttons);
      if (frag instanceof MapButtonsController)
      {
        ((MapButtonsController) frag).setButtonsHidden(hidden);
      }
    }
    catch (Exception ignored)
    {
      ignored.getMessage();
    }
  }

  private void setMapButtonsHiddenVm(boolean hidden)
  {
    try
    {
      if (!(mActivity instanceof FragmentActivity))
        return;
      MapButtonsViewModel vm = new ViewModelProvider((FragmentActivity) mActivity).get(MapButtonsViewModel.class);
      vm.setButtonsHidden(hidden);
    }
    catch (Exception ignored)
    {
      ignored.getMessage();
    }
  }

  // Configuración del panel de viaje aceptado
  private void setupAcceptedLayout()
  {
    ImageView btnSOS = mAcceptedLayout.findViewById(R.id.btn_sos);
    if (btnSOS != null)
    {
      btnSOS.setOnClickListener(new RideControllerClickListener(this, 0));
    }

    // Cambiamos texto y listener del botón de finalizar
    MaterialButton btnFinish = mAcceptedLayout.findViewById(R.id.btn_finish);
    if (btnFinish != null)
    {
      btnFinish.setText(mActivity.getString(R.string.share_here));
      btnFinish.setOnClickListener(new RideControllerClickListener(this, 1));
    }
  }

  // Configuración del panel de viaje en progreso
  private void setupInProgressLayout()
  {
    MaterialButton btnEditDestination = mInProgressLayout.findViewById(R.id.btn_edit_destination);
    if (btnEditDestination != null)
    {
      btnEditDestination.setOnClickListener(new RideControllerClickListener(this, 7));
    }

    MaterialButton btnCallDriver = mInProgressLayout.findViewById(R.id.btn_call_driver);
    if (btnCallDriver != null)
    {
      btnCallDriver.setOnClickListener(new RideControllerClickListener(this, 8));
    }

    MaterialButton btnSOS = mInProgressLayout.findViewById(R.id.btn_cancel_ride);
    if (btnSOS != null)
    {
      btnSOS.setOnClickListener(new RideControllerClickListener(this, 9));
    }
  }

  /**
   * Configura los botones de acción para el layout aceptado
   */
  private void setupAcceptedRideButtons()
  {
    if (mAcceptedLayout == null)
    {
      return;
    }

    try
    {
      ImageView btnSos = mAcceptedLayout.findViewById(R.id.btn_sos);
      if (btnSos != null)
      {
        btnSos.setOnClickListener(new RideControllerClickListener(this, 10));
      }

      MaterialButton btnCancel = mAcceptedLayout.findViewById(R.id.btn_cancel_ride);
      if (btnCancel != null)
      {
        btnCancel.setOnClickListener(new RideControllerClickListener(this, 12));
      }

      MaterialButton btnFinish = mAcceptedLayout.findViewById(R.id.btn_finish);
      if (btnFinish != null)
      {
        btnFinish.setOnClickListener(new RideControllerClickListener(this, 13));
      }
    }
    catch (Exception ignored)
    {
      ignored.getMessage();
    }
  }

  private void proceedWithRideRequest(MaterialButton button)
  {
    clearStoredCancellationReason();
    clearTimeoutRideId();
    mIsTimeoutPending = false;
    button.setEnabled(false);
    button.setText(mActivity.getString(R.string.requesting));
    disableRequestLayout();
    try
    {
      Drawable spinner = createAnimatedSpinnerDrawable();
      if (spinner != null)
      {
        button.setIcon(spinner);
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_END);
        button.setIconPadding(dpToPx(8));
        button.setIconSize(dpToPx(28));
        button.setIconTint(null);
        button.setIconTintMode(null);
        // Arranca la animación del spinner si el drawable la soporta
        try
        {
          spinner.getClass().getMethod("startAnimation").invoke(spinner);
        }
        catch (Exception e)
        {
          e.getMessage();
        }
        button.invalidate();
        dpToPx(28);
        button.getIconGravity();
        button.getIconPadding();
        button.getIconSize();
        Objects.toString(button.getIconTint());
        Objects.toString(button.getIconTintMode());
      }
    }
    catch (Throwable e)
    {
      e.getMessage();
    }
    JSONObject requestData = createRideRequestData();
    requestData.toString();
    // Invalid data stops the flow here, before anything is persisted or sent, and the button and
    // panel are handed back for another try.
    if (!validateRideRequestData(requestData))
    {
      Toast.makeText(mActivity, "Error: Datos de solicitud inv\u00e1lidos", Toast.LENGTH_LONG).show();
      button.setIcon(null);
      button.setEnabled(true);
      button.setText(mActivity.getString(R.string.request_ride));
      enableRequestLayout();
      return;
    }
    saveRouteInfoForPersistence();
    new ApiClient(mActivity).requestRide(requestData, new RideRequestCallback(this, button));
  }

  // Oculta el overlay que bloquea el panel de solicitud
  private void removeDisableOverlay()
  {
    try
    {
      View overlay = mRequestLayout.findViewById(999999);
      if (overlay != null)
      {
        overlay.setVisibility(View.GONE);
      }
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  // Con pago por billetera se avisa primero, salvo que el aviso ya se haya descartado
  @SuppressLint("SetTextI18n")
  private void requestRideWithAnimation(MaterialButton button)
  {
    if ((!"WALLET".equals(mSelectedPaymentMethod) && !"BILLETERA".equals(mSelectedPaymentMethod))
        || mActivity.getSharedPreferences("RidePrefs", Context.MODE_PRIVATE)
                    .getBoolean("wallet_warning_dismissed", false))
    {
      proceedWithRideRequest(button);
      return;
    }
    showWalletPaymentWarningDialog(button);
  }

  private String resolveRideIdForTimeout()
  {
    return resolveRideIdFromStorage();
  }

  // Busca el primer id de carrera válido entre las preferencias y el estado actual
  private String resolveRideIdFromStorage()
  {
    try
    {
      LinkedHashSet<String> candidates = new LinkedHashSet<>();
      if (mRidePrefs != null)
      {
        candidates.add(mRidePrefs.getString("active_ride_id", null));
        candidates.add(mRidePrefs.getString("persisted_ride_id", null));
        candidates.add(mRidePrefs.getString("timeout_last_ride_id", null));
      }
      if (mActivity != null)
      {
        SharedPreferences appPrefs = mActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        candidates.add(appPrefs.getString("active_ride_id", null));
        candidates.add(appPrefs.getString("persisted_ride_id", null));
        candidates.add(appPrefs.getString("timeout_last_ride_id", null));
      }
      candidates.add(mCurrentRideId);
      for (String candidate : candidates)
      {
        if (isValidRideIdentifier(candidate))
        {
          return candidate.trim();
        }
      }
    }
    catch (Exception e)
    {
      e.getMessage();
    }
    return null;
  }

  private void restoreDriverInfoFromPersistence()
  {
    try
    {
      if (mRidePrefs == null)
      {
        return;
      }
      String driverName = mRidePrefs.getString("persisted_driver_name", "");
      String driverPicture = mRidePrefs.getString("persisted_driver_picture", "");
      String vehicleClass = mRidePrefs.getString("persisted_vehicle_class", "");
      mRidePrefs.getString("persisted_vehicle_plate", "");
      mCurrentDriverPhone = mRidePrefs.getString("persisted_driver_phone", "");
      mRidePrefs.getFloat("persisted_driver_rating", 0.0f);
      if (!driverName.isEmpty())
      {
        updateDriverInfo(driverName, driverPicture, vehicleClass);
      }
    }
    catch (Exception e)
    {
      // Error silencioso
    }
  }

  private void restoreRouteFromPersistence()
  {
    try
    {
      RoutingController controller = RoutingController.get();
      if (controller != null && (controller.isBuilt() || controller.isBuilding() || controller.isPlanning()))
      {
        return;
      }
      if (mRidePrefs == null)
      {
        return;
      }
      float startLat = mRidePrefs.getFloat("route_start_lat", 0.0f);
      float startLon = mRidePrefs.getFloat("route_start_lon", 0.0f);
      float endLat = mRidePrefs.getFloat("route_end_lat", 0.0f);
      float endLon = mRidePrefs.getFloat("route_end_lon", 0.0f);
      String startAddress = mRidePrefs.getString("route_start_address", "");
      String endAddress = mRidePrefs.getString("route_end_address", "");
      if (startLat == 0.0f && startLon == 0.0f && endLat == 0.0f && endLon == 0.0f)
      {
        return;
      }
      if (mActivity != null)
      {
        mActivity.runOnUiThread(() -> applyRestoredRoute(startAddress, startLat, startLon, endAddress,
                                                         endLat, endLon));
      }
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void restoreSearchBanner()
  {
    try
    {
      if (mActivity != null)
      {
        mActivity.runOnUiThread(new RideControllerRunnable(this, 19));
      }
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void retryRideWithAnimation(MaterialButton button)
  {
    try
    {
      (mTimeoutDialog != null ? Boolean.valueOf(mTimeoutDialog.isShowing()) : "N/A").toString();
      isTimeoutDialogOpen();
      String rideId = resolveRideIdFromStorage();
      if (!isValidRideIdentifier(rideId))
      {
        Toast.makeText(mActivity, "Error: No hay carrera activa para reintentar", Toast.LENGTH_LONG).show();
        return;
      }
      button.setEnabled(false);
      button.setText(mActivity.getString(R.string.retrying));
      try
      {
        Drawable spinner = createAnimatedSpinnerDrawable();
        if (spinner != null)
        {
          button.setIcon(spinner);
          button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_END);
          button.setIconPadding(dpToPx(8));
          button.setIconSize(dpToPx(28));
          button.setIconTint(null);
          button.setIconTintMode(null);
          try
          {
            spinner.getClass().getMethod("startAnimation").invoke(spinner);
          }
          catch (Exception e)
          {
            e.getMessage();
          }
        }
        else
        {
          button.setIcon(AppCompatResources.getDrawable(mActivity, R.drawable.ic_retry));
        }
      }
      catch (Exception e)
      {
        e.getMessage();
        button.setIcon(AppCompatResources.getDrawable(mActivity, R.drawable.ic_retry));
      }
      new ApiClient(mActivity).retryRide(rideId, new RideRetryCallback(this, button));
    }
    catch (Exception e)
    {
      e.getMessage();
      Toast.makeText(mActivity, "Error inesperado: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  private void saveRideRequestInfo(JSONObject response)
  {
    if (response == null || mRidePrefs == null)
    {
      return;
    }
    try
    {
      SharedPreferences.Editor editor = mRidePrefs.edit();
      String rideId = extractRideIdFromPayload(response.optJSONObject("active_ride"), response);
      String status = response.optString("status", "");
      String message = response.optString("message", "");
      String estimatedWaitTime = response.optString("estimated_wait_time", "");
      if (!isValidRideIdentifier(rideId))
      {
        response.toString();
        return;
      }
      persistRideIdIfValid(rideId, "requestRide");
      editor.putString("ride_status", status);
      editor.putString("ride_message", message);
      editor.putString("estimated_wait_time", estimatedWaitTime);
      editor.putLong("ride_request_time", System.currentTimeMillis());
      editor.apply();
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void saveRouteInfo(RoutePoint start, RoutePoint end, List<RoutePoint> waypoints, String routeInfo,
                             String vehicleType, String paymentMethod)
  {
    if (mRidePrefs == null)
    {
      return;
    }
    try
    {
      SharedPreferences.Editor editor = mRidePrefs.edit();
      if (start != null)
      {
        editor.putFloat("route_start_lat", (float) start.mLat);
        editor.putFloat("route_start_lon", (float) start.mLon);
        editor.putString("route_start_address", start.mName);
      }
      if (end != null)
      {
        editor.putFloat("route_end_lat", (float) end.mLat);
        editor.putFloat("route_end_lon", (float) end.mLon);
        editor.putString("route_end_address", end.mName);
      }
      if (waypoints != null && !waypoints.isEmpty())
      {
        editor.putInt("waypoints_count", waypoints.size());
        for (int i = 0; i < waypoints.size(); i++)
        {
          RoutePoint waypoint = waypoints.get(i);
          if (waypoint != null)
          {
            editor.putFloat("waypoint_" + i + "_lat", (float) waypoint.mLat);
            editor.putFloat("waypoint_" + i + "_lon", (float) waypoint.mLon);
            editor.putString("waypoint_" + i + "_address", waypoint.mName);
          }
        }
        waypoints.size();
      }
      else
      {
        editor.putInt("waypoints_count", 0);
      }
      editor.putString("route_info", routeInfo);
      editor.putString("selected_vehicle_type", vehicleType);
      editor.putString("selected_payment_method", paymentMethod);
      editor.putLong("route_save_time", System.currentTimeMillis());
      editor.apply();
      if (start != null)
      {
        new StringBuilder().append(start.mLat).append(", ").append(start.mLon);
      }
      if (end != null)
      {
        new StringBuilder().append(end.mLat).append(", ").append(end.mLon);
      }
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void saveRouteInfoForPersistence()
  {
    try
    {
      MapObject startPoint = RoutingController.get().getStartPoint();
      MapObject endPoint = RoutingController.get().getEndPoint();
      if (startPoint != null && endPoint != null)
      {
        RoutePoint start = new RoutePoint(startPoint.getLat(), startPoint.getLon(), startPoint.getTitle());
        RoutePoint end = new RoutePoint(endPoint.getLat(), endPoint.getLon(), endPoint.getTitle());
        List<RoutePoint> currentWaypoints = getCurrentWaypoints();
        String routeInfo = "";
        if (mPriceCalculator != null)
        {
          double distanceKm = mPriceCalculator.getCurrentDistanceKm();
          double minutes = mPriceCalculator.getCurrentMinutes();
          double initialPrice = calculateInitialPrice();
          routeInfo = String.format("%.0f m - %.0f min - %.0f CUP", distanceKm * 1000.0, minutes, initialPrice);
        }
        saveRouteInfo(start, end, currentWaypoints, routeInfo, mSelectedVehicleType, mSelectedPaymentMethod);
      }
    }
    catch (Exception e)
    {
      e.getMessage();
    }
  }

  private void saveSearchingStateForPersistence()
  {
    try
    {
      if (mRidePrefs == null)
      {
        return;
      }
      SharedPreferences.Editor editor = mRidePrefs.edit();
      String rideId = mRidePrefs.getString("active_ride_id", "");
      // Genera un id provisional si todavía no hay carrera activa
      if (rideId.isEmpty())
      {
        rideId = "searching_" + System.currentTimeMillis();
        editor.putString("active_ride_id", rideId);
      }
      editor.putString("persisted_ride_id", rideId);
      editor.putString("persisted_ride_status", "searching");
      editor.putString("persisted_ride_message", "Buscando conductor...");
      editor.putLong("persisted_ride_timestamp", System.currentTimeMillis());
      editor.putBoolean("has_persisted_ride", true);
      editor.apply();
    }
    catch (Exception e)
    {
      // Error silencioso
    }
  }

  private void setupCancelReasonButtons()
  {
    if (mCancelReasonsDialog == null)
    {
      return;
    }
    RadioGroup reasonsGroup = mCancelReasonsDialog.findViewById(R.id.cancel_reasons_group);
    if (reasonsGroup == null)
    {
      return;
    }
    String[] reasonTexts = mActivity.getResources().getStringArray(R.array.cancel_reasons);
    String[] reasonKeys = {"change_of_mind", "wrong_address", "driver_not_appear", "personal_emergency", "other"};
    for (int i = 0; i < reasonTexts.length && i < reasonKeys.length; i++)
    {
      LinearLayout row = new LinearLayout(mActivity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.cancel_reason_padding),
                     mActivity.getResources().getDimensionPixelSize(R.dimen.cancel_reason_padding),
                     mActivity.getResources().getDimensionPixelSize(R.dimen.cancel_reason_padding),
                     mActivity.getResources().getDimensionPixelSize(R.dimen.cancel_reason_padding));

      RadioButton reasonButton = new RadioButton(mActivity);
      reasonButton.setText(reasonTexts[i]);
      reasonButton.setTextColor(Color.WHITE);
      reasonButton.setTextSize(16.0f);
      reasonButton.setTypeface(Typeface.DEFAULT_BOLD);
      reasonButton.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.cancel_reason_spacing), 0, 0, 0);
      reasonButton.setButtonTintList(ColorStateList.valueOf(Color.WHITE));

      GradientDrawable background = new GradientDrawable();
      background.setColor(Color.argb(30, 255, 255, 255));
      background.setCornerRadius(mActivity.getResources().getDimensionPixelSize(R.dimen.cancel_reason_spacing));
      background.setStroke(2, Color.argb(100, 255, 255, 255));
      row.setBackground(background);

      String reasonKey = reasonKeys[i];
      String reasonText = reasonTexts[i];
      row.setOnClickListener(new CancelReasonClickListener(this, reasonText, reasonKey, reasonButton, 0));
      reasonButton.setOnClickListener(view -> onCancelReasonSelected(reasonText, reasonKey, view));
      row.addView(reasonButton);
      reasonsGroup.addView(row);

      // Separador entre opciones
      if (i < reasonTexts.length - 1)
      {
        Space spacer = new Space(mActivity);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            mActivity.getResources().getDimensionPixelSize(R.dimen.cancel_reason_spacing)));
        reasonsGroup.addView(spacer);
      }
    }
    MaterialButton btnConfirm = mCancelReasonsDialog.findViewById(R.id.btn_confirm_cancel_reason);
    if (btnConfirm != null)
    {
      btnConfirm.setOnClickListener(new RideControllerClickListener(this, 3));
    }
  }

    private void setupPassengersAndOptions() {
        if (mRequestLayout == null)
            return;

        try {
            Spinner spinnerPassengers = mRequestLayout.findViewById(R.id.spinner_passengers);
            if (spinnerPassengers != null) {
                String[] passengerOptions = new String[10];
                for (int i = 0; i < 10; i++) {
                    passengerOptions[i] = String.valueOf(i + 1);
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item,
                        passengerOptions) {
                    @Override
                    public android.view.View getDropDownView(int position, android.view.View convertView,
                            android.view.ViewGroup parent) {
                        android.view.View view = super.getDropDownView(position, convertView, parent);
                        view.setBackgroundColor(ContextCompat.getColor(
                                SimpleRideController.getActivity(SimpleRideController.this),
                                R.color.colorBackgroundBlack));

                        if (view instanceof android.widget.TextView) {
                            android.widget.TextView textView = (android.widget.TextView) view;
                            textView.setGravity(android.view.Gravity.CENTER);
                            textView.setTextColor(ContextCompat.getColor(
                                    SimpleRideController.getActivity(SimpleRideController.this),
                                    R.color.colorCosmicOrangeDark));

                            int padding = (int) (8 * SimpleRideController.getActivity(SimpleRideController.this)
                                    .getResources().getDisplayMetrics().density);
                            textView.setPadding(padding, padding, padding, padding);
                        }
                        return view;
                    }

                    @Override
                    public android.view.View getView(int position, android.view.View convertView,
                            android.view.ViewGroup parent) {
                        android.view.View view = super.getView(position, convertView, parent);
                        if (view instanceof android.widget.TextView) {
                            android.widget.TextView textView = (android.widget.TextView) view;
                            textView.setGravity(android.view.Gravity.CENTER);
                            textView.setTextColor(ContextCompat.getColor(
                                    SimpleRideController.getActivity(SimpleRideController.this),
                                    R.color.colorCosmicOrangeDark));
                            textView.setTextSize(16);
                            textView.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                                    android.graphics.Typeface.NORMAL));
                        }
                        return view;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPassengers.setAdapter(adapter);

                spinnerPassengers.setSelection(0);

                spinnerPassengers.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view,
                            int position, long id) {
                        SimpleRideController.setSelectedPassengers(SimpleRideController.this, position + 1);
                        SimpleRideController.readSelectedPassengers(SimpleRideController.this);
                    }

                    @Override
                    public void onNothingSelected(android.widget.AdapterView<?> parent) {
                    }
                });
            }

            androidx.appcompat.widget.SwitchCompat switchFoodDelivery = mRequestLayout
                    .findViewById(R.id.switch_food_delivery);
            if (switchFoodDelivery != null) {
                switchFoodDelivery.setChecked(false);
                switchFoodDelivery
                        .setOnCheckedChangeListener(new SwitchCheckedListener(this, 0));
            }

            androidx.appcompat.widget.SwitchCompat switchOrderWithoutSeeing = mRequestLayout
                    .findViewById(R.id.switch_order_without_seeing);
            if (switchOrderWithoutSeeing != null) {
                switchOrderWithoutSeeing.setChecked(false);
                switchOrderWithoutSeeing.setOnCheckedChangeListener(
                        new SwitchCheckedListener(this, 1));
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @SuppressLint("SetTextI18n")
    private void setupPaymentMethods() {
        if (mRequestLayout == null)
            return;

        try {
            RadioGroup radioGroupPayment = mRequestLayout.findViewById(R.id.radio_group_payment);
            if (radioGroupPayment == null)
                return;

            String currentSelection = mSelectedPaymentMethod;

            radioGroupPayment.removeAllViews();

            String[] paymentMethods = { "CASH", "TRANSFER" };
            if (mHasWalletBalance && mWalletAmount > 0) {
                String[] paymentMethodsExtended = new String[paymentMethods.length + 1];
                System.arraycopy(paymentMethods, 0, paymentMethodsExtended, 0, paymentMethods.length);
                paymentMethodsExtended[paymentMethods.length] = "WALLET";
                paymentMethods = paymentMethodsExtended;
            }

            LayoutInflater inflater = LayoutInflater.from(mActivity);
            for (String method : paymentMethods) {
                View itemView = inflater.inflate(R.layout.payment_method_item, radioGroupPayment, false);

                // Limpiar cualquier texto predeterminado
                if (itemView instanceof android.widget.CompoundButton) {
                    ((android.widget.CompoundButton) itemView).setText("");
                }

                RadioButton radioButton = (RadioButton) itemView;
                radioButton.setId(View.generateViewId());

                // Asignar icono según método
                int drawableRes;
                if ("TRANSFER".equalsIgnoreCase(method))
                    drawableRes = R.drawable.ic_debito_controlled;
                else if ("WALLET".equalsIgnoreCase(method))
                    drawableRes = R.drawable.ic_wallet;
                else
                    drawableRes = R.drawable.ic_tarifa; // pago en efectivo

                // Forzar un tamaño específico para los iconos de pago
                try {
                    android.graphics.drawable.Drawable originalIcon = AppCompatResources
                            .getDrawable(mActivity, drawableRes);
                    if (originalIcon != null) {
                        // Forzar la altura del icono a 40dp
                        int fixedSize = (int) (40 * mActivity.getResources().getDisplayMetrics().density);

                        // Mantener la proporción original del icono
                        int originalWidth = originalIcon.getIntrinsicWidth();
                        int originalHeight = originalIcon.getIntrinsicHeight();
                        int finalWidth = fixedSize;

                        if (originalWidth > 0 && originalHeight > 0) {
                            float aspectRatio = (float) originalWidth / originalHeight;
                            // Asegurar que el ancho sea al menos 1
                            finalWidth = Math.max(1, (int) (aspectRatio * fixedSize));
                        }

                        originalIcon.setBounds(0, 0, finalWidth, fixedSize);
                        radioButton.setCompoundDrawables(null, originalIcon, null, null);
                    } else {
                        radioButton.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
                    }
                } catch (Exception e) {
                    radioButton.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
                }

                // Ajustar padding para el icono
                radioButton.setCompoundDrawablePadding(2);

                String displayName = getLocalizedPaymentMethodName(method);
                if ("WALLET".equalsIgnoreCase(method) && mWalletAmount > 0) {
                    String monto = formatWalletAmount(mWalletAmount);
                    displayName += "\n" + monto; // Saltar a otra línea
                }
                radioButton.setText(displayName);

                if ("WALLET".equalsIgnoreCase(method)) {
                    double originalPrice = getSelectedVehicleTypePrice();
                    boolean hasInsufficientBalance = mWalletAmount < originalPrice;
                    radioButton.setEnabled(!hasInsufficientBalance);

                    // Aplicar estilo visual desactivado si no hay suficiente balance
                    if (hasInsufficientBalance) {
                        radioButton.setAlpha(0.5f); // Hacer el RadioButton semitransparente
                    } else {
                        radioButton.setAlpha(1.0f); // Restaurar opacidad completa
                    }
                }

                // Asociar el método al RadioButton
                itemView.setTag(method);

                // Agregar el RadioButton al RadioGroup con peso igual
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        0, // Ancho 0 para distribución por peso
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        1.0f); // Peso igual para dividir el espacio equitativamente
                radioGroupPayment.addView(itemView, params);
            }

            // Listener de selección
            radioGroupPayment.setOnCheckedChangeListener(new PaymentMethodCheckedListener(this, 1));

            // Restaurar selección de manera segura
            boolean found = false;
            if (currentSelection != null) {
                for (int i = 0; i < radioGroupPayment.getChildCount(); i++) {
                    View child = radioGroupPayment.getChildAt(i);
                    String tag = (String) child.getTag();
                    if (currentSelection.equals(tag)) {
                        if (child instanceof RadioButton) {
                            RadioButton rb = (RadioButton) child;
                            if (rb.isEnabled() && rb.getId() != View.NO_ID) {
                                radioGroupPayment.check(rb.getId());
                                mSelectedPaymentMethod = currentSelection;
                                found = true;
                                break;
                            }
                        } else if (child.getId() != View.NO_ID) {
                            radioGroupPayment.check(child.getId());
                            mSelectedPaymentMethod = currentSelection;
                            found = true;
                            break;
                        }
                    }
                }
            }

            // Si no se encontró el método guardado, usar fallback a CASH
            if (!found) {
                for (int i = 0; i < radioGroupPayment.getChildCount(); i++) {
                    View child = radioGroupPayment.getChildAt(i);
                    if ("CASH".equals((String) child.getTag())) {
                        if (child instanceof RadioButton) {
                            RadioButton rb = (RadioButton) child;
                            if (rb.isEnabled() && rb.getId() != View.NO_ID) {
                                radioGroupPayment.check(rb.getId());
                                mSelectedPaymentMethod = "CASH";
                                break;
                            }
                        } else if (child.getId() != View.NO_ID) {
                            radioGroupPayment.check(child.getId());
                            mSelectedPaymentMethod = "CASH";
                            break;
                        }
                    }
                }
            }

            if (radioGroupPayment.getCheckedRadioButtonId() == -1 && radioGroupPayment.getChildCount() > 0) {
                for (int i = 0; i < radioGroupPayment.getChildCount(); i++) {
                    View child = radioGroupPayment.getChildAt(i);
                    if (child instanceof RadioButton) {
                        RadioButton rb = (RadioButton) child;
                        if (rb.isEnabled() && rb.getId() != View.NO_ID) {
                            radioGroupPayment.check(rb.getId());
                            mSelectedPaymentMethod = (String) child.getTag();
                            break;
                        }
                    } else {
                        if (child.getId() != View.NO_ID) {
                            radioGroupPayment.check(child.getId());
                            mSelectedPaymentMethod = (String) child.getTag();
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void setupRequestLayout() {
        MaterialButton btnRequest = mRequestLayout.findViewById(R.id.btn_request_travel);
        if (btnRequest != null) {
            btnRequest.setOnClickListener(new ButtonClickListener(this, btnRequest, 2));
        }

        MaterialButton btnCancel = mRequestLayout.findViewById(R.id.btn_cancel_update);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new ActionClickListener(this, 5));
        }

        RadioGroup radioGroupVehicleType = mRequestLayout.findViewById(R.id.radio_group_vehicle_type);
        if (radioGroupVehicleType != null) {
            radioGroupVehicleType.setOnCheckedChangeListener(new PaymentMethodCheckedListener(this, 0));
        }

    }

    private void showAllMapButtons() {
        try {
            // Ocultar todos los layouts de RideNavigation primero
            hideAllRideLayouts();

            // Mostrar botones del mapa usando MapButtonsController (solo los que usa el
            // sistema)
            Activity activity = mActivity;
            Fragment fragment;
            if (activity instanceof FragmentActivity) {
                fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                        .findFragmentById(R.id.map_buttons);
            } else {
                fragment = null;
            }

            if (fragment instanceof MapButtonsController) {
                MapButtonsController mapButtonsController = (MapButtonsController) fragment;
                // Mostrar solo los botones que usa el sistema
                View mapButtonsFragment = activity.findViewById(R.id.map_buttons);
                if (mapButtonsFragment != null) {
                    mapButtonsFragment.setVisibility(View.VISIBLE);
                }

                // Ocultar el botón del giroscopio
                View gyroButton = mapButtonsController.requireView().findViewById(R.id.gyro_button);
                if (gyroButton != null) {
                    gyroButton.setVisibility(View.GONE);
                }

                mapButtonsController.showButton(true, MapButtonsController.MapButtons.menu);
                mapButtonsController.showButton(true, MapButtonsController.MapButtons.bookmarks);
                mapButtonsController.showButton(true, MapButtonsController.MapButtons.myPosition);
                mapButtonsController.showButton(true, MapButtonsController.MapButtons.zoom);

                // Restaurar el banner de búsqueda si estaba oculto
                restoreSearchBanner();
            } else {

                // Fallback: mostrar botones directamente por ID (solo los que usa el sistema)
                showButtonDirectly(R.id.menu_button, "menú");
                showButtonDirectly(R.id.bookmarks_button, "favoritos");
                showButtonDirectly(R.id.bookmarks_button_medium, "favoritos (alternativo)");
                showButtonDirectly(R.id.my_position_button, "posición");
                showButtonDirectly(R.id.zoom_layout, "zoom");

                // Restaurar el banner de búsqueda si estaba oculto
                restoreSearchBanner();
            }

        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void showButtonDirectly(int buttonId, String buttonName) {
        View button = mActivity.findViewById(buttonId);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    private void showCancelButtonInAcceptedLayout() {
        try {
            if (mAcceptedLayout == null) {
                return;
            }

            MaterialButton btnCancel = mAcceptedLayout.findViewById(R.id.btn_cancel_ride);
            if (btnCancel != null) {
                btnCancel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void showCancelConfirmationDialog() {
        try {
            mCancelConfirmationDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            mCancelConfirmationDialog.setContentView(R.layout.dialog_cancel_confirmation);
            mCancelConfirmationDialog.setCancelable(false);
            mCancelConfirmationDialog.setCanceledOnTouchOutside(false);

            MaterialButton btnCancel = mCancelConfirmationDialog.findViewById(R.id.btn_cancel);
            MaterialButton btnKeep = mCancelConfirmationDialog.findViewById(R.id.btn_keep);

            if (btnCancel != null) {
                btnCancel.setOnClickListener(new ActionClickListener(this, 2));
            }

            if (btnKeep != null) {
                btnKeep.setOnClickListener(new ButtonClickListener(this, btnKeep, 0));
            }

            mCancelConfirmationDialog.show();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void showCancelReasonsDialog() {
        try {
            mCancelReasonsDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            mCancelReasonsDialog.setContentView(R.layout.dialog_cancel_reasons);
            mCancelReasonsDialog.setCancelable(false);
            mCancelReasonsDialog.setCanceledOnTouchOutside(false);

            setupCancelReasonButtons();

            startCancelStarAnimations(mCancelReasonsDialog);

            mCancelReasonsDialog.show();

            setGlobalCancelReasons(mCancelReasonsDialog);
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
            android.widget.Toast
                    .makeText(mActivity, "Error al mostrar opciones de cancelación: " + e.getMessage(),
                            android.widget.Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void showDriverRatingDialog() {
        try {
            Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_driver_rating);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            MaterialButton btnCloseAndVote = dialog.findViewById(R.id.btn_close_and_vote);
            if (btnCloseAndVote != null) {
                btnCloseAndVote.setOnClickListener(new DialogClickListener(this, dialog, 1));
            }

            MaterialButton btnCancelRating = dialog.findViewById(R.id.btn_cancel_rating);
            if (btnCancelRating != null) {
                btnCancelRating.setOnClickListener(new DialogClickListener(this, dialog, 2));
            }

            startRatingStarAnimations(dialog);

            dialog.show();
        } catch (Exception e) {
            e.getMessage();
            clearActiveRideInfo();
            showState("request");
        }
    }

    private void showRideSummaryDialog(JSONObject rideInfo) {
        try {
            if (rideInfo != null) {
                rideInfo.toString();
            }

            if (mSummaryDialogShown) {
                return;
            }
            mSummaryDialogShown = true;

            hideAllRideLayouts();

            Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_ride_summary);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            String clientName = rideInfo.optString("ride_client", "Cliente");
            String clientPhone = rideInfo.optString("client_phone", "N/A");
            double distance = rideInfo.optDouble("distance", 0.0);
            double duration = rideInfo.optDouble("duration", 0.0);
            int waitingMinutes = rideInfo.optInt("waiting_minutes", 0);
            String rateApplied = rideInfo.optString("rate_applied", "Tarifa Base");
            double price = rideInfo.optDouble("price", 0.0);

            String distanceTxt = String.format("%.1f km", distance);
            String durationTxt = String.format("%.1f min", duration);
            String waitingTxt = String.format("%d min", waitingMinutes);

            TextView tvClientName = dialog.findViewById(R.id.tv_client_name);
            if (tvClientName != null)
                tvClientName.setText(clientName);
            TextView tvClientPhone = dialog.findViewById(R.id.tv_client_phone);
            if (tvClientPhone != null)
                tvClientPhone.setText(clientPhone);

            TextView tvDistance = dialog.findViewById(R.id.tv_distance);
            if (tvDistance != null)
                tvDistance.setText(distanceTxt);
            TextView tvDuration = dialog.findViewById(R.id.tv_duration);
            if (tvDuration != null)
                tvDuration.setText(durationTxt);
            TextView tvWaitingTime = dialog.findViewById(R.id.tv_waiting_time);
            if (tvWaitingTime != null)
                tvWaitingTime.setText(waitingTxt);
            TextView tvRateApplied = dialog.findViewById(R.id.tv_rate_applied);
            if (tvRateApplied != null)
                tvRateApplied.setText(rateApplied);
            TextView tvTotalPrice = dialog.findViewById(R.id.tv_total_price);
            if (tvTotalPrice != null)
                tvTotalPrice.setText(String.format("$%.0f", price));

            configurePaymentBreakdown(dialog, rideInfo);

            try {
                JSONObject membership = rideInfo.optJSONObject("client_membership");
                if (membership != null && membership.has("name")) {
                    LinearLayout membershipBadge = dialog.findViewById(R.id.membership_badge);
                    TextView membershipName = dialog.findViewById(R.id.tv_membership_name);

                    if (membershipBadge != null && membershipName != null) {
                        membershipName.setText(membership.optString("name", ""));
                        membershipBadge.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
            }

            Button btnClose = dialog.findViewById(R.id.btn_close_summary);
            if (btnClose != null) {
                btnClose.setOnClickListener(new DialogClickListener(this, dialog, 0));
            }

            startSummaryStarAnimations(dialog);

            dialog.show();
        } catch (Exception e) {
            e.getMessage();
            clearActiveRideInfo();
            showState("request");
        }
    }

  static final int SEARCH_TIMEOUT_MS = 300000;

  // Static bridges used by helper classes outside this class.
  public static void dispatchRestoredRideState(SimpleRideController controller, String value) {
    controller.onRideStateRestored(value);
  }

  public static Activity getActivity(SimpleRideController controller) {
    return controller.mActivity;
  }

  public static void dispatchCancelReasonSelected(SimpleRideController controller, String reason, String detail,
                                                  RadioButton button, View view) {
    controller.onCancelReasonSelected(reason, detail, button, view);
  }

  public static String getCurrentState(SimpleRideController controller) {
    return controller.mCurrentState;
  }

  private void startRideLocationServiceIfNeeded() {
    try {
      if (mActivity != null) {
        RideLocationService.start(mActivity.getApplicationContext());
      }
    } catch (Exception e) {
    }
  }

  private void showSearchingDialog() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      ControllerActionRunnable action = new ControllerActionRunnable(this, 11);
      if (mActivity != null) {
        mActivity.runOnUiThread(action);
      } else {
        new Handler(Looper.getMainLooper()).post(action);
      }
      return;
    }

    if (mActivity == null || mActivity.isFinishing()) {
      return;
    }

    if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
      ensureTimeCountdownIsRunning();
      startDriverPhotoUpdateTimer();
      return;
    }

    try {
      Dialog globalDialog = getGlobalSearchingDialog();
      if (globalDialog != null && globalDialog.isShowing()) {
        mSearchingDialog = globalDialog;
        ensureTimeCountdownIsRunning();
        startDriverPhotoUpdateTimer();
        return;
      }
    } catch (Throwable t) {
    }

    if (mTimeCountdownHandler == null || mTimeCountdownRunnable == null) {
      mTimeRemaining = SEARCH_TIMEOUT_MS;
    }

    if (mCurrentLayout != null) {
      mCurrentLayout.setVisibility(View.GONE);
    }

    try {
      Dialog globalDialog = getGlobalSearchingDialog();
      if (globalDialog != null) {
        try {
          if (globalDialog.isShowing()) {
            globalDialog.dismiss();
          }
        } catch (Exception e) {
        }

        try {
          globalDialog.cancel();
        } catch (Exception e) {
        }

        setGlobalSearchingDialog(null);
      }

      mSearchingDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      mSearchingDialog.setContentView(R.layout.dialog_searching_driver);
      mSearchingDialog.setCancelable(false);
      mSearchingDialog.setCanceledOnTouchOutside(false);

      mSearchingDriverPicture = mSearchingDialog.findViewById(R.id.searching_driver_picture);
      mSearchingMessage = mSearchingDialog.findViewById(R.id.searching_message);
      mSearchingDriverName = mSearchingDialog.findViewById(R.id.searching_driver_name);
      mSearchingDriverStatusMessage = mSearchingDialog.findViewById(R.id.searching_driver_status_message);
      mSearchingVehicleClass = mSearchingDialog.findViewById(R.id.searching_vehicle_class);

      if (mSearchingDriverName != null) mSearchingDriverName.setVisibility(View.INVISIBLE);
      if (mSearchingDriverStatusMessage != null) mSearchingDriverStatusMessage.setVisibility(View.INVISIBLE);

      MaterialButton cancelButton = mSearchingDialog.findViewById(R.id.btn_cancel_search);
      if (cancelButton != null) {
        cancelButton.setOnClickListener(new ActionClickListener(this, 6));
      }

      mSearchingDialog.setOnDismissListener(d -> onSearchingDialogDismissed(d));

      mSearchingDialog.show();

      boolean shown = mSearchingDialog.isShowing();

      setGlobalSearchingDialog(mSearchingDialog);

      startStarAnimation(mSearchingDialog);
      startDriverPhotoUpdateTimer();

      try {
        long requestTime = 0;
        if (mRidePrefs != null) {
          requestTime = mRidePrefs.getLong("ride_request_time", 0);
        }
        if (requestTime > 0) {
          long elapsed = System.currentTimeMillis() - requestTime;
          mTimeRemaining = Math.max(0, SEARCH_TIMEOUT_MS - Math.max(0, elapsed));
        }
      } catch (Throwable t) {
      }

      if (mTimeCountdownHandler == null || mTimeCountdownRunnable == null) {
        startTimeCountdown();
      }

    } catch (Exception e) {
    }

    mCurrentState = "searching";
    mHasActiveRide = true;
    startRideLocationServiceIfNeeded();

    saveSearchingStateForPersistence();
  }

  private void startTimeCountdown() {
    if (mTimeCountdownHandler == null) {
      mTimeCountdownHandler = new Handler(Looper.getMainLooper());
    }

    if (mTimeCountdownRunnable == null) {
      mTimeCountdownRunnable = new Runnable() {
        @Override
        public void run() {
          try {
            if (SimpleRideController.getTimeRemaining(SimpleRideController.this) > 0) {
              SimpleRideController.runUpdateTimeDisplay(SimpleRideController.this);
              SimpleRideController controller = SimpleRideController.this;
              SimpleRideController.setTimeRemaining(controller, SimpleRideController.getTimeRemaining(controller) - 1000);
              if (SimpleRideController.getTimeCountdownHandler(SimpleRideController.this) != null) {
                SimpleRideController.getTimeCountdownHandler(SimpleRideController.this).postDelayed(this, 1000);
              }
            } else {
              SimpleRideController.runShowTimeoutDialog(SimpleRideController.this);
            }
          } catch (Exception e) {
          }
        }
      };
    }

    mTimeCountdownHandler.post(mTimeCountdownRunnable);
  }

  private void showTimeoutDialog() {
    try {
      persistTimeoutMetadata("local_timer");
      stopTimeCountdown();
      stopDriverPhotoUpdateTimer();

      mTimeoutDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      mTimeoutDialog.setContentView(R.layout.dialog_search_timeout);
      mTimeoutDialog.setCancelable(false);
      mTimeoutDialog.setCanceledOnTouchOutside(false);

      MaterialButton okButton = mTimeoutDialog.findViewById(R.id.btn_retry_search);
      MaterialButton closeButton = mTimeoutDialog.findViewById(R.id.btn_close_timeout);

      if (okButton != null) {
        okButton.setOnClickListener(new ButtonClickListener(this, okButton, 1));
      }

      if (closeButton != null) {
        closeButton.setOnClickListener(new ActionClickListener(this, 4));
      }
      mTimeoutDialog.show();
      setGlobalTimeout(mTimeoutDialog);

      if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
        mBlockReopenOnce = true;
        mSearchingDialog.dismiss();
      }

    } catch (Exception e) {
    }
  }

  private void showWalletPaymentWarningDialog(MaterialButton actionButton) {
    try {
      Dialog walletWarningDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      walletWarningDialog.setContentView(R.layout.dialog_wallet_warning);
      walletWarningDialog.setCancelable(false);
      walletWarningDialog.setCanceledOnTouchOutside(false);

      MaterialButton btnAcceptAndRequest = walletWarningDialog.findViewById(R.id.wallet_btn_accept);
      MaterialButton btnCancelPayment = walletWarningDialog.findViewById(R.id.wallet_btn_cancel);
      CheckBox checkboxAcceptTerms = walletWarningDialog.findViewById(R.id.wallet_checkbox);

      if (btnAcceptAndRequest != null) {
        btnAcceptAndRequest.setOnClickListener(new WalletWarningClickListener(this, checkboxAcceptTerms, walletWarningDialog, actionButton, 1));
      }

      if (btnCancelPayment != null) {
        btnCancelPayment.setOnClickListener(new DialogDismissClickListener(walletWarningDialog, 1));
      }

      startWalletStarAnimations(walletWarningDialog);

      walletWarningDialog.show();

    } catch (Exception e) {
      proceedWithRideRequest(actionButton);
    }
  }

  private void startWalletStarAnimations(Dialog dialog) {
    try {
      ImageView star1 = dialog.findViewById(R.id.wallet_star1);
      ImageView star2 = dialog.findViewById(R.id.wallet_star2);
      ImageView star3 = dialog.findViewById(R.id.wallet_star3);
      ImageView star4 = dialog.findViewById(R.id.wallet_star4);
      ImageView star5 = dialog.findViewById(R.id.wallet_star5);
      ImageView star6 = dialog.findViewById(R.id.wallet_star6);
      ImageView star7 = dialog.findViewById(R.id.wallet_star7);

      ImageView[] stars = {star1, star2, star3, star4, star5, star6, star7};

      for (int i = 0; i < stars.length; i++) {
        ImageView star = stars[i];
        if (star != null) {
          android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofFloat(star, "alpha", 0.3f, 1.0f);
          animator.setDuration(1000 + (i * 200));
          animator.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
          animator.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
          animator.setStartDelay(i * 300);
          animator.start();
        }
      }
    } catch (Exception e) {
    }
  }

  private void startSummaryStarAnimations(Dialog dialog) {
    try {
      int[] starIds = {
          R.id.star1,
          R.id.star2,
          R.id.star3,
          R.id.star4,
          R.id.star5,
          R.id.star6,
          R.id.star7
      };

      for (int i = 0; i < starIds.length; i++) {
        ImageView star = dialog.findViewById(starIds[i]);
        if (star != null) {
          android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofFloat(star, "alpha", 0.3f, 1.0f);
          animator.setDuration(1000 + (i * 200));
          animator.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
          animator.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
          animator.setStartDelay(i * 300);
          animator.start();
        }
      }
    } catch (Exception e) {
    }
  }

  private void startRatingStarAnimations(Dialog dialog) {
    try {
      int[] starIds = {
          R.id.star1,
          R.id.star2,
          R.id.star3,
          R.id.star4,
          R.id.star5,
          R.id.star6,
          R.id.star7
      };

      for (int i = 0; i < starIds.length; i++) {
        ImageView star = dialog.findViewById(starIds[i]);
        if (star != null) {
          ObjectAnimator animator = ObjectAnimator.ofFloat(star, "alpha", 0.3f, 1.0f);
          animator.setDuration(1000 + (i * 200));
          animator.setRepeatCount(ObjectAnimator.INFINITE);
          animator.setRepeatMode(ObjectAnimator.REVERSE);
          animator.setStartDelay(i * 300);
          animator.start();
        }
      }
    } catch (Exception e) {
    }
  }

  private void startCancelStarAnimations(Dialog dialog) {
    try {
      ImageView[] stars = {
          dialog.findViewById(R.id.cancel_star1),
          dialog.findViewById(R.id.cancel_star2),
          dialog.findViewById(R.id.cancel_star3),
          dialog.findViewById(R.id.cancel_star4),
          dialog.findViewById(R.id.cancel_star5),
          dialog.findViewById(R.id.cancel_star6),
          dialog.findViewById(R.id.cancel_star7)
      };

      for (int i = 0; i < stars.length; i++) {
        ImageView star = stars[i];
        if (star != null) {
          android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofFloat(star, "alpha", 0.3f, 1.0f);
          animator.setDuration(1000 + (i * 200));
          animator.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
          animator.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
          animator.setStartDelay(i * 300);
          animator.start();
        }
      }
    } catch (Exception e) {
    }
  }

  private void startStarAnimation(Dialog dialog) {
    if (dialog == null) {
      return;
    }

    try {
      ImageView star1 = dialog.findViewById(R.id.star1);
      ImageView star2 = dialog.findViewById(R.id.star2);
      ImageView star3 = dialog.findViewById(R.id.star3);
      ImageView star4 = dialog.findViewById(R.id.star4);
      ImageView star5 = dialog.findViewById(R.id.star5);
      ImageView star6 = dialog.findViewById(R.id.star6);
      ImageView star7 = dialog.findViewById(R.id.star7);

      if (star1 == null || star2 == null || star3 == null) {
        return;
      }

      animateStar(star1, 0L, 2000L);
      animateStar(star2, 500L, 2500L);
      animateStar(star3, 1000L, 1800L);
      animateStar(star4, 1500L, 2200L);
      animateStar(star5, 2000L, 1900L);
      animateStar(star6, 2500L, 2600L);
      animateStar(star7, 3000L, 2100L);
    } catch (Exception e) {
    }
  }

  private void startDriverPhotoUpdateTimer() {
    if (mDriverPhotoUpdateHandler == null) {
      mDriverPhotoUpdateHandler = new Handler(Looper.getMainLooper());
    }

    if (mDriverPhotoUpdateRunnable == null) {
      mDriverPhotoUpdateRunnable = new Runnable() {
        @Override
        public void run() {
          try {
            boolean hasActiveDriverData = false;

            try {
              if (SimpleRideController.getRidePrefs(SimpleRideController.this) != null) {
                String lastRideDataJson = SimpleRideController.getRidePrefs(SimpleRideController.this).getString("last_ride_data", null);
                if (lastRideDataJson != null && !lastRideDataJson.isEmpty()) {
                  JSONObject lastRideData = new JSONObject(lastRideDataJson);
                  String backendStatus = lastRideData.optString("status", "");
                  String driverName = lastRideData.optString("driver_name", "");
                  hasActiveDriverData = ("accepted".equals(backendStatus) || "in_progress".equals(backendStatus)) && !driverName.isEmpty();
                }
              }
            } catch (Exception e) {
            }

            try {
              boolean hasValidDriver = SimpleRideController.hasValidDriverFromLastInteraction(SimpleRideController.this);

              // Nearby drivers are only polled while no driver has taken the ride.
              if (!hasValidDriver && !hasActiveDriverData) {
                SimpleRideController.runUpdateDriverPhotoFromNearbyDrivers(SimpleRideController.this);
              }
              if (SimpleRideController.getDriverPhotoUpdateHandler(SimpleRideController.this) != null) {
                SimpleRideController.getDriverPhotoUpdateHandler(SimpleRideController.this).postDelayed(this, 10000);
              }
            } catch (Exception e) {
            }
          } catch (Exception e) {
          }
        }
      };
    }

    mDriverPhotoUpdateHandler.post(mDriverPhotoUpdateRunnable);
  }

  private void submitRatingToServer(float rating, String details, Dialog dialog) {
    try {
      String rideId = null;
      if (mRidePrefs != null) {
        rideId = mRidePrefs.getString("active_ride_id", null);
      }
      if (rideId == null || rideId.isEmpty()) {
        dialog.dismiss();
        performCompleteReset();
        return;
      }

      JSONObject ratingPayload = new JSONObject();
      ratingPayload.put("rating", (int) rating);
      ratingPayload.put("details", details);
      new ApiClient(mActivity).submitRating(rideId, ratingPayload, new RatingSubmissionCallback(this, dialog));
    } catch (Exception e) {
      mActivity.runOnUiThread(new ControllerDialogRunnable(this, 5, dialog));
    }
  }

  private void updateDriverInfo(String driverName, String driverPicture, String vehicleClass) {
    mCurrentDriverName = driverName;
    mCurrentDriverPicture = driverPicture;
    mCurrentVehicleClass = vehicleClass;

    boolean hasDriverPicture = !driverPicture.isEmpty();

    if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
      mActivity.runOnUiThread(new ControllerActionRunnable(this, 2));
    }
  }

  private void updateDriverInfoInDialog() {
    if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
        try {
            boolean hasPicture = !mCurrentDriverPicture.isEmpty();

            if (hasPicture && mSearchingDriverPicture != null) {
                try {
                    String imageData = mCurrentDriverPicture;
                    byte[] decodedBytes = null;

                    // Strip a data URI prefix such as "data:image/png;base64,".
                    if (imageData.contains(",")) {
                        imageData = imageData.substring(imageData.indexOf(",") + 1);
                    }

                    try {
                        decodedBytes = Base64.decode(imageData, Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                    }

                    if (decodedBytes != null && decodedBytes.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                        if (bitmap != null) {
                            if (bitmap.getWidth() > 240 || bitmap.getHeight() > 240) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, 240, 240, true);
                            }

                            mSearchingDriverPicture.setImageBitmap(bitmap);
                            mSearchingDriverPicture.setAlpha(1.0f);
                        } else {
                            fallbackToRikeraLogo();
                        }
                    } else {
                        fallbackToRikeraLogo();
                    }
                } catch (IllegalArgumentException e) {
                    fallbackToRikeraLogo();
                } catch (OutOfMemoryError e) {
                    fallbackToRikeraLogo();
                } catch (Exception e) {
                    fallbackToRikeraLogo();
                }
            } else {
                fallbackToRikeraLogo();
            }

            if (!mCurrentDriverName.isEmpty() && mSearchingDriverName != null) {
                mSearchingDriverName.setText(mCurrentDriverName);
                mSearchingDriverName.setVisibility(View.VISIBLE);
            } else if (mSearchingDriverName != null) {
                mSearchingDriverName.setVisibility(View.INVISIBLE);
            }

            if (!mCurrentVehicleClass.isEmpty() && mSearchingVehicleClass != null) {
                mSearchingVehicleClass.setText(mCurrentVehicleClass.toUpperCase());
                mSearchingVehicleClass.setVisibility(View.VISIBLE);
            } else if (mSearchingVehicleClass != null) {
                mSearchingVehicleClass.setVisibility(View.INVISIBLE);
            }

            if (mSearchingDriverStatusMessage != null) {
                if (!mCurrentDriverName.isEmpty()) {
                    String statusMessage = mCurrentDriverName + " está evaluando si acepta tu viaje";
                    mSearchingDriverStatusMessage.setText(statusMessage);
                    mSearchingDriverStatusMessage.setVisibility(View.VISIBLE);
                } else {
                    mSearchingDriverStatusMessage.setVisibility(View.INVISIBLE);
                }
            }

        } catch (Exception e) {
        }
    }
  }

  private void updateDriverPhotoFromNearbyDrivers(JSONArray nearbyDrivers) {
    try {
      if (nearbyDrivers != null && nearbyDrivers.length() > 0) {
        JSONObject firstDriver = nearbyDrivers.getJSONObject(0);
        String driverPicture = firstDriver.optString("driver_picture", "");
        String driverName = firstDriver.optString("driver_name", "");
        String vehicleClass = firstDriver.optString("vehicle_class", "");

        if (!driverPicture.isEmpty()) {
          updateDriverInfo(driverName, driverPicture, vehicleClass);
        } else {
          updateDriverPhotoFromNearbyDrivers(null);
        }
      } else {
        if (mActivity != null) {
          mActivity.runOnUiThread(new ControllerActionRunnable(this, 8));
        }
      }
    } catch (Exception e) {
    }
  }

  private void stopDriverPhotoUpdateTimer() {
    if (mDriverPhotoUpdateHandler != null) {
      if (mDriverPhotoUpdateRunnable != null) {
        mDriverPhotoUpdateHandler.removeCallbacks(mDriverPhotoUpdateRunnable);
        mDriverPhotoUpdateRunnable = null;
      }
    }
    mDriverPhotoUpdateHandler = null;
  }

  private void stopTimeCountdown() {
    if (mTimeCountdownHandler != null) {
      if (mTimeCountdownRunnable != null) {
        mTimeCountdownHandler.removeCallbacks(mTimeCountdownRunnable);
        mTimeCountdownRunnable = null;
      }
    }
    mTimeCountdownHandler = null;
  }

  private void updateDriverTitle() {
    if (mAcceptedLayout != null) {
      try {
        TextView titleView = mAcceptedLayout.findViewById(R.id.accepted_title);
        if (titleView != null) {
          titleView.setText(mActivity.getString(R.string.driver_on_the_way));
        }
      } catch (Exception e) {
      }
    }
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
      if (totalDistance < 1.0) {
        int meters = (int) Math.round(totalDistance * 1000);
        distanceText = meters + " m";
      } else {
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
      RadioGroup paymentGroup = mRequestLayout.findViewById(R.id.radio_group_payment);
      if (paymentGroup == null) return;
      
      double totalPrice = getSelectedVehicleTypePrice();
      
      // True only when the wallet option was enabled until now and gets disabled here
      boolean walletDisabled = false;
      
      for (int i = 0; i < paymentGroup.getChildCount(); i++) {
        View child = paymentGroup.getChildAt(i);
        if ("WALLET".equalsIgnoreCase((String) child.getTag()) && child instanceof RadioButton) {
          RadioButton walletButton = (RadioButton) child;
          
          if (mWalletAmount < totalPrice) {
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
      
      int waypointsCount = mRidePrefs.getInt("waypoints_count", 0);
      for (int i = 0; i < waypointsCount; i++) {
        editor.remove("waypoint_" + i + "_lat");
        editor.remove("waypoint_" + i + "_lon");
        editor.remove("waypoint_" + i + "_address");
      }
      editor.remove("waypoints_count");
      
      editor.apply();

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
    stopTimeCountdown();
    stopDriverPhotoUpdateTimer();
    dismissSearchingDialogSafely();
    closeAllRideDialogs();
    if (mContainer != null) {
      mContainer.removeAllViews();
    }
  }

  public void dismissSearchingDialogSafely() {
    if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
      mBlockReopenOnce = true;

      final Dialog dialogToClose = mSearchingDialog;
      final boolean runNow = (Looper.myLooper() == Looper.getMainLooper());

      Runnable closeTask = () -> {
        if (dialogToClose != null && dialogToClose.isShowing()) {
          dialogToClose.dismiss();
        }
      };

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
    
    mHasActiveRide = false;

    if (mActivity == null) {
      return;
    }
    if (MwmActivity.sIsGoingToBackground) {
      return;
    }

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
      long maxAge = 24 * 60 * 60 * 1000; 
      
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
            .findFragmentById(R.id.map_buttons);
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

      String rid = resolveRideIdFromStorage();
      if (!isValidRideIdentifier(rid) && rideData != null) {
        rid = extractRideIdFromObject(rideData);
      }
      if (isValidRideIdentifier(rid)) {
        e.putString("persisted_ride_id", rid);
      }

      e.putString("persisted_ride_status", "completed");
      e.putLong("persisted_ride_timestamp", System.currentTimeMillis());
      e.putBoolean("has_persisted_ride", true);
      e.apply();

    } catch (Exception ex) {

    }
  }

    /**
     * Procesa informaciÃ³n del conductor desde la respuesta del servidor
     */
    public void processDriverInfoFromServer(JSONObject serverResponse) {
        if (serverResponse == null) return;

        try {
            if (serverResponse.has("active_ride") && !serverResponse.isNull("active_ride")) {
                JSONObject activeRide = serverResponse.getJSONObject("active_ride");

                if (activeRide.has("driver_name") && !activeRide.isNull("driver_name")) {
                    String driverName = activeRide.getString("driver_name");
                    String driverPicture = activeRide.optString("driver_picture", "");
                    String vehicleClass = activeRide.optString("vehicle_class", "");

                    updateDriverData(serverResponse);
                    mHasValidDriverFromLastInteraction = true;

                    // Actualizar el ride_id si no estÃ¡ guardado y viene del servidor
                    try {
                        if (mRidePrefs != null) {
                            String currentRideId = mRidePrefs.getString("active_ride_id", null);
                            String serverRideId = activeRide.optString("ride_id", "");

                            if ((currentRideId == null || currentRideId.isEmpty() || "0".equals(currentRideId)) &&
                                serverRideId != null && !serverRideId.isEmpty() && !"0".equals(serverRideId)) {
                                // Guardar en mRidePrefs para consistencia con updateDriverData
                                mRidePrefs.edit().putString("active_ride_id", serverRideId).apply();
                                
                                // TambiÃ©n guardar en app_prefs
                                mActivity.getSharedPreferences("app_prefs", Activity.MODE_PRIVATE)
                                        .edit()
                                        .putString("active_ride_id", serverRideId)
                                        .apply();
                            }
                        }
                    } catch (Exception rideIdException) {
                        // Ignorado: el ride_id se puede recuperar mÃ¡s tarde
                    }
                    
                    String activeRideJson = activeRide.toString();
                    mRidePrefs.edit().putString("last_ride_data", activeRideJson).apply();

                    // Persistir estado server-side para restauraciÃ³n entre pantallas
                    saveRideStateForPersistence(activeRide);

                    try {
                        String currentStatus2 = activeRide.optString("status", "");
                        
                        if ("accepted".equals(currentStatus2)) {
                            // Solo mostrar accepted si no estamos ya en accepted
                            if (!"accepted".equals(mCurrentState)) {
                                showState(STATE_ACCEPTED);
                            }
                        } else if ("in_progress".equals(currentStatus2)) {
                            // Solo mostrar in_progress si no estamos ya en in_progress
                            if (!"in_progress".equals(mCurrentState)) {
                                showState(STATE_IN_PROGRESS);
                            }
                        } else {
                            // Solo restaurar si no hay una ruta construida, en construcciÃ³n o en planificaciÃ³n
                            RoutingController routingController = RoutingController.get();
                            if (routingController == null || !routingController.isBuilt() && !routingController.isBuilding() && !routingController.isPlanning()) {
                                restoreRideStateFromPersistence();
                            }
                        }
                    } catch (Exception stateException) {
                        // Ignorado: el estado se vuelve a procesar en la siguiente respuesta
                    }

                    // Actualizar informaciÃ³n del conductor
                    updateDriverInfo(driverName, driverPicture, vehicleClass);
                    return;
                }
            }

            // Sin conductor asignado: usar los conductores cercanos, si los hay
            if (serverResponse.has("nearby_drivers") && !serverResponse.isNull("nearby_drivers")) {
                updateDriverPhotoFromNearbyDrivers(serverResponse.getJSONArray("nearby_drivers"));
            } else {
                updateDriverPhotoFromNearbyDrivers(null);
            }
        } catch (JSONException e) {
            // Respuesta del servidor con formato inesperado
        }
    }
    
    
    /**
     * Resetea el controlador completamente
     */
    public void reset() {
        // Resetear completamente la informaciÃ³n del conductor
        clearActiveRideInfo();
        
        // Limpiar estado temporal
        mCurrentRideId = null;
        mHasActiveRide = false;
        
        // Resetear al estado inicial
        mCurrentState = STATE_REQUEST;
        mCurrentLayout = mRequestLayout;
        showState(STATE_REQUEST);
    }
    /**
     * Resetea Ãºnicamente los datos del conductor mostrados en el modal de espera (searching)
     * sin afectar la carrera activa ni estados guardados.
     */
    public void resetSearchingDriverInfo() {
        // Limpiar estado en memoria
        mHasValidDriverFromLastInteraction = false;
        mCurrentDriverName = "";
        mCurrentDriverPicture = "";
        mCurrentVehicleClass = "";
        // No limpiar referencia; basta con facilitar un estado neutro si el diÃ¡logo estÃ¡ abierto
        if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
            try {
                if (mSearchingDriverPicture != null) {
                    mSearchingDriverPicture.setImageResource(R.drawable.default_profile);
                    mSearchingDriverPicture.setAlpha(0.8f);
                }
                if (mSearchingDriverName != null) mSearchingDriverName.setVisibility(View.INVISIBLE);
                if (mSearchingVehicleClass != null) mSearchingVehicleClass.setVisibility(View.INVISIBLE);
                if (mSearchingDriverStatusMessage != null) mSearchingDriverStatusMessage.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                // Ignorado: el diÃ¡logo puede haberse cerrado mientras tanto
            }
        }
    }
    
    /**
     * Intenta restaurar el estado de la carrera desde persistencia
     */
    public boolean restoreActiveRideState() {
        if (mRidePrefs == null) {
            return false;
        }
        
        // Solo restaurar si hay una carrera activa guardada
        boolean hasActiveRide = mRidePrefs.getBoolean("has_persisted_ride", false);
        if (!hasActiveRide) {
            return false;
        }
        
        try {
            // Recuperar datos de la carrera activa
            String activeRideId = mRidePrefs.getString("active_ride_id", null);
            String rideStatus = mRidePrefs.getString("ride_status", null);
            float startLat = mRidePrefs.getFloat("route_start_lat", 0.0f);
            float startLon = mRidePrefs.getFloat("route_start_lon", 0.0f);
            float endLat = mRidePrefs.getFloat("route_end_lat", 0.0f);
            float endLon = mRidePrefs.getFloat("route_end_lon", 0.0f);
            String startAddress = mRidePrefs.getString("route_start_address", "");
            String endAddress = mRidePrefs.getString("route_end_address", "");
            String vehicleType = mRidePrefs.getString("selected_vehicle_type", "");
            String paymentMethod = mRidePrefs.getString("selected_payment_method", "");
            
            // Restaurar datos de la carrera
            mCurrentRideId = activeRideId;
            mSelectedVehicleType = vehicleType;
            mSelectedPaymentMethod = paymentMethod;
            mHasActiveRide = true;
            
            // Recuperar ruta
            RoutePoint restoredStartPoint = new RoutePoint(startLat, startLon, startAddress);
            RoutePoint restoredEndPoint = new RoutePoint(endLat, endLon, endAddress);
            
            // Restaurar todos los waypoints
            List<RoutePoint> restoredWaypoints = new ArrayList<>();
            int waypointCount = mRidePrefs.getInt("waypoints_count", 0);
            
            for (int i = 0; i < waypointCount; i++) {
                float waypointLat = mRidePrefs.getFloat("waypoint_" + i + "_lat", 0.0f);
                float waypointLon = mRidePrefs.getFloat("waypoint_" + i + "_lon", 0.0f);
                String waypointAddress = mRidePrefs.getString("waypoint_" + i + "_address", "");
                
                if (waypointLat != 0.0f && waypointLon != 0.0f) {
                    RoutePoint waypoint = new RoutePoint(waypointLat, waypointLon, waypointAddress);
                    restoredWaypoints.add(waypoint);
                }
            }
            
            // Notificar al listener para restaurar la ruta
            if (mEventListener != null) {
                mEventListener.onRestoreRoute(restoredStartPoint, restoredEndPoint, restoredWaypoints);
            }
            
            // Mostrar el estado correspondiente
            if (STATE_ACCEPTED.equals(rideStatus)) {
                showState(STATE_ACCEPTED);
            } else if (STATE_IN_PROGRESS.equals(rideStatus)) {
                showState(STATE_IN_PROGRESS);
            }
            
            return true;
            
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Restaura el estado de la carrera desde SharedPreferences usando las claves persisted_ride_*
     */
    public boolean restoreRideStateFromPersistence() {
        
        try {
            // Marcar que estamos iniciando una restauraciÃ³n
            mIsRestoringFromPersistence = true;
            
        if (mRidePrefs == null) {
                mIsRestoringFromPersistence = false;
                return false;
            }
            
            // Solo restaurar si hay una carrera activa guardada
            boolean hasActiveRide = mRidePrefs.getBoolean("has_persisted_ride", false);
            if (!hasActiveRide) {
                return false;
            }
            
            // Leer los datos guardados por separado
            String rideId = mRidePrefs.getString("persisted_ride_id", "");
            String rideStatus = mRidePrefs.getString("persisted_ride_status", "");
            long timestamp = mRidePrefs.getLong("persisted_ride_timestamp", 0);
            
            // Verificar que la carrera no sea muy antigua (mÃ¡s de 24 horas)
            long currentTime = System.currentTimeMillis();
            long twentyFourHoursAgo = currentTime - (24 * 60 * 60 * 1000);
            if (timestamp < twentyFourHoursAgo) {
                clearPersistedRideState();
                return false;
            }
            
            // Asegurar que los layouts estÃ©n inicializados
            if (mRequestLayout == null || mAcceptedLayout == null || mInProgressLayout == null) {
                initializeLayouts();
            }
            
            // Asegurar que el contenedor padre tambiÃ©n sea visible
            if (mContainer != null) {
                mContainer.setVisibility(View.VISIBLE);
                View parent = (ViewGroup) mContainer.getParent();
                if (parent != null) {
                    // Asegurar que el padre tambiÃ©n sea visible
                    if (parent.getVisibility() == View.GONE) {
                        parent.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                return false;
            }
            
            // Guardar el ride_id para uso posterior
            String activeRideId = rideId;
            mRidePrefs.edit().putString("active_ride_id", activeRideId).apply();
            
            // Restaurar ruta si existe
            restoreRouteFromPersistence();
            
            // Procesar segÃºn el estado guardado
            switch (rideStatus) {
                case "searching":
                case "requested":
                case "offered":
                    mHasActiveRide = true;
                    mCurrentState = "searching";
                    if (!isSearchingDialogOpen()) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new ControllerActionRunnable(this, 4));
                        } else {
                            showSearchingDialog();
                        }
                    }
                    break;
                    
                case "accepted":
                    mHasActiveRide = true;
                    mCurrentLayout = mAcceptedLayout;
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new ControllerActionRunnable(this, 5));
                    }
                    break;
                    
                case "in_progress":
                    mHasActiveRide = true;
                    // Usar el layout de accepted ya que incluye la informaciÃ³n completa del conductor
                    mCurrentLayout = mAcceptedLayout;
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new ControllerActionRunnable(this, 6));
                    }
                    break;

                case "completed":
                    mHasActiveRide = false;
                    JSONObject rideDataForRating = getPersistedRideSnapshot();
                    RadioCheckRunnable showRatingRestoreTask = new RadioCheckRunnable(this, 4, rideDataForRating);
                    if (mActivity != null) {
                        mActivity.runOnUiThread(showRatingRestoreTask);
                    } else {
                        showRatingRestoreTask.run();
                    }
                    break;

                case "cancelled":
                    mHasActiveRide = false;
                    // Obtener razÃ³n del servidor si estÃ¡ disponible
                    String serverCancellationReason = mRidePrefs.getString("server_cancellation_reason", mRidePrefs.getString("cancellation_reason", ""));
                    // Ocultar loader inmediatamente cuando se detecta cancelaciÃ³n
                    hideRideLoadingSplash();
                    
                    // TambiÃ©n ocultar el splash desde MwmActivity
                    if (mActivity instanceof MwmActivity) {
                        MwmActivity mwmActivity = (MwmActivity) mActivity;
                        
                        mwmActivity.dismissRideLoadingSplash();
                        
                        // Cancelar timeouts de restauraciÃ³n si hay cancelaciÃ³n
                        mwmActivity.cancelRideRestoreTimeout();
                    }
                    
                    CancellationReasonTask showDialogTask = new CancellationReasonTask(this, serverCancellationReason, 0);
                    if (mActivity != null) {
                        mActivity.runOnUiThread(showDialogTask);
                    } else {
                        showDialogTask.run();
                    }
                    break;
                    
                default:
                    return false;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new ControllerActionRunnable(this, 7), 1000);
            return true;
            
        } catch (Exception e) {
            mIsRestoringFromPersistence = false;
            return false;
        }
    }
    
    /**
     * Guarda el estado actual de la carrera para persistencia
     */
    public void saveRideStateForPersistence(JSONObject rideData) {
        try {
            if (mRidePrefs == null || rideData == null) {
                return;
            }
            
            SharedPreferences.Editor editor = mRidePrefs.edit();
            
            // Guardar datos bÃ¡sicos de la carrera
            String rideId = rideData.optString("ride_id", "");
            String status = rideData.optString("status", "");
            String message = rideData.optString("message", "");
            long timestamp = System.currentTimeMillis();
            
            editor.putString("persisted_ride_id", rideId);
            editor.putString("persisted_ride_status", status);
            editor.putString("persisted_ride_message", message);
            editor.putLong("persisted_ride_timestamp", timestamp);
            editor.remove("timeout_last_ride_id");
            
            // Guardar datos adicionales si estÃ¡n disponibles
            if (rideData.has("driver_name")) {
                editor.putString("persisted_driver_name", rideData.optString("driver_name", ""));
                editor.putString("persisted_driver_picture", rideData.optString("driver_picture", ""));
                editor.putString("persisted_vehicle_class", rideData.optString("vehicle_class", ""));
                editor.putString("persisted_vehicle_plate", rideData.optString("vehicle_plate", ""));
                editor.putString("persisted_driver_phone", rideData.optString("driver_phone", ""));
                editor.putFloat("persisted_driver_rating", (float) rideData.optDouble("driver_rating", 0.0));
			}
			
            if (rideData.has("estimated_fare")) {
                editor.putString("persisted_estimated_fare", rideData.optString("estimated_fare", ""));
            }
            
            if (rideData.has("estimated_distance")) {
                editor.putString("persisted_estimated_distance", rideData.optString("estimated_distance", ""));
            }
            
            if (rideData.has("estimated_duration")) {
                editor.putString("persisted_estimated_duration", rideData.optString("estimated_duration", ""));
            }
            
            // Guardar coordenadas para el mapa
            if (rideData.has("driver_lat") && rideData.has("driver_lon")) {
                editor.putFloat("persisted_driver_lat", (float) rideData.optDouble("driver_lat", 0.0));
                editor.putFloat("persisted_driver_lon", (float) rideData.optDouble("driver_lon", 0.0));
            }
            
            editor.putBoolean("has_persisted_ride", true);
            editor.apply();
            
        } catch (Exception e) {
        }
    }

    // Persistir ride_id proveniente del servidor
    public void persistRideIdFromServer(JSONObject dataObj, JSONObject sourceObj, String fallbackRideId) {
        try {
            String extractedId = extractRideIdFromPayload(dataObj, sourceObj);
            persistRideIdIfValid(extractedId, fallbackRideId);
        } catch (Exception e) {
            // Ignorado: el ride_id se vuelve a intentar con el siguiente mensaje
        }
    }

		// Persistencia de cancelaciÃ³n cuando el servidor notifica oferta cancelada
		public void persistServerCancellation(String cancellationReason, JSONObject rideData) {
			try {
				if (mRidePrefs == null) return;
				SharedPreferences.Editor editor = mRidePrefs.edit();
				// Guardar snapshot si existe
				if (rideData != null) {
					editor.putString("last_ride_data", rideData.toString());
				}
                // Asegurar ride_id vÃ¡lido antes de cancelar
                String currentRideId = resolveRideIdFromStorage();
                if (!isValidRideIdentifier(currentRideId) && rideData != null) {
                    String derivedRideId = extractRideIdFromObject(rideData);
                    if (isValidRideIdentifier(derivedRideId)) {
                        currentRideId = derivedRideId;
                    }
                }
                if (isValidRideIdentifier(currentRideId)) {
                    editor.putString("persisted_ride_id", currentRideId);
                }
				editor.putString("persisted_ride_status", "cancelled");
				editor.putLong("persisted_ride_timestamp", System.currentTimeMillis());
				editor.putBoolean("has_persisted_ride", true);
				if (cancellationReason != null && !cancellationReason.isEmpty()) {
					editor.putString("server_cancellation_reason", cancellationReason);
					editor.putString("cancellation_reason", cancellationReason);
				}
				editor.apply();
			} catch (Exception e) {
				// Ignorado: la cancelaciÃ³n no se pudo persistir
			}
		}

    /**
     * Define el listener para eventos de la carrera
     */
    public void setEventListener(OnRideEventListener listener) {
        mEventListener = listener;
    }
    
    /**
     * Configura el mÃ©todo de pago seleccionado
     */
    public void setSelectedPaymentMethod(String paymentMethod) {
        if (paymentMethod != null && !paymentMethod.isEmpty()) {
            mSelectedPaymentMethod = paymentMethod;
        }
    }

    public void setWalletAmount(double walletAmount) {
        mWalletAmount = Math.max(0.0d, walletAmount);
        // Reconstruir menÃº de pagos si estamos en estado request
        if (mRequestLayout != null && mRequestLayout.getVisibility() == View.VISIBLE) {
            setupPaymentMethods();
        }
    }
    
    /**
     * Configura los tipos de vehÃ­culos desde el RoutingBottomMenuController
     */
    public void setupVehicleTypes() {
        // Intentar obtener el RoutingBottomMenuController desde MwmActivity
        RoutingPriceCalculator calculator = null;
        if (mActivity instanceof MwmActivity) {
            MwmActivity mwmActivity = (MwmActivity) mActivity;
            RoutingBottomMenuController routingController = mwmActivity.getRoutingBottomMenuController();
            if (routingController != null) {
                calculator = routingController.getPriceCalculator();
            }
        }
        setupVehicleTypes(calculator);
    }

    /**
     * Muestra el layout actual
     */
    public void show() {
        // Asegurar que el contenedor principal sea visible
        if (mContainer != null) {
            mContainer.setVisibility(View.VISIBLE);
        }
        
        if (mCurrentLayout != null) {
            mCurrentLayout.setVisibility(View.VISIBLE);
            mCurrentLayout.bringToFront();
            mCurrentLayout.requestLayout();
            // Asegurar de nuevo que estÃ© encima de mapa, splash y otros bloqueantes
            if (mContainer != null) {
                mContainer.bringChildToFront(mCurrentLayout);
            }
            // Asegurar que tenga elevaciÃ³n
            mCurrentLayout.setElevation(50.0f);
            
            mCurrentLayout.setClickable(false); // El layout en sÃ­ no es clickeable, solo sus botones
            mCurrentLayout.setFocusable(false); // El layout en sÃ­ no es focusable, solo sus botones
            mCurrentLayout.setFocusableInTouchMode(false);
            
            mCurrentLayout.setOnTouchListener(new LayoutTouchListener());
            
            // Verificar estado del layout
            mCurrentLayout.getVisibility();
            
            // Verificar estado del contenedor padre
            if (mContainer != null) {
                mContainer.getVisibility();
                mCurrentLayout.getElevation();
                
                // Verificar que el layout estÃ© en el orden correcto
                int childCount = mContainer.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = mContainer.getChildAt(i);
                    if (child == mCurrentLayout) {
                        break;
                    }
                }
                
                View parent = (ViewGroup) mContainer.getParent();
                if (parent != null) {
                    // Asegurar que el padre tambiÃ©n sea visible
                    if (parent.getVisibility() == View.GONE) {
                        parent.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // Si no hay layout actual, elegir uno basado en el estado
            if (mCurrentState != null) {
                if (mCurrentState.equals(STATE_REQUEST) && mRequestLayout != null) {
                    mCurrentLayout = mRequestLayout;
                    mCurrentLayout.setVisibility(View.VISIBLE);
                    mCurrentLayout.bringToFront();
                    mCurrentLayout.requestLayout();
                } else if (mCurrentState.equals(STATE_ACCEPTED) && mAcceptedLayout != null) {
                    mCurrentLayout = mAcceptedLayout;
                    mCurrentLayout.setVisibility(View.VISIBLE);
                    mCurrentLayout.bringToFront();
                    mCurrentLayout.requestLayout();
                } else if (mCurrentState.equals(STATE_IN_PROGRESS) && mAcceptedLayout != null) {
                    mCurrentLayout = mAcceptedLayout;
                    mCurrentLayout.setVisibility(View.VISIBLE);
                    mCurrentLayout.bringToFront();
                    mCurrentLayout.requestLayout();
                }
            }
        }
    }

    
    /**
     * Muestra un diÃ¡logo con la razÃ³n de cancelaciÃ³n recibida del servidor
     */
    public void showCancellationReasonDialog(String cancellationReason) {
        try {
            if (mActivity == null) {
                return;
            }
            
            // No mostrar dialog por timeout
            if ("Tiempo limite alcanzado. Intente de nuevo.".equals(cancellationReason)) {
                return;
            }
            
            // Si ya estamos mostrando el mismo dialog, no hacer nada
            if (mIsShowingCancellationDialog && mCancellationReasonDialog != null && mCancellationReasonDialog.isShowing()) {
                // Verificar si es el mismo mensaje
                TextView reasonTextView = mCancellationReasonDialog.findViewById(R.id.cancellation_reason_text);
                if (reasonTextView != null) {
                    String currentReason = reasonTextView.getText().toString();
                    if (currentReason.equals(cancellationReason)) {
                        return;
                    } else {
                        mCancellationReasonDialog.dismiss();
                        mCancellationReasonDialog = null;
                        mIsShowingCancellationDialog = false;
                    }
                } else {
                    return;
                }
            }
            
            // Cerrar el dialog anterior si existe
            if (mCancellationReasonDialog != null && mCancellationReasonDialog.isShowing()) {
                mCancellationReasonDialog.dismiss();
                mCancellationReasonDialog = null;
            }
            
            // Marcar que estamos mostrando el dialog
            mIsShowingCancellationDialog = true;
            
            // Crear dialog fullscreen con el layout personalizado
            mCancellationReasonDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            mCancellationReasonDialog.setContentView(R.layout.dialog_cancellation_reason);
            mCancellationReasonDialog.setCancelable(false); // No permitir cerrar tocando fuera
            mCancellationReasonDialog.setCanceledOnTouchOutside(false);
            
            // Configurar el texto de la razÃ³n
            TextView reasonTextView = mCancellationReasonDialog.findViewById(R.id.cancellation_reason_text);
            if (reasonTextView != null) {
                reasonTextView.setText(cancellationReason);
            }
            
            // Configurar el botÃ³n de cerrar
            MaterialButton closeButton = mCancellationReasonDialog.findViewById(R.id.btn_close_cancellation);
            if (closeButton != null) {
                closeButton.setOnClickListener(new ActionClickListener(this, 11));
            }
            
            // Mostrar el dialog en el hilo de UI
            if (mActivity != null) {
                mActivity.runOnUiThread(new ControllerActionRunnable(this, 21));
            } else {
                mIsShowingCancellationDialog = false; // Resetear si no se pudo mostrar
            }
            
        } catch (Exception e) {
            mIsShowingCancellationDialog = false; // Resetear en caso de error
        }
    }

  public void showMapButtonsForPlacePage() {
    isVisible();
    MwmActivity activity;
    try {
      View blockingView = mActivity.findViewById(R.id.blocking_view);
      if (blockingView != null && blockingView.getVisibility() == View.VISIBLE) {
        return;
      }
      if (mCurrentLayout != null && mCurrentLayout.getVisibility() == View.VISIBLE) {
        return;
      }
      if (mHasActiveRide) {
        return;
      }
      if (mCurrentState != null && !mCurrentState.equals("request")) {
        return;
      }
      Fragment buttonsFragment;
      if (mActivity instanceof FragmentActivity) {
        buttonsFragment = ((FragmentActivity) mActivity).getSupportFragmentManager().findFragmentById(R.id.map_buttons);
      } else {
        buttonsFragment = null;
      }
      if (buttonsFragment instanceof MapButtonsController) {
        MapButtonsController controller = (MapButtonsController) buttonsFragment;
        View buttonsFrame = mActivity.findViewById(R.id.map_buttons);
        if (buttonsFrame != null) {
          buttonsFrame.setVisibility(View.VISIBLE);
        }
        View hiddenButton = controller.requireView().findViewById(R.id.gyro_button);
        if (hiddenButton != null) {
          hiddenButton.setVisibility(View.GONE);
        }
        controller.showButton(true, MapButtonsController.MapButtons.menu);
        controller.showButton(true, MapButtonsController.MapButtons.bookmarks);
      } else {
        View buttonsFrame = mActivity.findViewById(R.id.map_buttons_frame);
        if (buttonsFrame != null) {
          buttonsFrame.setVisibility(View.VISIBLE);
        }
        View menuButton = mActivity.findViewById(R.id.menu_button);
        if (menuButton == null) {
          menuButton = mActivity.findViewById(R.id.btn_menu);
        }
        if (menuButton != null) {
          menuButton.setVisibility(View.VISIBLE);
        }
      }
      View searchBox = mActivity.findViewById(R.id.search_box_red_line);
      if (searchBox == null) {
        return;
      }
      searchBox.setVisibility(View.VISIBLE);
      if (!(mActivity instanceof MwmActivity)) {
        return;
      }
      activity = (MwmActivity) mActivity;
    } catch (Exception e) {
      e.getMessage();
      return;
    }
    // The banner refresh is a private method of MwmActivity, so it is reached through reflection
    try {
      Method method = activity.getClass().getDeclaredMethod("updateSearchBannerVisibility");
      method.setAccessible(true);
      method.invoke(activity);
    } catch (Exception ignore) {
    }
  }

  public void showRideLoadingSplash() {
    try {
      if (mActivity == null) return;
      if (mRideLoadingSplash != null && mRideLoadingSplash.isShowing()) {
        mRideLoadingSplash.dismiss();
      }
      mRideLoadingSplash = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      mRideLoadingSplash.setContentView(R.layout.dialog_ride_loading_splash);
      mRideLoadingSplash.setCancelable(false);
      mRideLoadingSplash.setCanceledOnTouchOutside(false);
      mRideLoadingSplash.show();
      setGlobalRideSplash(mRideLoadingSplash);
    } catch (Exception e) {
    }
  }

  /**
   * Switches the panel to a state. Called off the main thread, the whole switch is posted through
   * runOnUiThread, so it lands after this method has returned.
   */
  public void showState(String state)
  {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mActivity.runOnUiThread(() -> showState(state));
      return;
    }
    if (!"searching".equals(state)) {
      dismissSearchingDialogSafely();
    }

    if (mCurrentState != null && mCurrentState.equals(state) && !"searching".equals(state))
    {
      if ("request".equals(state)) {
        try {
          describeBg(mRequestLayout);
        } catch (Throwable ignore) {}
      }
      return;
    }

    // Captured once. Past the post at the top it is always true, so every later view mutation runs
    // inline.
    boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();

    if (mCurrentLayout != null)
    {
      if (isMainThread) {
        mCurrentLayout.setVisibility(View.GONE);
      } else {
        mActivity.runOnUiThread(new ControllerActionRunnable(this, 14));
      }
    }

    switch (state)
    {
      case "searching":
        try {
          RideLocationService.start(mActivity.getApplicationContext());
        } catch (Throwable ignore) {
        }

        showSearchingDialog();

        mCurrentState = state;
        mHasActiveRide = true;

        hideMapButtonsForPlacePage();
        return;
      case "accepted":
        hideMapButtonsForPlacePage();

        forceNoDarkDeep(mAcceptedLayout);

        if (mAcceptedLayout == null) {
          initializeLayouts();
        }
        if (isMainThread) {
          executeAcceptedStateTransition(state);
        } else {
          mActivity.runOnUiThread(new CancellationReasonTask(this, state, 2));
        }
        break;

      case "in_progress":
        hideMapButtonsForPlacePage();

        forceNoDarkDeep(mAcceptedLayout);

        if (mAcceptedLayout == null) {
          initializeLayouts();
        }

        if (mSearchingDialog != null) {
          if (mSearchingDialog.isShowing()) {
            mSearchingDialog.dismiss();
          }
          mSearchingDialog = null;
        }

        stopTimeCountdown();
        stopDriverPhotoUpdateTimer();

        mCurrentLayout = mAcceptedLayout;

        hideUnnecessaryElementsForAcceptedRide();

        if (mAcceptedLayout != null) {
          if (isMainThread)
          {
            hideCancelButtonInAcceptedLayout();
          } else {
            mActivity.runOnUiThread(new ControllerActionRunnable(this, 17));
          }
        }

        if (mAcceptedLayout != null) {
          if (isMainThread) {
            mAcceptedLayout.setVisibility(View.VISIBLE);
          } else {
            mActivity.runOnUiThread(new ControllerActionRunnable(this, 18));
          }
          try {
            if (mContainer != null) {
              if (mContainer.getVisibility() != View.VISIBLE) {
                mContainer.setVisibility(View.VISIBLE);
              }
              ViewParent parent = mContainer.getParent();
              if (parent instanceof ViewGroup) {
                ViewGroup swipeLayout = (ViewGroup) parent;
                if (swipeLayout.getVisibility() != View.VISIBLE) {
                  swipeLayout.setVisibility(View.VISIBLE);
                }
                swipeLayout.bringToFront();
                swipeLayout.requestLayout();
              }
            }
            mAcceptedLayout.bringToFront();
            mAcceptedLayout.requestLayout();
          } catch (Exception e) {
            e.getMessage();
          }

          try {
            View mainInfoLayout = mActivity.findViewById(R.id.layout_ride_requested);
            if (mainInfoLayout != null && mainInfoLayout.getVisibility() != View.GONE) {
              mainInfoLayout.setVisibility(View.GONE);
            }
          } catch (Exception e) {
            e.getMessage();
          }

          try {
            View searchBox = mActivity.findViewById(R.id.search_box_red_line);
            if (searchBox != null) {
              searchBox.setVisibility(View.GONE);
            }
            View basemap = mActivity.findViewById(R.id.basemap);
            if (basemap != null) {
              basemap.setVisibility(View.GONE);
            }
          } catch (Exception e) {
            e.getMessage();
          }

          hideMapButtonsForPlacePage();
        }

        // Rebuild the route if it was lost, e.g. after the app was restarted mid-ride
        try {
          RoutingController rc = RoutingController.get();
          if (rc == null || !rc.isBuilt()) {
            restoreRouteFromPersistence();
          }
        } catch (Exception e) {
          e.getMessage();
        }
        break;

      case "completed":
        showAllMapButtons();

        if (mSearchingDialog != null) {
          if (mSearchingDialog.isShowing()) {
            mSearchingDialog.dismiss();
          }
          mSearchingDialog = null;
        }
        if (mTimeoutDialog != null) {
          if (mTimeoutDialog.isShowing()) {
            mTimeoutDialog.dismiss();
          }
          mTimeoutDialog = null;
        }
        if (mCancelReasonsDialog != null) {
          if (mCancelReasonsDialog.isShowing()) {
            mCancelReasonsDialog.dismiss();
          }
          mCancelReasonsDialog = null;
        }
        stopTimeCountdown();
        stopDriverPhotoUpdateTimer();

        if (mEventListener != null) {
          mEventListener.onCancelRide();
        }

        try {
          String savedRideData = mRidePrefs.getString("last_ride_data", null);
          if (savedRideData != null) {
            JSONObject fallbackRideData = new JSONObject(savedRideData);

            mActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                runShowRideSummaryDialog(SimpleRideController.this, fallbackRideData);
              }
            });

            mCurrentState = state;
            mHasActiveRide = false;
          } else {
            performCompleteReset();
          }
        } catch (Exception e) {
          e.getMessage();
          performCompleteReset();
        }
        break;
      case "cancelled":
        showAllMapButtons();

        if (mSearchingDialog != null) {
          if (mSearchingDialog.isShowing()) {
            mSearchingDialog.dismiss();
          }
          mSearchingDialog = null;
        }
        if (mTimeoutDialog != null) {
          if (mTimeoutDialog.isShowing()) {
            mTimeoutDialog.dismiss();
          }
          mTimeoutDialog = null;
        }
        if (mCancelReasonsDialog != null) {
          if (mCancelReasonsDialog.isShowing()) {
            mCancelReasonsDialog.dismiss();
          }
          mCancelReasonsDialog = null;
        }
        stopTimeCountdown();
        stopDriverPhotoUpdateTimer();
        clearActiveRideInfo();

        mCurrentLayout = mRequestLayout;
        mCurrentState = "request";
        mHasActiveRide = false;

        if (mActivity instanceof MwmActivity) {
          MwmActivity mainActivity = (MwmActivity) mActivity;
          RoutingBottomMenuController routingController = mainActivity.getRoutingBottomMenuController();
          if (routingController != null) {
            routingController.syncActiveRideState();

            MapFragment mapFragment = mainActivity.mMapFragment;
            if (mapFragment != null) {
              mapFragment.updateTouchListenerForRideState(false);
            }
          }
        }

        if (mEventListener != null) {
          mEventListener.onCancelRide();
        }
        break;

      case "request":
        mCurrentLayout = mRequestLayout;
        describeBg(mRequestLayout);
        forceNoDarkDeep(mRequestLayout);
        describeBg(mRequestLayout);

        try {
          RideLocationService.stop(mActivity.getApplicationContext());
        } catch (Throwable ignore) {
        }

        if (mCurrentLayout != null && mCurrentLayout.getParent() == null) {
          if (isMainThread) {
            mContainer.addView(mCurrentLayout);
          } else {
            mActivity.runOnUiThread(new ControllerActionRunnable(this, 15));
          }
        }
        if (isMainThread) {
          hideMapButtonsForPlacePage();
        } else {
          mActivity.runOnUiThread(new ControllerActionRunnable(this, 16));
        }
        break;
      default:
        mCurrentLayout = null;
        return;
    }

    if (mCurrentLayout != null) {
      Runnable show = new CancellationReasonTask(this, state, 3);
      if (isMainThread) {
        show.run();
      } else {
        mActivity.runOnUiThread(show);
      }
    }
  }

  public void showStateWithRideData(String state, JSONObject rideData)
  {
    if (rideData != null) {
      rideData.toString();
    }

    if (state.equals("completed"))
    {
      if (mSearchingDialog != null) {
        if (mSearchingDialog.isShowing()) {
          mSearchingDialog.dismiss();
        }
        mSearchingDialog = null;
      }
      if (mTimeoutDialog != null) {
        if (mTimeoutDialog.isShowing()) {
          mTimeoutDialog.dismiss();
        }
        mTimeoutDialog = null;
      }
      if (mCancelReasonsDialog != null) {
        if (mCancelReasonsDialog.isShowing()) {
          mCancelReasonsDialog.dismiss();
        }
        mCancelReasonsDialog = null;
      }
      stopTimeCountdown();
      stopDriverPhotoUpdateTimer();

      if (rideData != null) {
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            runShowRideSummaryDialog(SimpleRideController.this, rideData);
          }
        });

        mCurrentState = state;
        mHasActiveRide = false;
      } else {
        // No data from the caller: fall back to the last saved ride
        try {
          String savedRideData = mRidePrefs.getString("last_ride_data", null);
          if (savedRideData != null) {
            JSONObject fallbackRideData = new JSONObject(savedRideData);

            mActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                runShowRideSummaryDialog(SimpleRideController.this, fallbackRideData);
              }
            });

            mCurrentState = state;
            mHasActiveRide = false;
          } else {
            clearActiveRideInfo();
            mCurrentLayout = mRequestLayout;
            mCurrentState = "request";
            mHasActiveRide = false;
          }
        } catch (Exception e) {
          e.getMessage();

          clearActiveRideInfo();
          mCurrentLayout = mRequestLayout;
          mCurrentState = "request";
          mHasActiveRide = false;
          showMapButtonsForPlacePage();
        }
      }
    } else {
      showState(state);
    }
  }

  public void syncVehicleTypesWithTariffs(RoutingPriceCalculator priceCalculator) {
    View reqLayout = mRequestLayout;
    if (reqLayout == null || priceCalculator == null) {
      return;
    }

    RadioGroup group = reqLayout.findViewById(R.id.radio_group_vehicle_type);
    if (group == null) {
      return;
    }

    List<TaxiRoutingInfo.Tariff> tariffs = priceCalculator.getCachedTariffs();

    if (tariffs == null) {
      tariffs = Collections.emptyList();
    }

    List<String> expectedTags = new ArrayList<>();
    for (TaxiRoutingInfo.Tariff t : tariffs) {
      expectedTags.add(t.name);
    }

    int checkedId = group.getCheckedRadioButtonId();
    String selectedTag = null;
    if (checkedId != View.NO_ID) {
      View checked = group.findViewById(checkedId);
      if (checked != null) {
        selectedTag = (String) checked.getTag();
      }
    }

    // Drop buttons whose tariff is no longer offered
    for (int i = group.getChildCount() - 1; i >= 0; i--) {
      View v = group.getChildAt(i);
      String tag = (String) v.getTag();
      if (tag == null || !expectedTags.contains(tag)) {
        group.removeViewAt(i);
      }
    }

    java.util.Set<String> present = new HashSet<>();
    for (int i = 0; i < group.getChildCount(); i++) {
      String t = (String) group.getChildAt(i).getTag();
      if (t != null) present.add(t);
    }

    LayoutInflater inflater = LayoutInflater.from(mActivity);
    for (int i = 0; i < tariffs.size(); i++) {
      TaxiRoutingInfo.Tariff tariff = tariffs.get(i);
      if (present.contains(tariff.name)) continue;

      View item = inflater.inflate(R.layout.vehicle_type_item, group, false);

      if (item instanceof CompoundButton) {
        ((CompoundButton) item).setText("");
      }

      if (item instanceof RadioButton) {
        RadioButton rb = (RadioButton) item;
        rb.setId(View.generateViewId());

        int iconRes;
        if ("BASICO".equalsIgnoreCase(tariff.name)) iconRes = R.drawable.icvan;
        else if ("MOTO".equalsIgnoreCase(tariff.name)) iconRes = R.drawable.motccc;
        else if ("CONFORT".equalsIgnoreCase(tariff.name)) iconRes = R.drawable.fas;
        else if ("MINIVAN".equalsIgnoreCase(tariff.name)) iconRes = R.drawable.icic;
        else iconRes = R.drawable.ic111;

        String formattedPrice = priceCalculator.formatPriceForTariffCurrent(tariff);
        try {
          Drawable drawable = AppCompatResources.getDrawable(mActivity, iconRes);
          if (drawable == null) {
            rb.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
          } else {
            // Scale the icon to a 40dp height, keeping its aspect ratio
            int targetHeightPx = (int) (40 * mActivity.getResources().getDisplayMetrics().density);
            int iw = drawable.getIntrinsicWidth(); int ih = drawable.getIntrinsicHeight();
            int targetWidthPx = (iw > 0 && ih > 0)
                ? Math.max(1, (int)((float)iw/ih * targetHeightPx))
                : targetHeightPx;
            drawable.setBounds(0, 0, targetWidthPx, targetHeightPx);
            try {
              rb.setCompoundDrawables(null, drawable, null, null);
            } catch (Exception ignore2) {
              rb.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
            }
          }
        } catch (Exception ignore) {
          rb.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        }
        rb.setCompoundDrawablePadding(4);

        String text = tariff.name + "\n" + formattedPrice;
        SpannableString ss = new SpannableString(text);
        int nameStart = 0;
        int nameEnd = tariff.name.length();
        int priceStart = nameEnd + 1;
        int priceEnd = text.length();

        ss.setSpan(new RelativeSizeSpan(1.08f), nameStart, nameEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ForegroundColorSpan(0xFFFFC800), priceStart, priceEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new RelativeSizeSpan(1.4f), priceStart, priceEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        rb.setText(ss);
      }
      item.setTag(tariff.name);

      RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

      lp.setMargins(0, 0, 0, 0);
      group.addView(item, lp);
    }

    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      RadioGroup.LayoutParams lp = (RadioGroup.LayoutParams) child.getLayoutParams();
      int l = (i == 0) ? 0 : 4;
      int r = (i == group.getChildCount() - 1) ? 0 : 4;
      lp.setMargins(l, 0, r, 0);
      child.setLayoutParams(lp);
    }

    // If the previously selected tariff was removed, no match is found here, and the first-button
    // fallback below selects the first one.
    if (selectedTag != null) {
      for (int i = 0; i < group.getChildCount(); i++) {
        View v = group.getChildAt(i);
        if (selectedTag.equals(v.getTag())) {
          if (v.getId() != View.NO_ID) {
            group.check(v.getId());
          }
          break;
        }
      }
    }
    if (group.getChildCount() > 0 && group.findViewById(group.getCheckedRadioButtonId()) == null) {
      View firstChild = group.getChildAt(0);
      if (firstChild != null && firstChild.getId() != View.NO_ID) {
        group.check(firstChild.getId());
      }
    }

    updatePricesOnly(priceCalculator);

    updateRouteSummary();
  }

  public void testPriceEstimation() {
    if (mPriceCalculator != null) {
      double distance = mPriceCalculator.getCurrentDistanceKm();
      double minutes = mPriceCalculator.getCurrentMinutes();
      List<TaxiRoutingInfo.Tariff> tariffs = mPriceCalculator.getCachedTariffs();
      if (tariffs != null && !tariffs.isEmpty()) {
        for (TaxiRoutingInfo.Tariff tariff : tariffs) {
          double estimatedPrice = tariff.timeTariff * minutes + tariff.kmTariff * distance;
          if (!(distance <= 3.0)) {
            // The comparison result is not used
            Double.compare(estimatedPrice, tariff.baseTariff);
          }
        }
        if (mSelectedVehicleType != null) {
          calculateInitialPrice();
        }
      }
    }
  }

	public void testRideIdPersistence()
	{
		try
		{
			if (mRidePrefs != null)
			{
				mRidePrefs.getString("active_ride_id", null);
				mRidePrefs.getString("ride_status", null);
			}
			String appPrefsRideId = mActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
				.getString("active_ride_id", null);
			if (mRidePrefs != null)
			{
				String ridePrefsRideId = mRidePrefs.getString("active_ride_id", null);
				if (ridePrefsRideId != null)
				{
					ridePrefsRideId.equals(appPrefsRideId);
				}
			}
			if (mActivity.getSharedPreferences("ride_prefs", Context.MODE_PRIVATE).getString("active_ride_id", null) == null)
			{
				mActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("active_ride_id", null);
			}
		}
		catch (Exception e)
		{
			e.getMessage();
		}
	}

	public void testShowSearchingDialog()
	{
		mActivity.runOnUiThread(new RideUiRunnable(this, 12));
	}

	public void testVehicleClassIds()
	{
		if (mPriceCalculator != null)
		{
			List<TaxiRoutingInfo.Tariff> cachedTariffs = mPriceCalculator.getCachedTariffs();
			if (cachedTariffs != null && !cachedTariffs.isEmpty())
			{
				for (TaxiRoutingInfo.Tariff tariff : cachedTariffs)
				{
					getVehicleClassId(tariff.name);
				}
			}
		}
	}

	public void testVehicleSelection()
	{
		if (mPriceCalculator != null)
		{
			List<TaxiRoutingInfo.Tariff> cachedTariffs = mPriceCalculator.getCachedTariffs();
			if (cachedTariffs != null && !cachedTariffs.isEmpty())
			{
				for (TaxiRoutingInfo.Tariff tariff : cachedTariffs)
				{
					String name = tariff.name;
				}
				if (mSelectedVehicleType != null)
				{
					getVehicleClassId(mSelectedVehicleType);
					// Look up the tariff matching the selected vehicle type
					for (TaxiRoutingInfo.Tariff tariff : cachedTariffs)
					{
						if (mSelectedVehicleType.equalsIgnoreCase(tariff.name))
						{
							break;
						}
					}
				}
				// Compare each tariff id with the vehicle class id derived from its name
				for (TaxiRoutingInfo.Tariff tariff : cachedTariffs)
				{
					int vehicleClassId = getVehicleClassId(tariff.name);
					if (tariff.id == vehicleClassId)
					{
						continue;
					}
					new StringBuilder(" \u274c (esperado: ").append(tariff.id).append(")");
				}
			}
		}
		RadioGroup radioGroup = mRequestLayout.findViewById(R.id.radio_group_vehicle_type);
		if (radioGroup != null)
		{
			int checkedId = radioGroup.getCheckedRadioButtonId();
			if (checkedId != -1)
			{
				View selected = radioGroup.findViewById(checkedId);
				if (selected != null)
				{
					String tag = (String) selected.getTag();
					if (mSelectedVehicleType != null)
					{
						mSelectedVehicleType.equals(tag);
					}
				}
			}
		}
	}

	/**
	 * Shows the driver name with rating and the Base64 driver picture in the accepted ride layout.
	 */
	public void updateAcceptedRideDriverInfo(String driverName, double driverRating, String driverPictureBase64)
	{
		driverPictureBase64.isEmpty();
		if (mAcceptedLayout == null)
		{
			return;
		}
		try
		{
			TextView driverNameLabel = mAcceptedLayout.findViewById(R.id.driver_name);
			if (driverNameLabel != null && !driverName.isEmpty())
			{
				driverNameLabel.setText(driverName + " (" + String.format("%.1f", driverRating) + "\u2605)");
			}
			AppCompatImageView driverAvatar = mAcceptedLayout.findViewById(R.id.driver_photo);
			if (driverAvatar != null)
			{
				if (!driverPictureBase64.isEmpty())
				{
					try
					{
						byte[] decodedBytes = Base64.decode(driverPictureBase64, Base64.DEFAULT);
						Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
						if (bitmap != null)
						{
							driverAvatar.setImageBitmap(bitmap);
						}
						else
						{
							driverAvatar.setImageResource(R.drawable.ic111);
						}
					}
					catch (Exception e)
					{
						driverAvatar.setImageResource(R.drawable.ic111);
					}
				}
				else
				{
					driverAvatar.setImageResource(R.drawable.ic111);
				}
			}
		}
		catch (Exception e)
		{
			// Leave the layout unchanged on failure
		}
	}
	
	public void updateDriverData(JSONObject driverData)
	{
		
		if (driverData == null)
		{
			return;
		}
		
		// Verificar que el controller esté completamente inicializado
		if (mAcceptedLayout == null)
		{
			if (mActivity == null)
			{
				return;
			}
			initializeLayouts();
			// Si aún no está inicializado después de intentar inicializarlo, salir
			if (mAcceptedLayout == null)
			{
				return;
			}
		}
		
		try
		{
			// Actualizar información básica del viaje activo si existe
			JSONObject activeRide = driverData.optJSONObject("active_ride");
			if (activeRide != null)
			{
				String rideStatus = activeRide.optString("status", "unknown");
								
				// Actualizar información básica del conductor desde active_ride
				String driverName = activeRide.optString("driver_name", "Conductor");
				double driverRating = activeRide.optDouble("driver_stars", 5.0);
				
				String driverPhone = activeRide.optString("driver_phone", "N/A");
				mCurrentDriverPhone = driverPhone;
				
				// Formatear información del vehículo desde car_info
				String carPlate = "N/A";
				String carBrand = "Vehículo";
				String carModel = "";
				String carColor = "N/A";
				JSONObject carInfoObj = activeRide.optJSONObject("car_info");
				if (carInfoObj != null)
				{
					carBrand = carInfoObj.optString("brand", "Vehículo");
					carModel = carInfoObj.optString("model", "");
					carPlate = carInfoObj.optString("plate", "N/A");
					carColor = carInfoObj.optString("color", "N/A");
				}

				String carDetails;
				if (!carModel.isEmpty())
				{
					carDetails = carBrand + " " + carModel;
				}
				else
				{
					carDetails = carBrand;
				}

				String carInfo = carDetails + " - " + carPlate + " - " + carColor;
				
				// Actualizar UI en el hilo principal
				Runnable uiUpdate = new DriverInfoRunnable(this, driverName, String.valueOf(driverRating),
					driverPhone, carInfo, driverData, 1);
				
				// Asegurar que las actualizaciones de UI se ejecuten en el hilo principal
				if (Looper.myLooper() == Looper.getMainLooper())
				{
					uiUpdate.run();
				}
				else
				{
					mActivity.runOnUiThread(uiUpdate);
				}
			}
		}
		catch (Exception e)
		{
			// Ignore malformed driver data
		}
	}
	
	/**
	 * Refreshes the price labels of the existing vehicle type radio buttons.
	 */
	public void updatePricesOnly(RoutingPriceCalculator priceCalculator)
	{
		if (mRequestLayout == null || priceCalculator == null)
		{
			return;
		}
		
		try
		{
			final RadioGroup radioGroup = mRequestLayout.findViewById(R.id.radio_group_vehicle_type);
			if (radioGroup == null) return;
			
			// Read current layout state
			int originalChildCount = radioGroup.getChildCount();
			int layoutVisibility = mRequestLayout.getVisibility();
			int radioGroupVisibility = radioGroup.getVisibility();
			int checkLayoutVisibility = mRequestLayout.getVisibility();
			
			List<TaxiRoutingInfo.Tariff> cachedTariffs = priceCalculator.getCachedTariffs();
			int tariffCount = (cachedTariffs != null) ? cachedTariffs.size() : 0;
			
			// Build tariff summary for debugging
			StringBuilder tariffsLog = new StringBuilder();
			if (cachedTariffs != null)
			{
				for (TaxiRoutingInfo.Tariff t : cachedTariffs)
				{
					tariffsLog.append(t.name).append(", ");
				}
			}
			
			// Update each radio button
			for (int i = 0; i < radioGroup.getChildCount(); i++)
			{
				View child = radioGroup.getChildAt(i);
				if (child != null && child instanceof RadioButton)
				{
					RadioButton radioButton = (RadioButton) child;
					String vehicleType = (String) child.getTag();
					
					if (vehicleType != null)
					{
						TaxiRoutingInfo.Tariff matchingTariff = null;
						if (cachedTariffs != null)
						{
							for (TaxiRoutingInfo.Tariff tariff : cachedTariffs)
							{
								if (vehicleType.equals(tariff.name))
								{
									matchingTariff = tariff;
									break;
								}
							}
						}
						
						if (matchingTariff != null)
					{
						String priceText = priceCalculator.formatPriceForTariffCurrent(matchingTariff);
							
							// Apply same enhanced formatting
							String vehicleName = matchingTariff.name;
							String fullText = vehicleName + "\n" + priceText;
							SpannableString spannable = new SpannableString(fullText);
							int lineBreak = vehicleName.length();
							spannable.setSpan(new RelativeSizeSpan(1.08f), 0, lineBreak, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							int priceStart = lineBreak + 1;
							int priceEnd = fullText.length();
							spannable.setSpan(new ForegroundColorSpan(0xFFFFC800), priceStart, priceEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							spannable.setSpan(new RelativeSizeSpan(1.4f), priceStart, priceEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							radioButton.setText(spannable);
						}
					}
				}
			}
			
			// Update route summary after updating prices
			updateRouteSummary();
		}
		catch (Exception e)
		{
			// Keep the previous labels on failure
		}
	}
	
	/**
	 * Updates the current ride cost for wallet balance validation.
	 * Should be called when ride cost is calculated.
	 */
	public void updateCurrentRideCost(double rideCost)
	{
		mCurrentRideCost = Math.max(0.0, rideCost);

		// If layout is visible, update wallet button accordingly
		if (mRequestLayout != null && mRequestLayout.getVisibility() == View.VISIBLE)
		{
			updateWalletButtonState();
		}
	}

	public void updateAcceptedRideTripInfo(double remainingDistanceKm, double remainingMinutes, double ridePrice)
	{
	}

	/**
	 * Updates route summary information when the request layout is visible.
	 */
	public void updateRouteSummaryInfo()
	{
		if (mRequestLayout != null && mRequestLayout.getVisibility() == View.VISIBLE)
		{
			updateRouteSummary();
		}
	}
	
	public void updateSearchingDriverInfo(JSONObject responseData)
	{
		if (responseData != null) {
			responseData.toString();
		}
		
		// Only update if dialog is showing
		if (mSearchingDialog == null || !mSearchingDialog.isShowing())
		{
			String dialogShowing = (mSearchingDialog != null) ? String.valueOf(mSearchingDialog.isShowing()) : "N/A";
			return;
		}
		
		// If responseData is null, clear driver info
		if (responseData == null)
		{
			mHasValidDriverFromLastInteraction = false;
			return;
		}
		
		try
		{
			String driverName = responseData.optString("driver_name", "Conductor");
			double driverRating = responseData.optDouble("driver_stars", 5.0);
			String driverPhone = responseData.optString("driver_phone", "N/A");
			
			// Update status message in searching dialog
			if (mSearchingDriverStatusMessage != null)
			{
				String statusText = mActivity.getString(R.string.searching_driver_status, 
					driverName, driverRating);
				mSearchingDriverStatusMessage.setText(statusText);
				mSearchingDriverStatusMessage.setVisibility(View.VISIBLE);
			}
			
			// Update driver picture if available
			if (mSearchingDriverPicture != null)
			{
				String driverPicture = responseData.optString("driver_picture", null);
				
				if (driverPicture != null && !driverPicture.isEmpty())
				{
					try
					{
						// Strip data URI prefix if present
						String base64Data = driverPicture;
						if (base64Data.contains(","))
						{
							int commaIndex = base64Data.indexOf(",");
							base64Data = base64Data.substring(commaIndex + 1);
						}
						
						// Decode Base64 to bytes
						byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
						
						// Validate decoded bytes
						if (decodedBytes != null && decodedBytes.length > 0)
						{
							// Decode to Bitmap
							Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
							
							// Validate bitmap
							if (bitmap != null)
							{
								// Downscale to at most 240x240
								final int MAX_DRIVER_IMAGE_SIZE = 240;
								if (bitmap.getWidth() > MAX_DRIVER_IMAGE_SIZE || bitmap.getHeight() > MAX_DRIVER_IMAGE_SIZE)
								{
									bitmap = Bitmap.createScaledBitmap(bitmap, MAX_DRIVER_IMAGE_SIZE, MAX_DRIVER_IMAGE_SIZE, true);
								}
								
								// Apply to ImageView
								mSearchingDriverPicture.setImageBitmap(bitmap);
								mSearchingDriverPicture.setAlpha(1.0f);
								bitmap.getWidth();
								bitmap.getHeight();
								
								// Mark that we have a valid driver for next time
								mHasValidDriverFromLastInteraction = true;
							}
							else
							{
								fallbackToRikeraLogo();
								mHasValidDriverFromLastInteraction = false;
							}
						}
						else
						{
							fallbackToRikeraLogo();
							mHasValidDriverFromLastInteraction = false;
						}
					}
					catch (IllegalArgumentException e)
					{
						fallbackToRikeraLogo();
						mHasValidDriverFromLastInteraction = false;
					}
					catch (OutOfMemoryError e)
					{
						fallbackToRikeraLogo();
						mHasValidDriverFromLastInteraction = false;
					}
					catch (Exception e)
					{
						fallbackToRikeraLogo();
						mHasValidDriverFromLastInteraction = false;
					}
				}
				else
				{
					fallbackToRikeraLogo();
					mHasValidDriverFromLastInteraction = false;
				}
			}
		}
		catch (Exception e)
		{
			// Leave the dialog unchanged on failure
		}
	}

	/**
	 * Updates wallet balance status and re-validates wallet payment availability.
	 */
	public void updateWalletBalance(boolean hasBalance)
	{
		mHasWalletBalance = hasBalance;
		
		// If layout is visible, update wallet button accordingly
		if (mRequestLayout != null && mRequestLayout.getVisibility() == View.VISIBLE)
		{
			setupPaymentMethods();
		}
	}

	/**
	 * Inflates one radio button per cached tariff, labelled with the vehicle name and its price,
	 * then sets up payment methods, passengers and options and the route summary.
	 */
	public void setupVehicleTypes(RoutingPriceCalculator priceCalculator)
	{
		if (mRequestLayout == null)
		{
			return;
		}
		
		try
		{
			mPriceCalculator = priceCalculator;
			
			if (mPriceCalculator == null)
			{
				// Fallback calculator when none was supplied
				mPriceCalculator = new RoutingPriceCalculator(mActivity, null, null, null);
			}
			else
			{
				mPriceCalculator.getCurrentDistanceKm();
				mPriceCalculator.getCurrentMinutes();
			}
			
			List<TaxiRoutingInfo.Tariff> tariffs = mPriceCalculator.getCachedTariffs();
			int tariffCount = tariffs.size();
			
			// Build tariff summary for debugging
			StringBuilder tariffsLog = new StringBuilder();
			for (TaxiRoutingInfo.Tariff t : tariffs)
			{
				tariffsLog.append(t.name).append(", ");
			}
			
			// Find radio group in layout
			final RadioGroup radioGroup = mRequestLayout.findViewById(R.id.radio_group_vehicle_type);
			if (radioGroup != null)
			{
				// Clear existing radio buttons
				radioGroup.removeAllViews();
				
				// Create radio button for each vehicle type
				for (int i = 0; i < tariffs.size(); i++)
				{
					TaxiRoutingInfo.Tariff tariff = tariffs.get(i);
					
					// Inflate radio button from layout
					View radioButtonView = LayoutInflater.from(mActivity).inflate(
						R.layout.vehicle_type_item, radioGroup, false);
					if (radioButtonView instanceof CompoundButton)
					{
						((CompoundButton) radioButtonView).setText("");
					}
					
					RadioButton radioButton = radioButtonView.findViewById(R.id.vehicle_type_radio);
					radioButton.setId(View.generateViewId());
					
					// Icon by vehicle type
					int iconResId;
					if ("BASICO".equalsIgnoreCase(tariff.name))
					{
						iconResId = R.drawable.icvan;
					}
					else if ("MOTO".equalsIgnoreCase(tariff.name))
					{
						iconResId = R.drawable.motccc;
					}
					else if ("CONFORT".equalsIgnoreCase(tariff.name))
					{
						iconResId = R.drawable.fas;
					}
					else if ("MINIVAN".equalsIgnoreCase(tariff.name))
					{
						iconResId = R.drawable.icic;
					}
					else
					{
						iconResId = R.drawable.ic111;
					}

					String formattedPrice = mPriceCalculator.formatPriceForTariffCurrent(tariff);

					try
					{
						Drawable drawable = AppCompatResources.getDrawable(mActivity, iconResId);
						
						if (drawable != null)
						{
							// Set bounds preserving aspect ratio
							int desiredHeightPx = (int) (40 * mActivity.getResources().getDisplayMetrics().density);
							int origWidth = drawable.getIntrinsicWidth();
							int origHeight = drawable.getIntrinsicHeight();
							int desiredWidthPx = desiredHeightPx;
							if (origWidth > 0 && origHeight > 0)
							{
								float aspect = (float) origWidth / (float) origHeight;
								desiredWidthPx = Math.max(1, (int) (desiredHeightPx * aspect));
							}
							drawable.setBounds(0, 0, desiredWidthPx, desiredHeightPx);
							radioButton.setCompoundDrawables(null, drawable, null, null);
						}
						else
						{
							// Fallback to direct resource drawable method
							radioButton.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
						}
					}
					catch (Exception e)
					{
						// Fallback to direct resource drawable method
						radioButton.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
					}
					// Add spacing between icon and text below it
					radioButton.setCompoundDrawablePadding(4);
					
					// Set label with two lines: vehicle name (larger) and price (colored, larger)
					String vehicleName = tariff.name;
					String priceText = formattedPrice;
					String fullText = vehicleName + "\n" + priceText;
					SpannableString spannable = new SpannableString(fullText);
					int lineBreak = vehicleName.length();
					// First span: slightly larger vehicle name
					spannable.setSpan(new RelativeSizeSpan(1.08f), 0, lineBreak, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Second span: price colored and larger
					int priceStart = lineBreak + 1;
					int priceEnd = fullText.length();
					spannable.setSpan(new ForegroundColorSpan(0xFFFFC800), priceStart, priceEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new RelativeSizeSpan(1.4f), priceStart, priceEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					radioButton.setText(spannable);
					
					// Store tariff name for later use
					radioButtonView.setTag(tariff.name);
					
					// Configure layout parameters - spread buttons evenly with spacing between them
					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
						0, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
					int leftMargin = i == 0 ? 0 : 4;
					int rightMargin = i == tariffs.size() - 1 ? 0 : 4;
					params.setMargins(leftMargin, 0, rightMargin, 0);
					
					// Add to radio group
					radioGroup.addView(radioButtonView, params);
				}
				// Set up listener for selection changes
				radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
					onVehicleTypeCheckedChanged(radioGroup, group, checkedId);
				});
				
				// Check first option by default
				if (radioGroup.getChildCount() > 0)
				{
					View firstChild = radioGroup.getChildAt(0);
					if (firstChild != null && firstChild.getId() != View.NO_ID)
					{
						radioGroup.check(firstChild.getId());
						mSelectedVehicleType = (String) firstChild.getTag();
						firstChild.getId();
						radioGroup.post(new RadioCheckRunnable(radioGroup, 6, firstChild));
					}
					else
					{
						// ID might not be ready yet, try setting checked state directly
						if (firstChild instanceof CompoundButton)
						{
							((CompoundButton) firstChild).setChecked(true);
							mSelectedVehicleType = (String) firstChild.getTag();
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Continue with the remaining setup below
		}
		
		// Setup payment methods
		setupPaymentMethods();
		
		// Setup passengers and options
		setupPassengersAndOptions();
		
		// Update route summary with price
		updateRouteSummary();
	}

	// Touch handler that never consumes the event
	static boolean ignoreTouch(View view, MotionEvent event)
	{
		return false;
	}

  // Members that callers name in another form, each joined to the member that does that work.
  private void showCancellationReasonDialogNow() {
    showCancellationReasonDialogRunnable();
  }

  private void restoreRideStateNow() {
    restoreRideStateFromPersistence();
  }

  private void onRequestButtonClicked(MaterialButton button, View view) {
    requestRideWithAnimationClick(button, view);
  }

  private void showStateNow() {
    show();
  }

  private void onCancelReasonClicked(View view) {
    onCancelReasonsCloseClick(view);
  }

  private static void runCloseAllRideOverlays() {
    closeAllRideOverlaysNow();
  }

  private static void dismissSearchingDialogRunnable(Dialog dialog) {
    dismissAndClearSearchingDialog(dialog);
  }

  private void runExecuteAcceptedStateTransition() {
    executeAcceptedStateTransition(STATE_ACCEPTED);
  }

  private void applyRestoredRoute(String startAddress, float startLat, float startLon, String endAddress,
                                  float endLat, float endLon) {
    restoreRouteTransaction(startAddress, startLat, startLon, endAddress, endLat, endLon);
  }

  private void onCancelReasonSelected(String reason, String label, View view) {
    onCancelReasonOptionClick(reason, label, view);
  }

  private void onCancelReasonSelected(String reason, String label, RadioButton button, View view) {
    onCancelReasonRadioClick(reason, label, button, view);
  }

  public static void setSelectedPassengers(SimpleRideController controller, int passengers) {
    controller.mSelectedPassengers = passengers;
  }

  private void onRideStateRestored(String cancellationReason) {
    restoreCancelledStateAfterReset(cancellationReason);
  }

  static long getTimeRemaining(SimpleRideController controller) {
    return controller.mTimeRemaining;
  }

  static void setTimeRemaining(SimpleRideController controller, long timeRemaining) {
    controller.mTimeRemaining = timeRemaining;
  }

  static Handler getTimeCountdownHandler(SimpleRideController controller) {
    return controller.mTimeCountdownHandler;
  }

  static void runUpdateTimeDisplay(SimpleRideController controller) {
    controller.updateTimeDisplay();
  }

  static void runShowTimeoutDialog(SimpleRideController controller) {
    controller.showTimeoutDialog();
  }

  static void runUpdateDriverPhotoFromNearbyDrivers(SimpleRideController controller) {
    controller.refreshDriverPhotoFromNearbyDrivers();
  }

  /** Asks the server for the drivers near the rider; an error leaves the searching dialog as it is. */
  private void refreshDriverPhotoFromNearbyDrivers() {
    RideLocationService.postPosition(mActivity, new ApiClient.ApiCallback() {
      @Override
      public void onSuccess(String response) {
        try {
          JSONArray nearby = new JSONObject(response).getJSONArray("nearby_drivers");
          mActivity.runOnUiThread(() -> updateDriverPhotoFromNearbyDrivers(nearby));
        } catch (JSONException e) {
          // The next poll tries again.
        }
      }

      @Override
      public void onError(String error) {
        // The next poll tries again.
      }
    });
  }

  private void onVehicleTypeOptionClicked(View view, RadioGroup group) {
    centerSelectedVehicleButton(view, group);
  }

  private void applyRestoredRideState(String state) {
    applyStateLayout(state);
  }

  private void onInProgressLayoutButtonClicked(View view) {
    onInProgressEndTripClick(view);
  }

  private void onRideSummaryDialogAction() {
    showDriverRatingDialogRunnable();
  }

  static void runShowRideSummaryDialog(SimpleRideController controller, JSONObject rideData) {
    controller.showRideSummaryDialog(rideData);
  }

  private void onVehicleTypeCheckedChanged(RadioGroup vehicleGroup, RadioGroup group, int checkedId) {
    onVehicleTypeChecked(vehicleGroup, group, checkedId);
  }

  static void runEnableRequestLayout(SimpleRideController controller) {
    controller.enableRequestLayout();
  }

  static void runSaveRideRequestInfo(SimpleRideController controller, JSONObject response) {
    controller.saveRideRequestInfo(response);
  }

  static void runShowSearchingDialog(SimpleRideController controller) {
    controller.showSearchingDialog();
  }

  static void runDismissCancelConfirmationDialog(SimpleRideController controller) {
    controller.dismissCancelConfirmationDialog();
  }

  static void runClearStoredCancellationReason(SimpleRideController controller) {
    controller.clearStoredCancellationReason();
  }

  static void runClearTimeoutRideId(SimpleRideController controller) {
    controller.clearTimeoutRideId();
  }

  static void clearTimeoutPending(SimpleRideController controller) {
    controller.mIsTimeoutPending = false;
  }

  static Dialog getTimeoutDialog(SimpleRideController controller) {
    return controller.mTimeoutDialog;
  }

  static void clearTimeoutDialog(SimpleRideController controller) {
    controller.mTimeoutDialog = null;
  }

  static void setCurrentRideId(SimpleRideController controller, String rideId) {
    controller.mCurrentRideId = rideId;
  }

  static void runRestoreSearchBanner2(SimpleRideController controller) {
    controller.restoreSearchBanner();
  }

  static void runPerformCompleteReset(SimpleRideController controller) {
    controller.performCompleteReset();
  }
}
