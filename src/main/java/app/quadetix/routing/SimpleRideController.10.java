package app.quadetix.routing;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.quadetix.MapFragment;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.api.RoutePoint;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.ride.RideLocationService;
import compat.ResourceDrawableLoader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;

/**
 * Drives the ride panel through the states "request", "searching", "accepted", "in_progress",
 * "completed" and "cancelled". mCurrentState and mHasActiveRide together decide whether the
 * regular map buttons may come back.
 */
public class SimpleRideController
{

  private final Activity mActivity;
  private final ViewGroup mContainer;
  private View mRequestLayout;
  private View mAcceptedLayout;
  private View mCurrentLayout;
  private Dialog mSearchingDialog;
  private Dialog mTimeoutDialog;
  private Dialog mCancelReasonsDialog;
  private String mCurrentState = "request";

  private OnRideEventListener mEventListener;
  private SharedPreferences mRidePrefs;

  private boolean mHasActiveRide = false;

  /**
   * Restores the normal map controls only when nothing ride-related is on screen. Any exception
   * aborts silently before the banner refresh, so the controls may be left partly restored.
   */
  public void showMapButtonsForPlacePage() {
    isVisible();
    MwmActivity activity;
    try {
      // These early exits run in order and change nothing. They cover a visible blocking view, a
      // visible ride layout, an active ride, and any state other than "request".
      View blockingView = mActivity.findViewById(2131427531);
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
        buttonsFragment = ((FragmentActivity) mActivity).getSupportFragmentManager().findFragmentById(2131427957);
      } else {
        buttonsFragment = null;
      }
      if (buttonsFragment instanceof MapButtonsController) {
        MapButtonsController controller = (MapButtonsController) buttonsFragment;
        View buttonsFrame = mActivity.findViewById(2131427957);
        if (buttonsFrame != null) {
          buttonsFrame.setVisibility(View.VISIBLE);
        }
        // requireView throws if the fragment has no view yet. The outer catch then returns, and
        // the search box stays as it was.
        View hiddenButton = controller.requireView().findViewById(2131428489);
        if (hiddenButton != null) {
          hiddenButton.setVisibility(View.GONE);
        }
        controller.showButton(true, MapButtonsController.MapButtons.menu);
        controller.showButton(true, MapButtonsController.MapButtons.bookmarks);
      } else {
        View buttonsFrame = mActivity.findViewById(2131428000);
        if (buttonsFrame != null) {
          buttonsFrame.setVisibility(View.VISIBLE);
        }
        // Falls back to a second view id when the first one is absent from this layout.
        View menuButton = mActivity.findViewById(2131427475);
        if (menuButton == null) {
          menuButton = mActivity.findViewById(2131427506);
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
      // The search box is shown first. The banner refresh below only runs for MwmActivity.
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

  private Dialog mRideLoadingSplash;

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

  private String mSelectedVehicleType = "standard";

  private RoutingPriceCalculator mPriceCalculator;

  /**
   * Switches the panel to a state. View changes made off the main thread are posted through
   * runOnUiThread, so they land after this method has returned.
   */
  public void showState(String state)
  {
    if (!"searching".equals(state)) {
      dismissSearchingDialogSafely();
    }

    // Repeating the current state does nothing, with two exceptions: "request" re-applies
    // describeBg, and "searching" always re-runs so the dialog and location service start again.
    if (mCurrentState != null && mCurrentState.equals(state) && !"searching".equals(state))
    {
      if ("request".equals(state)) {
        try {
          describeBg(mRequestLayout);
        } catch (Throwable ignore) {}
      }
      return;
    }

    // Captured once. Every later view mutation picks between running inline and posting to the UI
    // thread based on this value.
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
      // Returns instead of breaking, so the common show step at the end never runs for
      // "searching". It is also the only state that sets mHasActiveRide to true.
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

      // Pins mCurrentLayout to the accepted layout and tears down searching-state leftovers. Each
      // view tweak below has its own try, so one missing view does not stop the rest.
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
              // The container's parent is also brought to front, so the ride panel draws above
              // that parent's siblings, not just within the container.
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

      // Closes all three dialogs and stops both timers. It notifies the listener through
      // onCancelRide, then shows the summary from the saved "last_ride_data".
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
          // A null mRidePrefs or unparsable JSON lands in the catch and triggers a full reset. The
          // summary dialog is posted, while the state is set immediately.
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
      // Returns to "request" by assigning fields directly. The "request" branch of this switch is
      // not executed for a cancellation.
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

        // Ride-state sync and the touch-listener update only happen inside MwmActivity, and only
        // when its bottom menu controller exists.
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

        // The listener is notified last, after mHasActiveRide is already false.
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

        // Attaches the layout only when it has no parent. Adding a view that is already attached
        // elsewhere throws IllegalStateException.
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
      // Unknown states clear mCurrentLayout and leave mCurrentState unchanged. The previous layout
      // was already hidden above.
      default:
        mCurrentLayout = null;
        return;
    }

    // Shared final show step for every branch that breaks rather than returns. It is skipped when
    // mCurrentLayout is null.
    if (mCurrentLayout != null) {
      Runnable show = new CancellationReasonTask(this, state, 3);
      if (isMainThread) {
        show.run();
      } else {
        mActivity.runOnUiThread(show);
      }
    }
  }

  /**
   * Only "completed" is handled here, and caller data takes priority over the saved ride. state
   * must be non-null. Unlike showState, this path neither calls onCancelRide nor restores all map
   * buttons.
   */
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
            // With no saved ride the fields are reset without touching map buttons. Only the
            // exception path below restores them.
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

  /**
   * Reconciles the radio buttons with the cached tariffs, keyed by view tag equal to the tariff
   * name. A null tariff list counts as empty, so every button is removed.
   */
  public void syncVehicleTypesWithTariffs(RoutingPriceCalculator priceCalculator) {
    View reqLayout = mRequestLayout;
    if (reqLayout == null || priceCalculator == null) {
      return;
    }

    RadioGroup group = reqLayout.findViewById(R.id.rg_vehicle_types);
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

    // Built once before the add loop and not updated inside it. A tariff name that appears twice
    // in the list therefore gets two buttons.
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
        // A real id is required because RadioGroup.check selects by id.
        rb.setId(View.generateViewId());

        int iconRes;
        // Names are matched case-insensitively. Any other name gets the default icon.
        if ("BASICO".equalsIgnoreCase(tariff.name)) iconRes = R.drawable.icvan;
        else if ("MOTO".equalsIgnoreCase(tariff.name)) iconRes = R.drawable.motccc;
        else if ("CONFORT".equalsIgnoreCase(tariff.name)) iconRes = R.drawable.fas;
        else if ("MINIVAN".equalsIgnoreCase(tariff.name)) iconRes = R.drawable.icic;
        else iconRes = R.drawable.ic111;

        String formattedPrice = priceCalculator.formatPriceForTariffCurrent(tariff);
        try {
          Drawable drawable = ResourceDrawableLoader.load(mActivity, iconRes);
          if (drawable == null) {
            rb.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
          } else {
            // Scale the icon to a 40dp height, keeping its aspect ratio
            int targetHeightPx = (int) (40 * mActivity.getResources().getDisplayMetrics().density);
            int iw = drawable.getIntrinsicWidth(); int ih = drawable.getIntrinsicHeight();
            // For example, density 2.0 gives 80px. A 120x60 icon then becomes 160x80. Non-positive
            // intrinsic sizes fall back to a square, and max(1) keeps very narrow icons at least
            // 1px wide.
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

        // For "MOTO\n12.50" the name spans 0–4, the newline sits at 4, and the price spans 5–10.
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

      // Zero width with weight 1 makes all buttons share the row width equally.
      RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

      lp.setMargins(0, 0, 0, 0);
      group.addView(item, lp);
    }

    // Runs after the additions so that whichever button is now first or last gets a zero outer
    // margin. For three buttons: (0,4), (4,4), (4,0), in pixels.
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      RadioGroup.LayoutParams lp = (RadioGroup.LayoutParams) child.getLayoutParams();
      int l = (i == 0) ? 0 : 4;
      int r = (i == group.getChildCount() - 1) ? 0 : 4;
      lp.setMargins(l, 0, r, 0);
      child.setLayoutParams(lp);
    }

    // If the previously selected tariff was removed, no match is found here. The first-button
    // fallback below does not apply in that case.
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
    } else if (group.getChildCount() > 0 && group.getCheckedRadioButtonId() == View.NO_ID) {
      View firstChild = group.getChildAt(0);
      if (firstChild != null && firstChild.getId() != View.NO_ID) {
        group.check(firstChild.getId());
      }
    }

    updatePricesOnly(priceCalculator);

    updateRouteSummary();
  }

  /**
   * Each estimate is timeTariff × minutes + kmTariff × km. For example, 0.5 × 10 + 1.2 × 5 = 11.
   * calculateInitialPrice only runs when at least one tariff is cached.
   */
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

  /**
   * showState fires onCancelRide for both "completed" and "cancelled".
   */
  public interface OnRideEventListener {
    void onRequestRide();
    void onCancelRide();
    void onCallDriver();
    void onEndTrip();
    void onViewOnMap();
    void onRestoreRoute(RoutePoint start, RoutePoint finish, List<RoutePoint> intermediatePoints);
  }
}
