package app.quadetix.routing;

import a.a_2;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.s0;

import app.quadetix.Framework;
import app.quadetix.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controlador simplificado para diferentes estados del viaje
 * Cada estado tiene su propio layout y botones específicos
 */
public class SimpleRideController
{

    private final Activity mActivity;
    private final ViewGroup mContainer;
    private View mCurrentLayout;
    private View mRequestLayout, mAcceptedLayout;
    private Dialog mSearchingDialog;
    private Dialog mTimeoutDialog; // Diálogo de timeout
    private RoutingPriceCalculator mPriceCalculator;

    /**
     * Holds the ride state as plain strings such as "request" and "searching"; comparisons are
     * exact and case-sensitive.
     */
    private String mCurrentState = "request";
    private boolean mBlockReopenOnce = false;
    private boolean mHasActiveRide = false;
    private String mSelectedVehicleType = "standard";
    /**
     * Stored uppercase and normalized before being sent or matched against lowercase labels.
     */
    private String mSelectedPaymentMethod = "CASH";
    private int mSelectedPassengers = 1;
    private boolean mHasLuggage = false;
    private boolean mHasPets = false;
    private ShapeableImageView mSearchingDriverPicture;
    /**
     * Null means no original background has been saved yet.
     */
    private Drawable mRequestOriginalBackground;
    private Dialog mCancelConfirmationDialog;

    private SharedPreferences mRidePrefs;
    /**
     * The key is removed from the ride store and from both shared files. Removing an absent key
     * has no effect, and errors are swallowed so clearing never fails the caller.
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
     * Dialogs must be dismissed on the main thread. The work runs inline when already there and is
     * posted otherwise. Every Throwable is swallowed, so this never fails the caller.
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

    public static void closeAnySearchingDialog() {
        try {
            Dialog d = getGlobalSearchingDialog();
            if (d == null) return;
            // isShowing is checked inside the runnable, at run time. A posted dismissal may run
            // after the dialog was already closed elsewhere.
            Runnable r = new Runnable() { @Override public void run() { if (d.isShowing()) d.dismiss(); } };
            if (Looper.myLooper() == Looper.getMainLooper()) r.run();
            else new Handler(Looper.getMainLooper()).post(r);
        } catch (Throwable ignore) {}
    }
    
    /**
     * If there is no payment_breakdown, the method returns without touching the views, so anything
     * shown from an earlier ride stays as it was. Missing numeric fields read as 0, and rows are
     * shown only for amounts above 0.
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
                    // Amounts are rounded to whole units: 12.6 shows as "$13" and 0.4 stays hidden
                    // because it is not above 0.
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
                        // Unknown or missing methods fall through to the cash label.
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
                // Visibility follows walletUsed, not the balance, so a balance of 0 after paying
                // is still shown whenever the wallet was used.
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
     * The drawable keeps itself animating: each draw schedules the next redraw of
     * mSearchingDriverPicture 16 ms later. It only keeps moving while that view is the one drawing
     * it, and scheduleSelf does nothing until the drawable has a callback. Returns null if
     * construction throws, so callers must handle null.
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
                    // Keeps angle in [0, 360) so the float never grows without bound.
                    if (angle >= 360f) angle -= 360f;
                    
                    // Dibujar el spinner
                    android.graphics.Rect bounds = getBounds();
                    int centerX = bounds.width() / 2;
                    int centerY = bounds.height() / 2;
                    // Two pixels smaller than half the shorter side. For a 48×40 px view that
                    // gives min(24, 20) − 2 = 18 px.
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
                            // Fades from dot 1 to dot 7: dot 1 gets 0.3 + 0.7 × 6/7 = 0.9 (alpha
                            // 229), and dot 7 gets 0.3 (alpha 76). Dot 0 is drawn opaque white and
                            // slightly larger.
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
     * Formatting uses the device locale, so "%.1f" may print a comma separator, for example "12,3
     * km". The server receives the raw numbers in distance and duration alongside this text.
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
            
            // Start point priority is the route start, then the GPS position, then 0,0 with
            // placeholder text. A null address from the route start falls back to the placeholder,
            // while a GPS address also falls back when it is blank.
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
                // Below 1 km, meters are truncated: 0.8456 km becomes "845 m". Minutes are also
                // truncated, so 7.9 becomes "7 min", while the price is rounded.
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
                    RouteMarkData[] routePoints = Framework.nativeGetRoutePoints();
                    // Only routes with more than two points have intermediates. The first and last
                    // entries are skipped, as are null entries. A failure here leaves the array
                    // empty rather than aborting the request.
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
     * These static entry points delegate directly to the instance, so a null controller throws
     * NullPointerException.
     */
    public static void runCancellationReasonDialog(SimpleRideController controller)
    {
        controller.showCancellationReasonDialogNow();
    }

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
     * Recurses through the whole tree. Only leaf views of the listed types are changed; container
     * views keep their own enabled state.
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
     * The layout stays visible and only its controls are disabled. The original background is
     * saved only on the first call, so repeated calls keep the real original and not the veil
     * colour.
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
            mRequestLayout.setBackgroundColor(a_2.m(mActivity, R.color.background_secondary));
            mRequestLayout.setAlpha(0.92f);
            describeBg(mRequestLayout);
        } catch (Exception e) {
            e.getMessage();
        }
    }
    
    /** Cierra el diálogo de confirmación si está visible. */
    private void dismissCancelConfirmationDialog() {
        // The reference is cleared only when the dialog was showing. A reference to a closed
        // dialog is kept.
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
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px. Requires mActivity to be
        // set.
        float density = mActivity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    
    private void dumpStateForTimeout(String tag) {
        Boolean mTimeoutShowing = (mTimeoutDialog != null && mTimeoutDialog.isShowing());
        Boolean mSearchingShowing = isSearchingDialogOpen();
    }
    
    public static void restoreRideState(SimpleRideController controller)
    {
        controller.restoreRideStateNow();
    }
    
    public static void handleRequestButtonClick(SimpleRideController controller,
            MaterialButton selectedButton, View serviceView)
    {
        controller.onRequestButtonClicked(selectedButton, serviceView);
    }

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
     * The saved original background is discarded, not reapplied. The layout keeps the plain colour
     * background at full opacity, and the next disable call saves that colour as the original.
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
            mRequestLayout.setBackgroundColor(a_2.m(mActivity, R.color.background_secondary));
            // Descartar el fondo original guardado
            mRequestOriginalBackground = null;
            describeBg(mRequestLayout);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Forces the searching state and an active ride even if the ride had already ended.
     * mBlockReopenOnce is set before the dismiss calls, so it is already true when they run. The
     * global dialog reference is cleared only if that dialog was showing.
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
                setGlobalSearchingDialog(null);
            }
        }
        dumpStateForTimeout("ensureTimeoutStateReadyForRetry - fin");
    }

    /**
     * Order matters. The searching dialog and both timers are stopped before the accepted layout
     * is shown, so no countdown or photo update fires against the new layout. mCurrentState is set
     * to the caller's previousState argument, not to a fixed value, and only after the route
     * restore has been attempted.
     */
    private void executeAcceptedStateTransition(String previousState)

    {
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
                // The container and its direct parent are both forced visible and raised. A hidden
                // ancestor would keep the accepted layout invisible even though its own visibility
                // is VISIBLE.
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
                View handleContainer = mActivity.findViewById(R.id.ride_confirm_handle_container);
                if (handleContainer != null && handleContainer.getVisibility() != View.GONE) {
                    handleContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.getMessage();
            }

            // 5.4) Ocultar botones del mapa para asegurar visibilidad del layout
            try {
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
            RoutingController rc = RoutingController.get();
            boolean hasRoute = (rc != null && rc.isBuilt());
            // A route is rebuilt from persistence only when none is built, so an existing route is
            // never replaced here.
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
     * Accepts a string or numeric ride_id; String.valueOf turns 1234 into "1234". Blank values and
     * the literal text "null" are rejected on the first path. The optString fallback can still
     * return an empty string, which is why extractRideIdFromPayload re-checks each result.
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
     * Search order is primary, then primary.active_ride, then secondary, then
     * secondary.active_ride, and the first valid id wins. If none is valid, the last candidate is
     * returned as is, which may be null or blank.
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
     * Shown semi-transparent at 0.8 alpha in place of a driver photo.
     */
    private void fallbackToRikeraLogo() {
        if (mSearchingDriverPicture != null) {
            mSearchingDriverPicture.setImageResource(R.drawable.logo);
            mSearchingDriverPicture.setAlpha(0.8f);
        }
    }

    /**
     * Applies to the view, its parent and its grandparent. The climb stops at the first ancestor
     * that is not a View.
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

    /**
     * Any background, including drawables, is replaced with the plain colour. Errors are swallowed
     * per view, so one failure does not stop forceNoDarkDeep.
     */
    private void forceNoDarkOnLayout(View v) {
        if (v == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Desactivar el modo oscuro forzado en la vista
                s0.f(v);

            }
            // Opacidad completa
            v.setAlpha(1f);
            // Forzar el color de fondo esperado
            v.setBackgroundColor(a_2.m(mActivity, R.color.background_secondary));

        } catch (Throwable ignore) {}
    }

}
