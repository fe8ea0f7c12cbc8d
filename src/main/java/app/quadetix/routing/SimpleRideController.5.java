package app.quadetix.routing;

import A1.c_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.Toast;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.quadetix.R;
import app.quadetix.api.ApiClient;
import app.quadetix.api.RoutePoint;
import app.quadetix.bookmarks.data.MapObject;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.maplayer.MapButtonsViewModel;

import com.google.android.material.button.MaterialButton;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import org.json.JSONObject;

/**
 * Controlador para el sistema de ride-sharing
 */
public class SimpleRideController
{
  // Referencias a los diferentes layouts
  private View mRequestLayout;
  private View mAcceptedLayout;
  private View mInProgressLayout;
  private SharedPreferences mRidePrefs;
  private RoutingPriceCalculator mPriceCalculator;

  // Dialogs globales persistentes
  private static WeakReference<Dialog> sGlobalCancellationReasonDialogRef = null;
  private static WeakReference<Dialog> sGlobalSearchingDialogRef = null;
  private static WeakReference<Dialog> sGlobalCancelReasonsDialogRef = null;
  private static WeakReference<Dialog> sGlobalTimeoutDialogRef = null;
  private static WeakReference<Dialog> sGlobalRideSplashRef = null;
  
  // Flag para rastrear si estamos en timeout pendiente
  private boolean mIsTimeoutPending = false;

  /**
   * The static references are weak, so a dialog or its activity is not kept alive after it closes.
   * Passing null clears the slot, and synchronized keeps setters on different threads from
   * interleaving.
   */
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
  private final Activity mActivity;
  private Dialog mCancelReasonsDialog;
  private Dialog mTimeoutDialog; // Dialog de timeout
  private String mSelectedVehicleType = "standard";
  private String mSelectedPaymentMethod = "CASH";
  private String mCurrentRideId = null; // Variable para almacenar el rideId de la carrera actual

  /**
   * This hides the buttons through the fragment itself. If the host is not a FragmentActivity or
   * the fragment is missing or of another type, it does nothing, and exceptions are swallowed.
   */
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

  /**
   * This is the same effect routed through the shared view model, so observers of that model see
   * the change too.
   */
  private void setMapButtonsHiddenVm(boolean hidden)
  {
    try
    {
      if (!(mActivity instanceof FragmentActivity))
        return;
      MapButtonsViewModel vm = new c_2((FragmentActivity) mActivity).x(MapButtonsViewModel.class);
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
    // setupAcceptedRideButtons assigns listeners to these same views. setOnClickListener replaces
    // the previous one, so whichever setup runs last decides the action.
    ImageView btnSOS = mAcceptedLayout.findViewById(2131427535);
    if (btnSOS != null)
    {
      btnSOS.setOnClickListener(new RideControllerClickListener(this, 0));
    }

    // Cambiamos texto y listener del botón de finalizar
    MaterialButton btnFinish = mAcceptedLayout.findViewById(2131427539);
    if (btnFinish != null)
    {
      btnFinish.setText(mActivity.getString(R.string.share_here));
      btnFinish.setOnClickListener(new RideControllerClickListener(this, 1));
    }
  }

  // Configuración del panel de viaje en progreso
  private void setupInProgressLayout()
  {
    MaterialButton btnEditDestination = mInProgressLayout.findViewById(2131427534);
    if (btnEditDestination != null)
    {
      btnEditDestination.setOnClickListener(new RideControllerClickListener(this, 7));
    }

    MaterialButton btnCallDriver = mInProgressLayout.findViewById(2131427753);
    if (btnCallDriver != null)
    {
      btnCallDriver.setOnClickListener(new RideControllerClickListener(this, 8));
    }

    MaterialButton btnSOS = mInProgressLayout.findViewById(2131428589);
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
      ImageView btnSos = mAcceptedLayout.findViewById(2131427535);
      if (btnSos != null)
      {
        btnSos.setOnClickListener(new RideControllerClickListener(this, 10));
      }

      // Here the cancel button uses the same view id that setupInProgressLayout looks up for SOS,
      // but in a different layout.
      MaterialButton btnCancel = mAcceptedLayout.findViewById(2131428589);
      if (btnCancel != null)
      {
        btnCancel.setOnClickListener(new RideControllerClickListener(this, 12));
      }

      MaterialButton btnFinish = mAcceptedLayout.findViewById(2131427539);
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
    // Leftover cancel reasons and timeout ids from a previous ride are cleared first, so they
    // cannot leak into the new one.
    clearStoredCancellationReason();
    clearTimeoutRideId();
    mIsTimeoutPending = false;
    // Disabling the button blocks a second request while this one is in flight.
    button.setEnabled(false);
    button.setText(mActivity.getString(2132018085));
    disableRequestLayout();
    try
    {
      Drawable spinner = createAnimatedSpinnerDrawable();
      if (spinner != null)
      {
        button.setIcon(spinner);
        button.setIconGravity(4);
        button.setIconPadding(dpToPx(8));
        button.setIconSize(dpToPx(28));
        button.setIconTint(null);
        button.setIconTintMode(null);
        // Arranca la animación del spinner si el drawable la soporta
        try
        {
          // startAnimation is looked up by reflection, so any drawable type works. If the method
          // is missing, the icon just stays static.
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
    // Invalid data stops the flow here, before anything is persisted or sent.
    if (!validateRideRequestData(requestData))
    {
      Toast.makeText(mActivity, "Error: Datos de solicitud inv\u00e1lidos", Toast.LENGTH_LONG).show();
      return;
    }
    // The route is persisted before the network call, so a restore still has coordinates while the
    // request is pending.
    saveRouteInfoForPersistence();
    new ApiClient(mActivity).requestRide(requestData, new RideRequestCallback(this, button));
  }

  // Oculta el overlay que bloquea el panel de solicitud
  private void removeDisableOverlay()
  {
    try
    {
      // If no view has this id, nothing changes.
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
    // Both the "WALLET" and "BILLETERA" labels count as wallet payment. Once the warning is
    // dismissed in RidePrefs, the request goes straight through.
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
      // Insertion order sets the priority: ride prefs first (active, persisted, timeout), then the
      // same keys in app_prefs, then the in-memory id. A repeated value keeps its first position,
      // and all nulls collapse into one entry that the validity check skips.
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
          // The id is returned trimmed, so surrounding whitespace in a stored value never reaches
          // callers.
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
      mRidePrefs.getString("persisted_driver_phone", "");
      mRidePrefs.getFloat("persisted_driver_rating", 0.0f);
      // Driver info is applied only when a name was saved. Picture and class may still be empty.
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
      // A route that is already built, building or being planned wins over the saved one and is
      // never overwritten.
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
      // getFloat falls back to 0.0f, so four zeros mean nothing was saved. A real route from 0,0
      // to 0,0 is treated the same way and not restored.
      if (startLat == 0.0f && startLon == 0.0f && endLat == 0.0f && endLon == 0.0f)
      {
        return;
      }
      if (mActivity != null)
      {
        // Views and routing are touched on the UI thread, and the values are captured before
        // posting.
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
      // A retry needs an existing ride id. Without one, only a toast is shown and the button is
      // left untouched.
      if (!isValidRideIdentifier(rideId))
      {
        Toast.makeText(mActivity, "Error: No hay carrera activa para reintentar", Toast.LENGTH_LONG).show();
        return;
      }
      button.setEnabled(false);
      button.setText(mActivity.getString(2132018092));
      try
      {
        Drawable spinner = createAnimatedSpinnerDrawable();
        if (spinner != null)
        {
          button.setIcon(spinner);
          button.setIconGravity(4);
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
          // When no spinner can be built, a static icon is used instead, so the button never ends
          // up without one.
          button.setIcon(D.a_2.b(mActivity, 2131231226));
        }
      }
      catch (Exception e)
      {
        e.getMessage();
        button.setIcon(D.a_2.b(mActivity, 2131231226));
      }
      // The retry is sent with the same id that passed validation above.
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
    // Without a response or a prefs file nothing is written.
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
      // This returns before apply(), so status, message and wait time are dropped when there is no
      // usable ride id.
      if (!isValidRideIdentifier(rideId))
      {
        response.toString();
        return;
      }
      // The ride id is stored by its own helper, not through this editor.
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
        // Doubles are stored as floats, which keep about seven significant digits, so the restored
        // coordinates can differ slightly from the originals.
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
        // The count includes null entries even though their keys are skipped, so a reader can find
        // gaps at some indexes.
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
        // Only the count is reset here; waypoint_i keys from an earlier, longer list stay in the
        // file, and the count is what bounds them.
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
          // For example, 2.345 km, 7.6 min and 150.4 give "2345 m - 8 min - 150 CUP". %.0f rounds
          // half up and prints no decimal separator.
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
      // The default is "", so a missing key and an empty value both lead to a provisional id.
      String rideId = mRidePrefs.getString("active_ride_id", "");
      // Genera un id provisional si todavía no hay carrera activa
      if (rideId.isEmpty())
      {
        // The provisional id is the "searching_" prefix plus epoch milliseconds. Because it is
        // also written as active_ride_id, later reads of that key return it until something
        // replaces it.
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
    // Without the dialog or the radio group, no rows are built and the confirm button is not wired
    // either.
    if (mCancelReasonsDialog == null)
    {
      return;
    }
    RadioGroup reasonsGroup = mCancelReasonsDialog.findViewById(2131427549);
    if (reasonsGroup == null)
    {
      return;
    }
    String[] reasonTexts = mActivity.getResources().getStringArray(2130903042);
    String[] reasonKeys = {"change_of_mind", "wrong_address", "driver_not_appear", "personal_emergency", "other"};
    // Texts and keys are paired by index. The loop stops at the shorter array, so extra entries in
    // either are ignored.
    for (int i = 0; i < reasonTexts.length && i < reasonKeys.length; i++)
    {
      LinearLayout row = new LinearLayout(mActivity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setPadding(mActivity.getResources().getDimensionPixelSize(2131165786),
                     mActivity.getResources().getDimensionPixelSize(2131165786),
                     mActivity.getResources().getDimensionPixelSize(2131165786),
                     mActivity.getResources().getDimensionPixelSize(2131165786));

      RadioButton reasonButton = new RadioButton(mActivity);
      reasonButton.setText(reasonTexts[i]);
      reasonButton.setTextColor(Color.WHITE);
      reasonButton.setTextSize(16.0f);
      reasonButton.setTypeface(Typeface.DEFAULT_BOLD);
      reasonButton.setPadding(mActivity.getResources().getDimensionPixelSize(2131165802), 0, 0, 0);
      reasonButton.setButtonTintList(ColorStateList.valueOf(Color.WHITE));

      GradientDrawable background = new GradientDrawable();
      // The fill is white at alpha 30/255 (about 12%), with a 2 px white stroke at alpha 100/255
      // (about 39%).
      background.setColor(Color.argb(30, 255, 255, 255));
      background.setCornerRadius(mActivity.getResources().getDimensionPixelSize(2131165802));
      background.setStroke(2, Color.argb(100, 255, 255, 255));
      row.setBackground(background);

      String reasonKey = reasonKeys[i];
      String reasonText = reasonTexts[i];
      // Both the row and the radio button lead to the selection, so tapping anywhere on the row
      // picks the reason.
      row.setOnClickListener(new CancelReasonClickListener(this, reasonText, reasonKey, reasonButton, 0));
      reasonButton.setOnClickListener(view -> onCancelReasonSelected(reasonText, reasonKey, view));
      row.addView(reasonButton);
      reasonsGroup.addView(row);

      // Separador entre opciones
      if (i < reasonTexts.length - 1)
      {
        Space spacer = new Space(mActivity);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            mActivity.getResources().getDimensionPixelSize(2131165802)));
        reasonsGroup.addView(spacer);
      }
    }
    MaterialButton btnConfirm = mCancelReasonsDialog.findViewById(2131427583);
    if (btnConfirm != null)
    {
      btnConfirm.setOnClickListener(new RideControllerClickListener(this, 3));
    }
  }
}
