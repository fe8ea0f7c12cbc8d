package app.quadetix.routing;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.api.RoutePoint;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller class that manages all logic for the ride section
 * Contains the 3 ride states: request, accepted and in progress.
 */
public class SimpleRideController {
    
    private Dialog mCancellationReasonDialog;
    private boolean mIsShowingCancellationDialog = false;
    
    private final Activity mActivity;
    private final ViewGroup mContainer;
    
    // Layouts de los estados
    private View mRequestLayout;
    private View mAcceptedLayout;
    private View mInProgressLayout;
    private View mCurrentLayout;
    
    // Referencias UI del diÃ¡logo fullscreen de "buscando conductor"
    private TextView mSearchingDriverStatusMessage;
    private TextView mSearchingDriverName;
    private TextView mSearchingVehicleClass;
    private ShapeableImageView mSearchingDriverPicture;
    private Dialog mSearchingDialog;


    // Almacenar informaciÃ³n real del conductor para restaurar despuÃ©s
    private String mCurrentDriverName = "";
    private String mCurrentDriverPicture = "";
    private String mCurrentVehicleClass = "";
    private boolean mHasValidDriverFromLastInteraction = false;

    
    // Estados posibles
    public static final String STATE_REQUEST = "request";
    public static final String STATE_ACCEPTED = "accepted"; 
    public static final String STATE_IN_PROGRESS = "in_progress";
    
    private String mCurrentState = STATE_REQUEST;
    
    // Estado de carrera activa local
    private boolean mHasActiveRide = false;
    
    private SharedPreferences mRidePrefs;
    
    // Listener para eventos
    private OnRideEventListener mEventListener;

    /**
     * Never negative, because setWalletAmount clamps it at zero.
     */
    private double mWalletAmount = 0.0;

    // MÃ©todo de pago seleccionado por defecto
    private String mSelectedPaymentMethod = "CASH";

    private boolean mIsRestoringFromPersistence = false;
    
    private String mSelectedVehicleType = "standard"; // Tipo de vehÃ­culo seleccionado
    
    // Variable para almacenar el ride_id actual
    private String mCurrentRideId = null;
    
    public interface OnRideEventListener {
        void onRequestRide();
        void onCallDriver();
        
        void onEndTrip();
        void onCancelRide();
        void onViewOnMap();
        void onRestoreRoute(RoutePoint startPoint, RoutePoint endPoint, List<RoutePoint> waypoints); // EVENTO: Restaurar ruta
    }

    /**
     * Procesa informaciÃ³n del conductor desde la respuesta del servidor
     */
    public void processDriverInfoFromServer(JSONObject serverResponse) {
        if (serverResponse == null) return;

        try {
            // JSONObject.has() is true for an explicit JSON null, so isNull() is also needed
            // before getJSONObject(), which would otherwise throw.
            if (serverResponse.has("active_ride") && !serverResponse.isNull("active_ride")) {
                JSONObject activeRide = serverResponse.getJSONObject("active_ride");

                // A driver_name is what marks a ride as assigned. Without it the response falls
                // through to the nearby-drivers handling below.
                if (activeRide.has("driver_name") && !activeRide.isNull("driver_name")) {
                    String driverName = activeRide.getString("driver_name");
                    String driverPicture = activeRide.optString("driver_picture", "");
                    String vehicleClass = activeRide.optString("vehicle_class", "");

                    // The whole response is passed on here, while the fields extracted above are
                    // applied at the end of this branch.
                    updateDriverData(serverResponse);
                    mHasValidDriverFromLastInteraction = true;

                    // Actualizar el ride_id si no estÃ¡ guardado y viene del servidor
                    try {
                        if (mRidePrefs != null) {
                            String currentRideId = mRidePrefs.getString("active_ride_id", null);
                            String serverRideId = activeRide.optString("ride_id", "");

                            // The ride_id is filled only when none is stored yet ("", null and "0"
                            // all count as none) and the server sends a real one. An id that is
                            // already stored is never overwritten here. Both preference files get
                            // the same value, so either one can be read later.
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
                        
                        // The server status strings are compared literally, and they equal
                        // STATE_ACCEPTED and STATE_IN_PROGRESS. showState is skipped when the
                        // controller is already in that state, so repeated responses do not redraw
                        // the layout.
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
                            // && binds tighter than ||, so this reads "no controller, or no route
                            // that is built, building or planning". A route the user is working on
                            // is never replaced by the saved one.
                            if (routingController == null || !routingController.isBuilt() && !routingController.isBuilding() && !routingController.isPlanning()) {
                                restoreRideStateFromPersistence();
                            }
                        }
                    } catch (Exception stateException) {
                        // Ignorado: el estado se vuelve a procesar en la siguiente respuesta
                    }

                    // Actualizar informaciÃ³n del conductor
                    updateDriverInfo(driverName, driverPicture, vehicleClass);
                    // Returning here keeps an assigned ride from also being handled as a
                    // nearby-drivers response.
                    return;
                }
            }

            // Sin conductor asignado: usar los conductores cercanos, si los hay
            if (serverResponse.has("nearby_drivers") && !serverResponse.isNull("nearby_drivers")) {
                updateDriverPhotoFromNearbyDrivers(serverResponse.getJSONArray("nearby_drivers"));
            } else {
                // The same update is made with null when the list is absent, so the no-drivers
                // case reaches it too.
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
        // Only the in-memory driver fields are cleared; the saved ride data and the dialog
        // reference stay.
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
                // INVISIBLE keeps the views' space, so the dialog layout does not shift while no
                // driver is shown.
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
        // Unlike restoreRideStateFromPersistence, this reads active_ride_id and ride_status rather
        // than the persisted_ride_* keys, and applies no age limit.
        if (!hasActiveRide) {
            return false;
        }
        
        try {
            // Recuperar datos de la carrera activa
            String activeRideId = mRidePrefs.getString("active_ride_id", null);
            String rideStatus = mRidePrefs.getString("ride_status", null);
            // Missing coordinates read as 0.0.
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
                
                // A missing key reads as 0.0, so a slot with either coordinate at 0.0 is skipped
                // rather than added as a point. The remaining slots keep their stored order, and a
                // count of 0 gives an empty list.
                if (waypointLat != 0.0f && waypointLon != 0.0f) {
                    RoutePoint waypoint = new RoutePoint(waypointLat, waypointLon, waypointAddress);
                    restoredWaypoints.add(waypoint);
                }
            }
            
            // Notificar al listener para restaurar la ruta
            if (mEventListener != null) {
                // Without a listener the route is not rebuilt, yet the method still returns true.
                mEventListener.onRestoreRoute(restoredStartPoint, restoredEndPoint, restoredWaypoints);
            }
            
            // Mostrar el estado correspondiente
            if (STATE_ACCEPTED.equals(rideStatus)) {
                // Statuses other than accepted and in_progress leave the current layout unchanged.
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
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int, so the product does
            // not overflow before it is subtracted from the long. A missing timestamp reads as 0,
            // so it is always older than this cutoff and the saved ride is cleared.
            long twentyFourHoursAgo = currentTime - (24 * 60 * 60 * 1000);
            if (timestamp < twentyFourHoursAgo) {
                clearPersistedRideState();
                return false;
            }
            
            // Asegurar que los layouts estÃ©n inicializados
            if (mRequestLayout == null || mAcceptedLayout == null || mInProgressLayout == null) {
                // The layouts are initialized on demand so that the state branches below have
                // views to point at.
                initializeLayouts();
            }
            
            // Asegurar que el contenedor padre tambiÃ©n sea visible
            if (mContainer != null) {
                // The container is made visible before a state is applied, and so is its parent if
                // it was GONE. Without a container nothing is restored.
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
            // persisted_ride_id defaults to "", so when no id was saved an empty string is written
            // to active_ride_id.
            mRidePrefs.edit().putString("active_ride_id", activeRideId).apply();
            
            // Restaurar ruta si existe
            restoreRouteFromPersistence();
            
            // Procesar segÃºn el estado guardado
            switch (rideStatus) {
                // rideStatus defaults to "" rather than null, so a missing key reaches the default
                // branch and returns false instead of throwing from the string switch. These three
                // server statuses all map to the single searching view.
                case "searching":
                case "requested":
                case "offered":
                    mHasActiveRide = true;
                    // "searching" is not one of the three STATE_ constants, so the fallback in
                    // show() picks no layout while it is set.
                    mCurrentState = "searching";
                    if (!isSearchingDialogOpen()) {
                        if (mActivity != null) {
                            // runOnUiThread runs the action at once when already on the UI thread
                            // and posts it otherwise. Without an activity, the dialog is opened
                            // directly on the current thread.
                            mActivity.runOnUiThread(new ControllerActionRunnable(this, 4));
                        } else {
                            showSearchingDialog();
                        }
                    }
                    break;
                    
                case "accepted":
                    mHasActiveRide = true;
                    mCurrentState = STATE_ACCEPTED;
                    mCurrentLayout = mAcceptedLayout;
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new ControllerActionRunnable(this, 5));
                    }
                    break;
                    
                case "in_progress":
                    mHasActiveRide = true;
                    mCurrentState = STATE_IN_PROGRESS;
                    // Usar el layout de accepted ya que incluye la informaciÃ³n completa del conductor
                    mCurrentLayout = mAcceptedLayout;
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new ControllerActionRunnable(this, 6));
                    }
                    break;

                case "completed":
                    // Completed and cancelled rides clear the in-memory flag but leave
                    // has_persisted_ride set, so the saved data stays in preferences.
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
                    // The server's reason takes priority over the locally stored one. When neither
                    // exists, an empty reason is passed on.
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
            // Only the recognised statuses get here, because the default branch returns false
            // before anything is scheduled. The action runs on the main looper one second later,
            // whatever thread called this method.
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
            
            // Id, status and message are always overwritten, with "" when the payload lacks them.
            // The timestamp is refreshed on every save, which restarts the 24-hour window.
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
                // A missing rating is stored as 0.0.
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
                // Coordinates are saved only as a pair; having one without the other writes
                // neither.
                editor.putFloat("persisted_driver_lat", (float) rideData.optDouble("driver_lat", 0.0));
                editor.putFloat("persisted_driver_lon", (float) rideData.optDouble("driver_lon", 0.0));
            }
            
            // The flag is written in the same editor as the data, so apply() publishes all of it
            // together. The disk write happens asynchronously.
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
                // The stored id is preferred. The payload's id is used only when no valid id is
                // stored.
                if (!isValidRideIdentifier(currentRideId) && rideData != null) {
                    String derivedRideId = extractRideIdFromObject(rideData);
                    if (isValidRideIdentifier(derivedRideId)) {
                        currentRideId = derivedRideId;
                    }
                }
                if (isValidRideIdentifier(currentRideId)) {
                    editor.putString("persisted_ride_id", currentRideId);
                }
				// The cancelled status and timestamp are written even when no valid id was found,
				// so the restore path still sees the cancellation.
				editor.putString("persisted_ride_status", "cancelled");
				editor.putLong("persisted_ride_timestamp", System.currentTimeMillis());
				editor.putBoolean("has_persisted_ride", true);
				// A null or empty reason leaves any earlier reason in place. Both keys get the
				// same text because the restore path reads server_cancellation_reason first and
				// falls back to cancellation_reason.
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
        // Null or empty input keeps the previous method, which is "CASH" unless it was changed.
        if (paymentMethod != null && !paymentMethod.isEmpty()) {
            mSelectedPaymentMethod = paymentMethod;
        }
    }

    public void setWalletAmount(double walletAmount) {
        // Negative amounts are clamped; for example, -12.5 becomes 0.0.
        mWalletAmount = Math.max(0.0d, walletAmount);
        // Reconstruir menÃº de pagos si estamos en estado request
        if (mRequestLayout != null && mRequestLayout.getVisibility() == View.VISIBLE) {
            // The payment menu is rebuilt only while the request layout is visible.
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
        // calculator stays null when the activity is not an MwmActivity or has no routing menu
        // controller.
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
                // bringToFront() and bringChildToFront() only reorder the child within its
                // parent's drawing order. The elevation set below also raises it above siblings
                // with a lower elevation.
                mContainer.bringChildToFront(mCurrentLayout);
            }
            // Asegurar que tenga elevaciÃ³n
            mCurrentLayout.setElevation(50.0f);
            
            // The layout itself takes neither clicks nor focus, leaving those to its buttons.
            mCurrentLayout.setClickable(false); // El layout en sÃ­ no es clickeable, solo sus botones
            mCurrentLayout.setFocusable(false); // El layout en sÃ­ no es focusable, solo sus botones
            mCurrentLayout.setFocusableInTouchMode(false);
            
            // Each call replaces the previous touch listener with a new one.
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
                // This fallback applies when no layout has been chosen yet. In-progress uses the
                // accepted layout, and a state without a matching layout shows nothing. Unlike the
                // branch above, it sets neither elevation nor the touch listener.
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
                // Only this exact timeout text suppresses the dialog. Any other wording, including
                // an empty reason, is shown.
                return;
            }
            
            // Si ya estamos mostrando el mismo dialog, no hacer nada
            if (mIsShowingCancellationDialog && mCancellationReasonDialog != null && mCancellationReasonDialog.isShowing()) {
                // Verificar si es el mismo mensaje
                TextView reasonTextView = mCancellationReasonDialog.findViewById(R.id.cancellation_reason_text);
                // If the same reason is already on screen, it is left as is; a different reason
                // replaces the dialog. If the text view cannot be found, the open dialog is kept
                // and nothing new is shown.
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
                // This also covers a dialog that is still showing while the flag is false.
                mCancellationReasonDialog.dismiss();
                mCancellationReasonDialog = null;
            }
            
            // Marcar que estamos mostrando el dialog
            mIsShowingCancellationDialog = true;
            
            // Crear dialog fullscreen con el layout personalizado
            mCancellationReasonDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            mCancellationReasonDialog.setContentView(R.layout.dialog_cancellation_reason);
            // Neither the back button nor an outside tap closes it, so the close button is the
            // only way to dismiss it.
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
                // The dialog is built on the calling thread, but it is shown only through the UI
                // thread.
                mActivity.runOnUiThread(new ControllerActionRunnable(this, 21));
            } else {
                mIsShowingCancellationDialog = false; // Resetear si no se pudo mostrar
            }
            
        } catch (Exception e) {
            mIsShowingCancellationDialog = false; // Resetear en caso de error
        }
    }

}
