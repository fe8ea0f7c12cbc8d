package app.quadetix.routing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.quadetix.Framework;
import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.api.RoutePoint;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import org.json.JSONObject;

public class SimpleRideController
{
    private final Activity mActivity;
    private final ViewGroup mContainer;

    // Layouts separados
    private View mRequestLayout;
    private View mAcceptedLayout;
    private View mInProgressLayout;
    private View mCurrentLayout;

    // Calculadora de precios
    private RoutingPriceCalculator mPriceCalculator;

    // Listener para eventos del controlador
    private OnRideEventListener mEventListener;
    
    // Interfaz para eventos del controlador de carreras
    public interface OnRideEventListener {
        void onRequestRide();
        void onCancelRide();
        void onCallDriver();
        void onViewOnMap();
        void onEndTrip();
        /**
         * Called when the ride manager needs the previously saved route
         * to be restored.
         *
         * @param from      Origin of the route.
         * @param to        Destination of the route.
         * @param waypoints Intermediate points of the route.
         */
        void onRestoreRoute(RoutePoint from, RoutePoint to, List<RoutePoint> waypoints);
    }

    // Estado actual
    private String mCurrentState = "request";
    private SharedPreferences mRidePrefs;
    private double mCurrentRideCost = 0.0;

    // Diálogo de búsqueda de conductor
    private Dialog mSearchingDialog;
    private Dialog mTimeoutDialog; // Diálogo de tiempo agotado
    private Dialog mCancelReasonsDialog;
    // Referencias globales a los diálogos
    private static WeakReference<Dialog> sGlobalSearchingDialogRef;
    private static WeakReference<Dialog> sGlobalTimeoutDialogRef;
    private static WeakReference<Dialog> sGlobalCancelReasonsDialogRef;
    // Diálogo global con el motivo de cancelación
    private static WeakReference<Dialog> sGlobalCancellationReasonDialogRef;
    private TextView mSearchingDriverName;
    private TextView mSearchingVehicleClass;
    private ShapeableImageView mSearchingDriverPicture;
    private TextView mSearchingMessage;
    // Campo para mostrar el estado del conductor
    private TextView mSearchingDriverStatusMessage;
    private boolean mIsRestoringFromPersistence = false;
    // Bloquea una única reapertura del diálogo de búsqueda justo después de cerrarlo
    private boolean mBlockReopenOnce = false;

    /**
     * Uses the default locale's currency format. The fallback keeps two decimals, so 12.5 becomes
     * "12.50" with the locale's decimal separator.
     */
    private String formatWalletAmount(double cost) {
        try {
            return NumberFormat.getCurrencyInstance().format(cost);
        } catch (Exception e) {
            // Fallback a formato simple
            return String.format(Locale.getDefault(), "%.2f", cost);
        }
    }

    private List<RoutePoint> getCurrentWaypoints() {
        List<RoutePoint> waypoints = new ArrayList<>();
        try {
            RoutingController controller = RoutingController.get();
            // Route marks are read only once a route is built. In any other state, and on any
            // exception, the result is an empty list.
            if (controller != null && controller.isBuilt()) {
                RouteMarkData[] routePoints = Framework.nativeGetRoutePoints();
                // The first and last route marks are origin and destination, so a route of two
                // points or fewer has no waypoints. For example, 4 marks give waypoints from
                // indices 1 and 2.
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
        // Closes every ride dialog tracked in the static slots, whether this instance or another
        // one opened it. Null slots and dialogs that have already been collected are skipped. Each
        // slot is set back to null at the end, so a later lookup never returns a stale dialog.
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
                // The dismiss listener is removed first so that closing the dialog here cannot run
                // reopen or state logic tied to it. Each call has its own try, so one failing
                // dialog does not stop the rest from closing.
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

    // Reference to the last constructed loading splash dialog so we can dismiss it if needed
    private static WeakReference<Dialog> sGlobalRideSplashRef;

    /**
     * Returns null when no dialog is registered or the registered one has been collected.
     */
    private static synchronized Dialog getGlobalSearchingDialog() { return sGlobalSearchingDialogRef != null ? sGlobalSearchingDialogRef.get() : null; }
    // Convertir método de pago a nombre localizado
    private String getLocalizedPaymentMethodName(String paymentMethod) {
        try {
            // Uses the default locale for upper-casing. Unknown codes are returned as given, not
            // upper-cased. A null argument ends in the catch and null is returned.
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
     * paymentType must be non-null because there is no catch here. Both the Spanish and English
     * codes map to the same Spanish label.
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

    /**
     * Returns null when the prefs are not initialized or the key is absent, empty or not valid
     * JSON.
     */
    private JSONObject getPersistedRideSnapshot()
    {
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
     * Returns 0.0 when the layout, the calculator, the selection or the tag is missing. It falls
     * back to mCurrentRideCost when no cached tariff matches or when anything throws.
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

            // The tag must be a String. Any other type throws and ends in the mCurrentRideCost
            // fallback. The match against tariff names is exact and case-sensitive.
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
     * Returns 1 for a null class, when no calculator is set, when tariffs are empty, or when no
     * name matches. Matching ignores case and the first match wins.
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

    private void hideCancelButtonInAcceptedLayout()
    {
        try
        {
            if (mAcceptedLayout == null)
                return;

            MaterialButton cancelButton = mAcceptedLayout.findViewById(2131427539);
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

    private void hideMapButtonsForRideRequest() {
        try {
            // Ocultar botón de ubicación
            View locationButton = mActivity.findViewById(R.id.map_button_location);
            if (locationButton != null) {
                locationButton.setVisibility(View.GONE);
                }
            
            // Ocultar botón de brújula
            View compassButton = mActivity.findViewById(R.id.maps_navigation_button_compass);
            // Falls back to a second compass id when the first is absent from this activity.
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
     * Hides every descendant whose resource entry name contains "search" or "Search". The match is
     * case-sensitive apart from those two spellings, and views without an id are not checked. Only
     * the id is checked: a view group is still walked even when it is hidden.
     */
    private void hideSearchElementsRecursively(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            
            // Verificar por ID
            if (child.getId() != View.NO_ID) {
                // getResourceEntryName throws for ids that have no resource entry. The exception
                // propagates to the caller's catch and ends the rest of the walk.
                String resourceName = mActivity.getResources().getResourceEntryName(child.getId());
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

    /**
     * Views are inflated with attachToRoot false and then added explicitly. They take mContainer's
     * layout params but stay separate views that showState can toggle. The setup methods run after
     * inflation because they look up children of these views.
     */
    private void initializeLayouts()
    {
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
     * Rejects null, blank and the literal text "null" in any case. Surrounding whitespace is
     * ignored, so " r1 " is valid. "searching_42" is rejected.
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


    /**
     * Returns the button to full size over 100 ms.
     */
    private static void restoreButtonScale(MaterialButton button)
    {
        button.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
    }

    /**
     * The reset runs before showState("request") so the request layout appears on cleared state.
     * The listener is notified last. A failing toast does not stop the reset.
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
     * Unlike forceCloseSearchingDialog, this clears the global searching slot unconditionally. A
     * null dialog is tolerated because each call catches its own exception.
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

    private void showAcceptedLayout()
    {
        mAcceptedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The timers are stopped and mBlockReopenOnce is set before the dialog is dismissed, so that
     * nothing running during the dismiss can bring the dialog back. mSearchingDialog must be
     * non-null. When it is null, the flag, state and timers are still updated, but the outer catch
     * skips the dismiss and all cleanup after it.
     */
    private void forceCloseSearchingDialog()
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
                setGlobalSearchingDialog(null);
                }
        }
        catch (Exception e)
        {
            e.getMessage();
        }
    }

    private static String tariffName(TaxiRoutingInfo.Tariff t) { return t.name; }

    private void handleServerTimeout()
    {
        try
        {
            // Prevents stacking a second timeout dialog on one that is already visible.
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

    private void showSearchingDialogOnRestore()
    {
        showSearchingDialog();
    }

    private void restoreDriverInfoOnRestore()
    {
        restoreDriverInfoFromPersistence();
    }

    /**
     * Driver info is restored 200 ms later on the main looper, after showState and show have
     * returned.
     */
    private void restoreAcceptedState()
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

    private void restoreInProgressState()
    {
        showState("in_progress");
        show();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(this::restoreDriverInfoOnRestore, 200);
    }

    private void restoreCompletedState(JSONObject rideData)
    {
        showStateWithRideData("completed", rideData);
    }

    /**
     * The stored reason is cleared even when it is empty, so it is never shown again on a later
     * restore.
     */
    private void restoreCancelledState(String cancellationReason)
    {
        showState("cancelled");
        if (cancellationReason != null && !cancellationReason.isEmpty())
            showCancellationReasonDialog(cancellationReason);

        clearStoredCancellationReason();
    }

    /**
     * Splashes and routing state are cleared before the reset, and the main UI is reset after it.
     * The cancelled state is shown 300 ms later on the main looper.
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

    private void clearRestoringFlag()
    {
        mIsRestoringFromPersistence = false;
    }

    /**
     * Navigation is cancelled before the route points are replaced. Both marks are added within
     * one transaction and applied together. The listener is attached before nativeBuildRoute so it
     * is already registered when the build runs.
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

            // Empty titles get default labels. A null title throws, and the catch then cancels
            // routing.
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
     * Any route that is planning, building or built is cancelled before the search banner is
     * shown.
     */
    private void restoreSearchBannerState()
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
            // Has its own catch, so a failure here still lets the banner be shown.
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

    private void onAcceptedCallDriverClick(View view)
    {
        callDriver();
    }

    private void onAcceptedCancelClick(View view)
    {
        showCancelReasonsDialog();
    }

    private void onAcceptedRideCallClick(View view)
    {
        if (mEventListener != null)
            mEventListener.onCallDriver();
    }

    private void onAcceptedRideViewMapClick(View view)
    {
        Toast.makeText(mActivity, "Funcionalidad de mapa en desarrollo", Toast.LENGTH_SHORT).show();
    }

    private void onAcceptedRideCancelClick(View view)
    {
        showCancelReasonsDialog();
    }

    /**
     * The radio is checked before cancelling so the choice is visible while the cancel runs.
     */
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

    private void onInProgressCallDriverClick(View view)
    {
        if (mEventListener != null)
            mEventListener.onCallDriver();
    }

    /**
     * The listener is notified before the controller switches to the completed state.
     */
    private void onInProgressEndTripClick(View view)
    {
        if (mEventListener != null)
            mEventListener.onEndTrip();
        showState("completed");
    }

}
