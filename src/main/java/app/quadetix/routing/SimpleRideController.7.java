package app.quadetix.routing;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import app.quadetix.api.ApiClient;
import app.quadetix.ride.RideLocationService;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the ride search UI: the full-screen searching and timeout dialogs, the search countdown
 * and the nearby-driver photo polling. Dialog and view work must run on the main thread.
 */
public class SimpleRideController {
  private final Activity mActivity;

  private String mCurrentDriverName = "";
  private String mCurrentDriverPicture = "";
  private String mCurrentVehicleClass = "";

  /**
   * Search window of 300000 ms, which is five minutes.
   */
  private static final int SEARCH_TIMEOUT_MS = 300000;
  private Dialog mSearchingDialog;
  private ShapeableImageView mSearchingDriverPicture;
  private TextView mSearchingMessage;
  private TextView mSearchingDriverName;
  private TextView mSearchingVehicleClass;
  private TextView mSearchingDriverStatusMessage;
  private Handler mTimeCountdownHandler;
  private Runnable mTimeCountdownRunnable;
  private Handler mDriverPhotoUpdateHandler;
  private Runnable mDriverPhotoUpdateRunnable;
  /**
   * Remaining search time in ms, lowered by 1000 on each countdown tick.
   */
  private long mTimeRemaining = SEARCH_TIMEOUT_MS;

  private Dialog mTimeoutDialog;

  private View mCurrentLayout;
  private View mAcceptedLayout;

  private String mCurrentState = "request";
  private boolean mHasActiveRide = false;
  private boolean mBlockReopenOnce = false;
  private SharedPreferences mRidePrefs;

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

  /**
   * A failure to start the location service is ignored and the ride flow continues.
   */
  private void startRideLocationServiceIfNeeded() {
    try {
      if (mActivity != null) {
        RideLocationService.start(mActivity.getApplicationContext());
      }
    } catch (Exception e) {
    }
  }

  private void showSearchingDialog() {
    // Off the main thread, the work is handed to the UI thread and this call returns without doing
    // anything else.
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

    // A searching dialog still showing in the global slot is adopted instead of opening a second
    // one.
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

    // Resets to the full window only when no countdown is running, so a running countdown keeps
    // its remaining time.
    if (mTimeCountdownHandler == null || mTimeCountdownRunnable == null) {
      mTimeRemaining = SEARCH_TIMEOUT_MS;
    }

    if (mCurrentLayout != null) {
      mCurrentLayout.setVisibility(View.GONE);
    }

    // A stale global dialog is dismissed, cancelled and cleared before a new one is built. Each
    // step has its own guard so one failure does not skip the rest.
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
      mSearchingDialog.setContentView(2131624264);
      mSearchingDialog.setCancelable(false);
      mSearchingDialog.setCanceledOnTouchOutside(false);

      mSearchingDriverPicture = mSearchingDialog.findViewById(2131428314);
      mSearchingMessage = mSearchingDialog.findViewById(2131428316);
      mSearchingDriverName = mSearchingDialog.findViewById(2131428313);
      mSearchingDriverStatusMessage = mSearchingDialog.findViewById(2131428315);

      if (mSearchingDriverName != null) mSearchingDriverName.setVisibility(View.INVISIBLE);
      if (mSearchingDriverStatusMessage != null) mSearchingDriverStatusMessage.setVisibility(View.INVISIBLE);

      MaterialButton cancelButton = mSearchingDialog.findViewById(2131427540);
      if (cancelButton != null) {
        cancelButton.setOnClickListener(new ActionClickListener(this, 6));
      }

      mSearchingDialog.setOnDismissListener(d -> onSearchingDialogDismissed(d));

      mSearchingDialog.show();

      boolean shown = mSearchingDialog.isShowing();

      // Published so later calls, including from other instances, reuse this dialog.
      setGlobalSearchingDialog(mSearchingDialog);

      startStarAnimation(mSearchingDialog);
      startDriverPhotoUpdateTimer();

      // Rebuilds the remaining time from the stored request time so a restarted screen resumes the
      // same window. For example, a request 120000 ms ago leaves 180000 ms. Past 300000 ms it
      // clamps to 0, and the first tick shows the timeout dialog. A negative elapsed time from a
      // clock moved back counts as 0, so the value never exceeds SEARCH_TIMEOUT_MS.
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

      // Starts only when not already running. A second post of the same runnable would tick twice
      // per second.
      if (mTimeCountdownHandler == null || mTimeCountdownRunnable == null) {
        startTimeCountdown();
      }

    } catch (Exception e) {
    }

    // These run even when building the dialog above threw, because that exception is swallowed.
    mCurrentState = "searching";
    mHasActiveRide = true;

    saveSearchingStateForPersistence();
  }

  /**
   * Ticks every 1000 ms on the main looper. Each tick refreshes the display and then subtracts
   * 1000, so 300000 ms gives 300 updates. At 0 or below it shows the timeout dialog and stops
   * reposting. It reposts only while the handler field is non-null, so stopTimeCountdown ends the
   * loop.
   */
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

  /**
   * Timers are stopped before the timeout dialog is built, so no further tick can show it again.
   */
  private void showTimeoutDialog() {
    try {
      persistTimeoutMetadata("local_timer");
      stopTimeCountdown();
      stopDriverPhotoUpdateTimer();

      mTimeoutDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      mTimeoutDialog.setContentView(2131624266);
      mTimeoutDialog.setCancelable(false);
      mTimeoutDialog.setCanceledOnTouchOutside(false);

      MaterialButton okButton = mTimeoutDialog.findViewById(2131428238);
      MaterialButton closeButton = mTimeoutDialog.findViewById(2131427537);

      if (okButton != null) {
        okButton.setOnClickListener(new ButtonClickListener(this, okButton, 1));
      }

      if (closeButton != null) {
        closeButton.setOnClickListener(new ActionClickListener(this, 4));
      }
      mTimeoutDialog.show();
      setGlobalTimeout(mTimeoutDialog);

      if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
        // The flag is raised before dismiss() so it is already set when the dismiss listener sees
        // this dismissal.
        mBlockReopenOnce = true;
        mSearchingDialog.dismiss();
      }

    } catch (Exception e) {
    }
  }

  private void showWalletPaymentWarningDialog(MaterialButton actionButton) {
    try {
      Dialog walletWarningDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      walletWarningDialog.setContentView(2131624268);
      walletWarningDialog.setCancelable(false);
      walletWarningDialog.setCanceledOnTouchOutside(false);

      MaterialButton btnAcceptAndRequest = walletWarningDialog.findViewById(2131428613);
      MaterialButton btnCancelPayment = walletWarningDialog.findViewById(2131428604);
      CheckBox checkboxAcceptTerms = walletWarningDialog.findViewById(2131428615);

      if (btnAcceptAndRequest != null) {
        btnAcceptAndRequest.setOnClickListener(new WalletWarningClickListener(this, checkboxAcceptTerms, walletWarningDialog, actionButton, 1));
      }

      if (btnCancelPayment != null) {
        btnCancelPayment.setOnClickListener(new DialogDismissClickListener(walletWarningDialog, 1));
      }

      startWalletStarAnimations(walletWarningDialog);

      walletWarningDialog.show();

    } catch (Exception e) {
      // If the warning dialog cannot be built, the request goes ahead without it.
      proceedWithRideRequest(actionButton);
    }
  }

  private void startWalletStarAnimations(Dialog dialog) {
    try {
      ImageView star1 = dialog.findViewById(2131428606);
      ImageView star2 = dialog.findViewById(2131428607);
      ImageView star3 = dialog.findViewById(2131428608);
      ImageView star4 = dialog.findViewById(2131428609);
      ImageView star5 = dialog.findViewById(2131428610);
      ImageView star6 = dialog.findViewById(2131428611);
      ImageView star7 = dialog.findViewById(2131428612);

      ImageView[] stars = {star1, star2, star3, star4, star5, star6, star7};

      // Stars are staggered. Star i fades between 0.3 and 1.0 over 1000 + 200*i ms after a 300*i
      // ms delay; star 6 takes 2200 ms and starts at 1800 ms. The animators repeat forever and are
      // not cancelled here.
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

  /**
   * Same stagger scheme as the wallet stars, applied by view id.
   */
  private void startSummaryStarAnimations(Dialog dialog) {
    try {
      int[] starIds = {
          2131428380,
          2131428381,
          2131428382,
          2131428383,
          2131428384,
          2131428385,
          2131428386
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

  /**
   * Same stagger scheme as the summary stars.
   */
  private void startRatingStarAnimations(Dialog dialog) {
    try {
      int[] starIds = {
          2131428380,
          2131428381,
          2131428382,
          2131428383,
          2131428384,
          2131428385,
          2131428386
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

  /**
   * Missing star views come back null and are skipped in the loop.
   */
  private void startCancelStarAnimations(Dialog dialog) {
    try {
      ImageView[] stars = {
          dialog.findViewById(2131427541),
          dialog.findViewById(2131427542),
          dialog.findViewById(2131427543),
          dialog.findViewById(2131427544),
          dialog.findViewById(2131427545),
          dialog.findViewById(2131427546),
          dialog.findViewById(2131427547)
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
      ImageView star1 = dialog.findViewById(2131428380);
      ImageView star2 = dialog.findViewById(2131428381);
      ImageView star3 = dialog.findViewById(2131428382);
      ImageView star4 = dialog.findViewById(2131428383);
      ImageView star5 = dialog.findViewById(2131428384);
      ImageView star6 = dialog.findViewById(2131428385);
      ImageView star7 = dialog.findViewById(2131428386);

      // Animates nothing when any of the first three stars is missing.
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

  /**
   * Polls every 10000 ms while the handler field is non-null. The nearby-driver lookup is skipped
   * once last_ride_data shows status accepted or in_progress with a non-empty driver_name, or the
   * last interaction gave a valid driver. The loop keeps rescheduling either way.
   */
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

  /**
   * The rating is truncated to an int, so 4.9 is sent as 4. With no stored active_ride_id the
   * dialog closes and state resets without a server call.
   */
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
      // A failure while building the request is handed to the UI thread together with the dialog.
      mActivity.runOnUiThread(new ControllerDialogRunnable(this, 5, dialog));
    }
  }

  /**
   * driverPicture must be non-null. The fields are always stored, but the dialog refreshes only
   * while the searching dialog is showing.
   */
  private void updateDriverInfo(String driverName, String driverPicture, String vehicleClass) {
    mCurrentDriverName = driverName;
    mCurrentDriverPicture = driverPicture;
    mCurrentVehicleClass = vehicleClass;

    boolean hasDriverPicture = !driverPicture.isEmpty();

    if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
      mActivity.runOnUiThread(new ControllerActionRunnable(this, 2));
    }
  }

  /**
   * Must run on the UI thread because it touches dialog views.
   */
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
                            // Images larger than 240 px on either side are scaled to exactly
                            // 240x240 without keeping the aspect ratio, so 480x320 becomes
                            // 240x240. Smaller images are kept as they are.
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

  /**
   * Only the first driver in the array is used. A first driver with no picture takes the
   * empty-list path through a single recursive call with null.
   */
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

  /**
   * Clearing both fields makes the next start build a fresh runnable. It also stops a running
   * loop, which reposts only through a non-null handler.
   */
  private void stopDriverPhotoUpdateTimer() {
    if (mDriverPhotoUpdateHandler != null) {
      if (mDriverPhotoUpdateRunnable != null) {
        mDriverPhotoUpdateHandler.removeCallbacks(mDriverPhotoUpdateRunnable);
        mDriverPhotoUpdateRunnable = null;
      }
    }
    mDriverPhotoUpdateHandler = null;
  }

  /**
   * Same clearing rule as the photo timer, for the countdown loop.
   */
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
        TextView titleView = mAcceptedLayout.findViewById(2131427712);
        if (titleView != null) {
          titleView.setText(mActivity.getString(2132019547));
        }
      } catch (Exception e) {
      }
    }
  }
}
