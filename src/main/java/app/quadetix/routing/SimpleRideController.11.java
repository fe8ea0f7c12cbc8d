package app.quadetix.routing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import app.quadetix.api.RoutePoint;
import app.quadetix.bookmarks.DriverInfoRunnable;
import com.google.android.material.imageview.ShapeableImageView;
import drawables.ResourceDrawableLoader;
import java.util.List;
import org.json.JSONObject;

/**
 * Controlador para el flujo de viajes simplificado
 */
public class SimpleRideController
{

	private View mRequestLayout;
	private View mAcceptedLayout;
	private final Activity mActivity;
	private SharedPreferences mRidePrefs; // SharedPreferences para persistir el ride_id
	private app.quadetix.routing.RoutingPriceCalculator mPriceCalculator;
	
	/**
	 * Callbacks for ride actions raised from the request and accepted ride layouts.
	 */
	public interface OnRideEventListener
	{
		void onRequestRide();
		void onCancelRide();
		void onCallDriver();
		void onViewOnMap();
		void onEndTrip();
		void onRestoreRoute(RoutePoint start, RoutePoint end, List<RoutePoint> waypoints);
	}

	private TextView mSearchingDriverStatusMessage; // Status message in searching dialog
	private ShapeableImageView mSearchingDriverPicture; // Reference to the driver picture ImageView in searching dialog
	private Dialog mSearchingDialog; // Reference to the searching dialog to update driver info
	private String mCurrentDriverPhone = ""; // Current driver phone number
	private boolean mHasWalletBalance = false; // Track wallet balance status
	private double mCurrentRideCost = 0.0; // Current ride cost for wallet balance validation

	/**
	 * Set true only after a driver picture was decoded and shown in the searching dialog. Every
	 * fallback path resets it.
	 */
	private boolean mHasValidDriverFromLastInteraction = false;
	private String mSelectedVehicleType = "standard"; // default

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
		RadioGroup radioGroup = (RadioGroup) mRequestLayout.findViewById(2131428579);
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
		// driverPictureBase64 must not be null. This call sits outside the try, so null throws to
		// the caller before any layout check.
		driverPictureBase64.isEmpty();
		if (mAcceptedLayout == null)
		{
			return;
		}
		try
		{
			TextView driverNameLabel = (TextView) mAcceptedLayout.findViewById(2131427716);
			if (driverNameLabel != null && !driverName.isEmpty())
			{
				// %.1f rounds with the default locale, so a rating of 4.75 shows as "4.8★", or
				// "4,8★" where a comma is the decimal separator.
				driverNameLabel.setText(driverName + " (" + String.format("%.1f", driverRating) + "\u2605)");
			}
			AppCompatImageView driverAvatar = (ShapeableImageView) mAcceptedLayout.findViewById(2131427719);
			if (driverAvatar != null)
			{
				if (!driverPictureBase64.isEmpty())
				{
					try
					{
						// Malformed Base64 throws IllegalArgumentException, which the catch below
						// turns into the default avatar.
						byte[] decodedBytes = Base64.decode(driverPictureBase64, Base64.DEFAULT);
						Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
						// decodeByteArray returns null for bytes that are not an image, so the
						// default avatar is shown instead.
						if (bitmap != null)
						{
							driverAvatar.setImageBitmap(bitmap);
						}
						else
						{
							driverAvatar.setImageResource(2131231456);
						}
					}
					catch (Exception e)
					{
						driverAvatar.setImageResource(2131231456);
					}
				}
				else
				{
					driverAvatar.setImageResource(2131231456);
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
			// The layouts are created on demand if driver data arrives first. If they are still
			// missing afterwards, the data is dropped.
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
				// The "N/A" default is stored as the phone as well.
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

				// Without car_info this yields "Vehículo - N/A - N/A". With brand and model but no
				// plate it yields "Brand Model - N/A - color".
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
		// Unlike setupVehicleTypes, a null calculator is not replaced here. The labels simply stay
		// as they are.
		if (mRequestLayout == null || priceCalculator == null)
		{
			return;
		}
		
		try
		{
			final RadioGroup radioGroup = (RadioGroup) mRequestLayout.findViewById(2131428579);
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
								// Matching is case-sensitive. This works because the tags were set
								// from the same tariff names.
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
							// The newline at this index is left unspanned. For "MOTO" the name
							// spans 0..4 and the price spans from 5 to the end.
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
		// Negative costs are clamped, so -5.0 is stored as 0.0.
		mCurrentRideCost = Math.max(0.0, rideCost);

		// If layout is visible, update wallet button accordingly
		if (mRequestLayout != null && mRequestLayout.getVisibility() == View.VISIBLE)
		{
			// While the layout is hidden, the cost is only stored and takes effect on the next
			// refresh.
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
				String statusText = mActivity.getString(2132017528, 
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
						// Keeps only the text after the first comma, so
						// "data:image/png;base64,QUJD" decodes as "QUJD". Plain Base64 has no
						// comma and passes unchanged.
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
									// Both sides are forced to 240 without keeping the aspect
									// ratio, so a 480x320 picture becomes 240x240. A picture
									// already within 240 on both sides is kept as decoded.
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
			// A balance change rebuilds the payment methods, not just the wallet button. It does
			// so only while the request layout is visible.
			setupPaymentMethods();
		}
	}

	/**
	 * Inflates one radio button per cached tariff, labelled with the vehicle name and its price,
	 * then sets up payment methods, passengers and options and the route summary.
	 */
	public void setupVehicleTypes(RoutingPriceCalculator priceCalculator)
	{
		// Without a request layout nothing runs, including payment, passenger and route summary
		// setup.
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
			final RadioGroup radioGroup = (RadioGroup) mRequestLayout.findViewById(2131428579);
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
						2131624267, radioGroup, false);
					// Clears any text the inflated root carries if it is itself a CompoundButton.
					if (radioButtonView instanceof CompoundButton)
					{
						((CompoundButton) radioButtonView).setText("");
					}
					
					RadioButton radioButton = (RadioButton) radioButtonView.findViewById(2131428582);
					// Every button is inflated from the same layout and so carries the same id. A
					// fresh id per button lets the RadioGroup tell them apart and keep only one
					// checked.
					radioButton.setId(View.generateViewId());
					
					// Icon by vehicle type
					int iconResId;
					if ("BASICO".equalsIgnoreCase(tariff.name))
					{
						iconResId = 2131230847;
					}
					else if ("MOTO".equalsIgnoreCase(tariff.name))
					{
						iconResId = 2131231381;
					}
					else if ("CONFORT".equalsIgnoreCase(tariff.name))
					{
						iconResId = 2131230945;
					}
					else if ("MINIVAN".equalsIgnoreCase(tariff.name))
					{
						iconResId = 2131231380;
					}
					else
					{
						iconResId = 2131231456;
					}

					String formattedPrice = mPriceCalculator.formatPriceForTariffCurrent(tariff);

					try
					{
						Drawable drawable = ResourceDrawableLoader.load(mActivity, iconResId);
						
						if (drawable != null)
						{
							// Set bounds preserving aspect ratio
							int desiredHeightPx = (int) (40 * mActivity.getResources().getDisplayMetrics().density);
							int origWidth = drawable.getIntrinsicWidth();
							int origHeight = drawable.getIntrinsicHeight();
							// A drawable with no intrinsic size, where width or height is -1 or 0,
							// falls back to a square of the desired height.
							int desiredWidthPx = desiredHeightPx;
							if (origWidth > 0 && origHeight > 0)
							{
								float aspect = (float) origWidth / (float) origHeight;
								// With density 2.0 the height is 80 px. A 120x60 icon has aspect
								// 2, so its width becomes 160. The max keeps the width at least 1
								// px.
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
					// The first button has no left margin and the last has no right margin. With
					// three tariffs the margins are (0,4), (4,4), (4,0), and a single tariff gets
					// (0,0).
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
						// mSelectedVehicleType is set directly from the tag of the first button.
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
	private static boolean ignoreTouch(View view, MotionEvent event)
	{
		return false;
	}
}
