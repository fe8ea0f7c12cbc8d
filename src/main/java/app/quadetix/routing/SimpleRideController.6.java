package app.quadetix.routing;

import compat.ColorResources;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.quadetix.R;
import app.quadetix.maplayer.MapButtonsController;

import com.google.android.material.button.MaterialButton;
import org.json.JSONObject;

/**
 * Drives the ride screens: the request form, the accepted-ride layout, and the full-screen cancel,
 * rating and summary dialogs. Most methods catch every exception, so a failed step leaves the UI
 * as far as it got.
 */
public class SimpleRideController {

    private final Activity mActivity;

    private View mRequestLayout;

    private View mAcceptedLayout;

    /**
     * WALLET is offered only when the flag is true and the amount is above zero.
     */
    private boolean mHasWalletBalance = false;
    private double mWalletAmount = 0.0;

    private Dialog mCancelConfirmationDialog;

    private Dialog mCancelReasonsDialog;

    private boolean mSummaryDialogShown = false;

    /**
     * Holds one of the tags "CASH", "TRANSFER" or "WALLET". It survives rebuilds of the payment
     * group and is reapplied by setupPaymentMethods.
     */
    private String mSelectedPaymentMethod = "CASH";

    /**
     * Builds the passenger picker with 1 to 10 passengers and turns both option switches off. It
     * does nothing until mRequestLayout exists.
     */
    private void setupPassengersAndOptions() {
        if (mRequestLayout == null)
            return;

        try {
            Spinner spinnerPassengers = mRequestLayout.findViewById(R.id.spinner_passengers);
            if (spinnerPassengers != null) {
                // Entries are "1" through "10", so position 0 means one passenger.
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
                        view.setBackgroundColor(ColorResources.getColor(
                                SimpleRideController.getActivity(SimpleRideController.this),
                                R.color.colorBackgroundBlack));

                        if (view instanceof android.widget.TextView) {
                            android.widget.TextView textView = (android.widget.TextView) view;
                            textView.setGravity(android.view.Gravity.CENTER);
                            textView.setTextColor(ColorResources.getColor(
                                    SimpleRideController.getActivity(SimpleRideController.this),
                                    R.color.colorCosmicOrangeDark));

                            // 8dp in pixels. For example, density 2.0 gives 16 px on every side.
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
                            textView.setTextColor(ColorResources.getColor(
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
                        // Spinner positions are zero-based, so position + 1 is the passenger
                        // count.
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
                // The switch is reset before the new listener is attached, so the new listener
                // never sees this reset.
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

            // Captured before the group is cleared, so the earlier choice can be reapplied by tag
            // once the buttons are recreated.
            String currentSelection = mSelectedPaymentMethod;

            radioGroupPayment.removeAllViews();

            String[] paymentMethods = { "CASH", "TRANSFER" };
            // Order is CASH, TRANSFER, then WALLET last. With the wallet the group holds three
            // buttons, otherwise two.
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
                // Fresh ids are generated on every rebuild, so an id from an earlier build never
                // matches. That is why the selection is restored by tag, not by id.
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
                    android.graphics.drawable.Drawable originalIcon = DrawableUtils.ResourceDrawableLoader
                            .loadDrawable(mActivity, drawableRes);
                    if (originalIcon != null) {
                        // Forzar la altura del icono a 40dp
                        int fixedSize = (int) (40 * mActivity.getResources().getDisplayMetrics().density);

                        // Mantener la proporción original del icono
                        int originalWidth = originalIcon.getIntrinsicWidth();
                        int originalHeight = originalIcon.getIntrinsicHeight();
                        int finalWidth = fixedSize;

                        // Width follows the icon's proportions. A 48x24 icon has ratio 2.0, so at
                        // 120 px height it gets 240 px width. Icons without an intrinsic size
                        // report -1 and stay square.
                        if (originalWidth > 0 && originalHeight > 0) {
                            float aspectRatio = (float) originalWidth / originalHeight;
                            // Asegurar que el ancho sea al menos 1
                            finalWidth = Math.max(1, (int) (aspectRatio * fixedSize));
                        }

                        originalIcon.setBounds(0, 0, finalWidth, fixedSize);
                        // setCompoundDrawables uses the bounds set just above. Both fallbacks use
                        // the drawable's intrinsic size instead.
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
                // The wallet label gets a second line with the formatted balance.
                if ("WALLET".equalsIgnoreCase(method) && mWalletAmount > 0) {
                    String monto = formatWalletAmount(mWalletAmount);
                    displayName += "\n" + monto; // Saltar a otra línea
                }
                radioButton.setText(displayName);

                if ("WALLET".equalsIgnoreCase(method)) {
                    // WALLET is enabled only when the balance covers the selected vehicle price. A
                    // balance equal to the price still counts as enough. A disabled WALLET is
                    // skipped by the restore loops, so the selection falls back to CASH.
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
                // Zero width with weight 1 makes all buttons share the row equally.
                radioGroupPayment.addView(itemView, params);
            }

            // Listener de selección
            radioGroupPayment.setOnCheckedChangeListener(new PaymentMethodCheckedListener(this, 1));

            // Restaurar selección de manera segura
            boolean found = false;
            // First try: the method chosen before the rebuild. A matching button that is disabled
            // is not checked, so the next steps run.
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
                // Second try: CASH, which is also the field's initial value.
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

            // Last resort: -1 is View.NO_ID, meaning nothing is checked yet. The first enabled
            // button is checked, and its tag becomes the stored method.
            if (radioGroupPayment.getCheckedRadioButtonId() == -1 && radioGroupPayment.getChildCount() > 0) {
                for (int i = 0; i < radioGroupPayment.getChildCount(); i++) {
                    View child = radioGroupPayment.getChildAt(i);
                    if (child instanceof RadioButton) {
                        RadioButton rb = (RadioButton) child;
                        if (rb.isEnabled() && rb.getId() != View.NO_ID) {
                            radioGroupPayment.check(rb.getId());
                            // Tags are always the method strings set in the build loop, so this
                            // cast holds.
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

    /**
     * Requires mRequestLayout to be set. Unlike the other setup methods, this one has no null
     * check.
     */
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
            // Same listener class as the payment group, with mode 0 for vehicle type. The payment
            // group uses mode 1.
            radioGroupVehicleType.setOnCheckedChangeListener(new PaymentMethodCheckedListener(this, 0));
        }

    }

    /**
     * Clears all ride layouts first, then brings back the standard map buttons. It goes through
     * MapButtonsController when that fragment is present, otherwise it sets each view visible by
     * id.
     */
    private void showAllMapButtons() {
        try {
            // Ocultar todos los layouts de RideNavigation primero
            hideAllRideLayouts();

            // Mostrar botones del mapa usando MapButtonsController (solo los que usa el
            // sistema)
            Activity activity = mActivity;
            Fragment fragment;
            // Outside a FragmentActivity there is no fragment manager, so the by-id fallback is
            // used.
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
                // Both bookmark views are shown. Any that are absent from the current layout are
                // skipped.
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
        // An id missing from the activity's layout is ignored.
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    private void showCancelButtonInAcceptedLayout() {
        try {
            if (mAcceptedLayout == null) {
                return;
            }

            MaterialButton btnCancel = mAcceptedLayout.findViewById(R.id.btn_cancel_update);
            if (btnCancel != null) {
                btnCancel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void showCancelConfirmationDialog() {
        try {
            // Full-screen and not cancelable, so only the two buttons can close it. The reference
            // is kept in a field, which lets other code dismiss it.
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
            // Stored in a field like the confirmation dialog. Back and outside touches cannot
            // close it.
            mCancelReasonsDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            mCancelReasonsDialog.setContentView(R.layout.dialog_cancel_reasons);
            mCancelReasonsDialog.setCancelable(false);
            mCancelReasonsDialog.setCanceledOnTouchOutside(false);

            setupCancelReasonButtons();

            startCancelStarAnimations(mCancelReasonsDialog);

            mCancelReasonsDialog.show();

            // Runs after show(), so it works on a dialog that is already displayed.
            setGlobalCancelReasons(mCancelReasonsDialog);
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
            // Unlike the other methods, this failure is shown to the user, including the exception
            // message.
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
            // Not cancelable, so the dialog closes only through its two buttons: mode 1 votes,
            // mode 2 cancels the rating.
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
            // If the rating dialog cannot be built, the ride is cleared and the request form
            // returns, so the user is not left without a screen.
            e.getMessage();
            clearActiveRideInfo();
            showState("request");
        }
    }

    private void showRideSummaryDialog(JSONObject rideInfo) {
        try {
            // This check only guards toString. With a null rideInfo, the first optString below
            // throws, and the catch clears the ride and returns to the request screen.
            if (rideInfo != null) {
                rideInfo.toString();
            }

            // Only the first call shows a summary. Later calls return here, even with different
            // ride data.
            if (mSummaryDialogShown) {
                return;
            }
            // The flag is set before the dialog is built, so a summary that fails partway still
            // blocks later summaries. The catch below then returns to the request state instead.
            mSummaryDialogShown = true;

            hideAllRideLayouts();

            Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_ride_summary);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // Missing keys fall back to these defaults, so a partial payload still renders.
            // Numbers default to zero.
            String clientName = rideInfo.optString("ride_client", "Cliente");
            String clientPhone = rideInfo.optString("client_phone", "N/A");
            double distance = rideInfo.optDouble("distance", 0.0);
            double duration = rideInfo.optDouble("duration", 0.0);
            int waitingMinutes = rideInfo.optInt("waiting_minutes", 0);
            String rateApplied = rideInfo.optString("rate_applied", "Tarifa Base");
            double price = rideInfo.optDouble("price", 0.0);

            // String.format uses the default locale, so the decimal mark may be a comma. For
            // example, 3.46 km renders as "3.5 km".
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

            // Membership problems are ignored. The badge appears only when a "name" key exists and
            // both views are found.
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
                // Mode 0 handles closing the summary. The dialog is passed in so the listener can
                // act on this instance.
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

}
