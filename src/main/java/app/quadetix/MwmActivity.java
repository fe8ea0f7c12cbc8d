/*
 * Runs the main screen by wiring small dispatcher objects, each built with this activity and a
 * kind number, to the static handlers here. Most work is posted to mHandler on the main looper, so
 * it runs after the current callback returns. State shared between steps lives in fields.
 * mLastSearchTimestamp discards stale search results. mLastRideUpdate carries the newest server
 * answer from the broadcast receiver to runAction8. mLastRideStatus makes each status change act
 * only once. onCreate registers the result launchers and builds the ride controller before
 * anything uses them.
 */
package app.quadetix;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.quadetix.api.ApiClient;
import app.quadetix.api.ApiEndpoints;
import app.quadetix.api.RoutePoint;
import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.bookmarks.data.MapObject;
import app.quadetix.car.CarLocationManager;
import app.quadetix.car.CarOverlayView;
import app.quadetix.location.LocationHelper;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.notifications.NotificationsFragment;
import app.quadetix.ride.RideLocationService;
import app.quadetix.routing.RoutingBottomMenuController;
import app.quadetix.routing.RoutingController;
import app.quadetix.routing.RoutingPlanInplaceController;
import app.quadetix.routing.RoutingPriceCalculator;
import app.quadetix.routing.SimpleRideController;
import app.quadetix.search.NativeSearchListener;
import app.quadetix.search.SearchAdapter;
import app.quadetix.search.SearchEngine;
import app.quadetix.search.SearchResult;
import app.quadetix.util.UiUtils;
import app.quadetix.util.bottomsheet.MenuBottomSheetItem;
import app.quadetix.widget.menu.NavMenu;

/**
 * The main screen: the map with the drivers' cars, the map buttons, the search for a destination,
 * the menu, and the ride panel of SimpleRideController. Its listeners and posted steps are the
 * dispatcher classes of this package, each calling one of the handlers below.
 */
public class MwmActivity extends BaseMwmFragmentActivity
    implements NativeSearchListener, SimpleRideController.OnRideEventListener {
  /** Set while the app leaves the screen on purpose, so a server timeout is not shown then. */
  public static boolean sIsGoingToBackground;
  /**
   * Debounce for typing: each change cancels the pending search and posts it again, so a search
   * runs 300 ms after the last keystroke.
   */
  private static final long SEARCH_DELAY_MS = 300;
  /**
   * How long runAction2 waits for a persisted ride to come back before runAction3 offers retry or
   * discard. cancelRideRestoreTimeout stops that wait.
   */
  private static final long RESTORE_TIMEOUT_MS = 15000;
  /**
   * Stored in this activity's own preferences; once it is set, onCreate no longer posts the
   * first-run location dialog.
   */
  private static final String PREF_FIRST_RUN_DONE = "first_run_location_done";
  /**
   * The last wallet balance is kept as a float, so the wallet choice is set at start before any
   * server answer arrives.
   */
  private static final String PREF_WALLET_BALANCE = "wallet_balance";

  public MapFragment mMapFragment;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final MutableLiveData<MapObject> mSelectedObject = new MutableLiveData<>();
  /**
   * The same instances are posted every time, so removeCallbacks can find and cancel the pending
   * one; a new object would not match.
   */
  private final MwmActivityRunnable mSearchStep = new MwmActivityRunnable(this, 0);
  private final MwmActivityRunnable mRestoreTimeout = new MwmActivityRunnable(this, 3);
  private SimpleRideController mRideController;
  private RoutingBottomMenuController mRoutingBottomMenuController;
  private RoutingPlanInplaceController mRoutingPlan;
  private CarOverlayView mCarOverlay;
  private SearchEngine mSearchEngine;
  private SearchAdapter mSearchAdapter;
  /**
   * The nanoTime stamp of the newest query; results stamped earlier are dropped.
   */
  private long mLastSearchTimestamp;
  private NavMenu mNavMenu;
  private NotificationsFragment mNotifications;
  /**
   * The newest server answer, written by the receiver and read by runAction8. If two answers
   * arrive before the step runs, both posted steps read the later one.
   */
  private JSONObject mLastRideUpdate;
  /**
   * Empty means no ride status has been seen yet; runAction8 acts on a status only when it differs
   * from this.
   */
  private String mLastRideStatus = "";
  /**
   * Ensures only the first position fix is sent to the server.
   */
  private boolean mPositionSent;
  private ActivityResultLauncher<String> mLocationPermission;
  private ActivityResultLauncher<String[]> mFirstRunPermissions;
  private ActivityResultLauncher<Intent> mAppSettings;
  private final BroadcastReceiver mRideUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        mLastRideUpdate = new JSONObject(intent.getStringExtra(RideLocationService.EXTRA_ANSWER));
        // The answer is parsed here and the work is posted, so the panel and cars change after the
        // receiver returns.
        mHandler.post(new MwmActivityRunnable(MwmActivity.this, 8));
      } catch (JSONException e) {
        // An unreadable answer is dropped; the next one comes.
      }
    }
  };

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_map);
    // Result launchers must be registered before the activity is started, which is why all three
    // are created here.
    mLocationPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                                                    new MwmActivityCallbacks(this, 0));
    mFirstRunPermissions = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                                                     new MwmActivityCallbacks(this, 2));
    mAppSettings = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                             new MwmActivityCallbacks(this, 3));
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.map_root), new MwmActivityCallbacks(this, 4));

    mMapFragment = new MapFragment();
    // commitNow runs the transaction before onCreate goes on, so both fragments are added before
    // the controllers below use them.
    getSupportFragmentManager().beginTransaction()
                               .replace(R.id.map_frame, mMapFragment)
                               .replace(R.id.map_buttons, new MapButtonsController())
                               .commitNow();

    // One price calculator serves both the bottom menu and the route plan.
    RoutingPriceCalculator priceCalculator = new RoutingPriceCalculator(this, null, null, null);
    mRoutingBottomMenuController = new RoutingBottomMenuController(findViewById(R.id.transit_steps), priceCalculator);
    mRoutingPlan = new RoutingPlanInplaceController(findViewById(R.id.routing_plan), priceCalculator);
    // The ride controller has to exist before the listener, the bottom menu link and
    // applyWalletBalance, all of which call into it.
    mRideController = new SimpleRideController(this, findViewById(R.id.ride_container));
    mRideController.setEventListener(this);
    mRoutingBottomMenuController.setRideController(mRideController);
    applyWalletBalance(getPreferences(MODE_PRIVATE).getFloat(PREF_WALLET_BALANCE, 0));

    mCarOverlay = findViewById(R.id.car_overlay);
    // The overlay places the cars against this map fragment, so it is set up after the fragment is
    // committed.
    mCarOverlay.initialize(mMapFragment, new CarLocationManager());

    mSearchEngine = new SearchEngine(this);
    mSearchAdapter = new SearchAdapter(new MwmActivityCallbacks(this, 1));
    RecyclerView results = findViewById(R.id.search_results);
    results.setLayoutManager(new LinearLayoutManager(this));
    results.setAdapter(mSearchAdapter);
    EditText searchText = findViewById(R.id.search_text);
    searchText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        // Example: typing 'a' then 'b' within 300 ms removes the first pending step, so only one
        // search, for 'ab', runs.
        mHandler.removeCallbacks(mSearchStep);
        mHandler.postDelayed(mSearchStep, SEARCH_DELAY_MS);
      }
    });
    findViewById(R.id.floating_search_button).setOnClickListener(new MwmActivityClickListener(this, 4));
    findViewById(R.id.ride_search_banner_close_button).setOnClickListener(new MwmActivityClickListener(this, 5));
    mSelectedObject.observe(this, new MwmActivityCallbacks(this, 5));

    List<MenuBottomSheetItem> items = Arrays.asList(
        new MenuBottomSheetItem(getString(R.string.menu_profile), new MwmActivityCallbacks(this, 6)),
        new MenuBottomSheetItem(getString(R.string.menu_settings), new MwmActivityCallbacks(this, 7)),
        new MenuBottomSheetItem(getString(R.string.menu_notifications), new MwmActivityCallbacks(this, 8)),
        new MenuBottomSheetItem(getString(R.string.menu_memberships), new MwmActivityCallbacks(this, 9)),
        new MenuBottomSheetItem(getString(R.string.menu_share_location), new MwmActivityCallbacks(this, 10)),
        new MenuBottomSheetItem(getString(R.string.menu_app_version), new MwmActivityCallbacks(this, 11)));
    mNavMenu = new NavMenu(findViewById(R.id.nav_menu_frame), items, new MwmActivityCallbacks(this, 5));

    // The location passed in is not used; runAction7 reads the latest position from
    // LocationHelper.
    LocationHelper.from(this).setListener(location -> mHandler.post(new MwmActivityRunnable(this, 7)));
    LocalBroadcastManager.getInstance(this)
                         .registerReceiver(mRideUpdateReceiver, new IntentFilter(RideLocationService.ACTION_RIDE_UPDATE));
    // These steps are posted in this order, so a persisted ride is restored before the first-run
    // dialog. That dialog shows only until its dismissal stores the flag.
    mHandler.post(new MwmActivityRunnable(this, 2));
    mHandler.post(new MwmActivityRunnable(this, 22));
    if (!getPreferences(MODE_PRIVATE).getBoolean(PREF_FIRST_RUN_DONE, false))
      mHandler.post(new MwmActivityRunnable(this, 11));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Coming back to the screen ends the leaving state.
    sIsGoingToBackground = false;
    mCarOverlay.onResume();
  }

  @Override
  protected void onPause() {
    mCarOverlay.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mRideUpdateReceiver);
    // A null token removes every pending post of this handler, including the restore timeout. This
    // keeps any posted step from running against a destroyed screen.
    mHandler.removeCallbacksAndMessages(null);
    mRideController.destroy();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back first closes the notifications panel, then the menu. With an active ride it asks
    // whether to leave or minimize; only otherwise does it leave the default way.
    if (mNotifications != null)
      runAction17(this);
    else if (mNavMenu.isOpen())
      mNavMenu.close();
    else if (mRideController.hasActiveRide())
      new AlertDialog.Builder(this)
          .setMessage(R.string.exit_active_ride)
          .setPositiveButton(R.string.exit, new MwmActivityDialogClickListener(this, 5))
          .setNeutralButton(R.string.minimize, new MwmActivityDialogClickListener(this, 6))
          .setOnDismissListener(new ActivityDismissListener(this, 4))
          .show();
    else
      super.onBackPressed();
  }

  // The ride controller asks the screen for these.

  public RoutingBottomMenuController getRoutingBottomMenuController() {
    return mRoutingBottomMenuController;
  }

  public void closePlacePage() {
    // Setting null makes onMapObjectChanged return without building a route.
    mSelectedObject.setValue(null);
    UiUtils.hide(findViewById(R.id.search_results));
  }

  public void dismissRideLoadingSplash() {
    mRideController.hideRideLoadingSplash();
  }

  public void cancelRideRestoreTimeout() {
    mHandler.removeCallbacks(mRestoreTimeout);
  }

  /** Drops the planned route and what shows it. */
  public void cleanupRoutingState() {
    RoutingController.get().cancel();
    // The plan is hidden now, and the bottom menu is synced on a later pass of the main loop.
    new DeferredInputRunnable(mRoutingPlan, false, 1).run();
    mHandler.post(new SwitchableRunnable(1, mRoutingBottomMenuController));
  }

  /** The map as it is with no ride: search banner, buttons, no selection, no cars. */
  public void resetMainUI() {
    closePlacePage();
    mCarOverlay.clear();
    updateSearchBannerVisibility();
  }

  /**
   * The search banner shows while no ride is active, with the plan of the route if one is built;
   * the search button shows when it is closed.
   */
  public void updateSearchBannerVisibility() {
    // Example: with no ride and a built route, the plan and banner show but the search box is
    // hidden. With no ride and no route, banner and box both show. An active ride hides both
    // banner and button.
    new DeferredInputRunnable(mRoutingPlan, RoutingController.get().isBuilt(), 1).run();
    // Without a route the banner holds the search box again, which the ride panels hid.
    for (int id : new int[] { R.id.search_toolbar_container, R.id.search_text })
      findViewById(id).setVisibility(RoutingController.get().isBuilt() ? View.GONE : View.VISIBLE);
    View banner = findViewById(R.id.ride_search_banner);
    banner.setVisibility(mRideController.hasActiveRide() ? View.GONE : View.VISIBLE);
    // Because this method makes the banner visible whenever no ride is active, it always leaves
    // the floating button hidden. Only the banner's close button brings that button back.
    findViewById(R.id.floating_search_button).setVisibility(
        mRideController.hasActiveRide() || banner.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
  }

  void startLocationUpdates() {
    LocationHelper.from(this).start();
  }

  void updateBottomWidgetsOffset() {
    View menu = findViewById(R.id.nav_menu_frame);
    // The menu's height is read once it is laid out.
    OneShotPreDrawListener.add(
        menu, () -> new MwmActivityFloatRunnable(this, mNavMenu.isOpen() ? menu.getHeight() : 0, 2).run());
  }

  // Ride events of SimpleRideController.

  @Override
  public void onRequestRide() {
    // From now on the map does not move under touches, and a tap on it brings the ride panel back.
    mMapFragment.updateTouchListenerForRideState(true);
    mHandler.post(new SwitchableRunnable(1, mRoutingBottomMenuController));
    updateSearchBannerVisibility();
  }

  @Override
  public void onRestoreRoute(RoutePoint origin, RoutePoint destination, List<RoutePoint> stops) {
    // Only the two ends go into the route; the stops are not passed on.
    RoutingController.get().prepare(
        new MapObject(origin.mName, null, null, origin.mName, origin.mLat, origin.mLon, false),
        new MapObject(destination.mName, null, null, destination.mName, destination.mLat, destination.mLon, false));
  }

  @Override
  public void onCancelRide() {
    // Routing cleanup is posted, while the driver, touch mode and banner change right away.
    mHandler.post(new MwmActivityRunnable(this, 26));
    mCarOverlay.clearAssignedDriver();
    mMapFragment.updateTouchListenerForRideState(false);
    updateSearchBannerVisibility();
  }

  @Override
  public void onCallDriver() {
    // ACTION_DIAL only opens the dialer with the number filled in; the rider places the call
    // there.
    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mRideController.getCurrentDriverPhone()));
    new AlertDialog.Builder(this)
        .setMessage(getString(R.string.call_driver_question, mRideController.getCurrentDriverPhone()))
        .setPositiveButton(R.string.call, new IntentDialogClickListener(this, dial, 0))
        .setNeutralButton(R.string.copy_number, new IntentDialogClickListener(this, dial, 1))
        .show();
  }

  @Override
  public void onViewOnMap() {
    UiUtils.hide(findViewById(R.id.ride_container));
    Toast.makeText(this, R.string.tap_map_to_return, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onEndTrip() {
    mCarOverlay.clearAssignedDriver();
  }

  // Search.

  @Override
  public void onResultsUpdate(SearchResult[] results, long timestamp) {
    // runOnUiThread brings the results to the main thread, running at once when already on it.
    runOnUiThread(new SearchResultsRunnable(this, timestamp, results));
  }

  static void onSearchResults(MwmActivity activity, long timestamp, SearchResult[] results) {
    // Example: a search for 'a' is stamped t1 and one for 'ab' is stamped t2. If the results for
    // 'a' arrive last, t1 < t2 and they are dropped. Equal stamps pass.
    if (timestamp < activity.mLastSearchTimestamp)
      return;
    activity.mSearchAdapter.setResults(results);
    new DeferredInputRunnable(activity, results.length > 0, 0).run();
  }

  static void onSearchResultClicked(MwmActivity activity, SearchAdapter.SearchResultDisplay display, int position) {
    SearchResult result = display.result;
    activity.mSelectedObject.setValue(new MapObject(result.name, null, result.address, result.address, result.lat,
                                                    result.lon, false));
    // Step 1 hides the results list and the keyboard once a place is picked.
    activity.mHandler.post(new MwmActivityRunnable(activity, 1));
  }

  /** The picked place is the destination: the route goes there from the rider's position. */
  static void onMapObjectChanged(MwmActivity activity, MapObject destination) {
    // Null comes from closePlacePage and is ignored, as is any pick while a ride is active.
    if (destination == null || activity.mRideController.hasActiveRide())
      return;
    MapObject start = LocationHelper.from(activity).getMyPosition();
    if (start == null) {
      Toast.makeText(activity, R.string.location_unknown, Toast.LENGTH_LONG).show();
      return;
    }
    RoutingController.get().prepare(start, destination);
    // prepare decides isBuilt. A built route opens the plan and the ride panel (step 9); otherwise
    // step 10 shows the failure toast.
    activity.mHandler.post(new MwmActivityRunnable(activity, RoutingController.get().isBuilt() ? 9 : 10));
  }

  /** Kind 0 shows the search results when there are some, hides them when there are none. */
  static void applyDeferredState(MwmActivity activity, boolean showResults) {
    activity.findViewById(R.id.search_results).setVisibility(showResults ? View.VISIBLE : View.GONE);
  }

  static void runRoutingBottomMenuAction(app.quadetix.routing.RoutingBottomMenuController controller) {
    controller.syncActiveRideState();
  }

  // Main menu.

  void onProfileOptionSelected() {
    // The menu steps are posted, so the item's click returns before the dialog or page opens.
    mHandler.post(new MwmActivityRunnable(this, 14));
  }

  void onSettingsOptionSelected() {
    mHandler.post(new MwmActivityRunnable(this, 12));
  }

  void onNotificationsOptionSelected() {
    mHandler.post(new MwmActivityRunnable(this, 16));
  }

  void onMembershipsOptionSelected() {
    mHandler.post(new MwmActivityRunnable(this, 15));
  }

  void onShareLocationOptionSelected() {
    mHandler.post(new MwmActivityRunnable(this, 13));
  }

  void app_version_empty() {
    mHandler.post(new MwmActivityRunnable(this, 21));
  }

  static void handleNotificationsFragment(MwmActivity activity, NotificationsFragment fragment) {
    // A non-null mNotifications makes back close this panel through runAction17.
    activity.mNotifications = fragment;
    UiUtils.show(activity.findViewById(R.id.notifications_container));
    // The container shows before the commit, so the fragment's view appears in it at once.
    activity.getSupportFragmentManager().beginTransaction().replace(R.id.notifications_container, fragment).commitNow();
  }

  static void refreshNotificationsFragment(MwmActivity activity, NotificationsFragment fragment) {
    fragment.refresh();
  }

  /** A page of the server shown in the app; its links open outside, back goes back in it. */
  private void showWebPage(String path) {
    Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setContentView(R.layout.web_page);
    WebContainerDelegate delegate = new WebContainerDelegate(dialog.findViewById(R.id.web_page_root),
                                                             ApiClient.BASE_URL + path) {
      @Override
      public void doStartActivity(@Nullable Intent intent) {
        startActivity(intent);
      }
    };
    // The delegate is stored on the web view's tag, so onDialogKey can reach it from the dialog
    // alone.
    dialog.findViewById(R.id.web).setTag(delegate);
    dialog.setOnKeyListener(new MwmKeyListener());
    dialog.setOnDismissListener(new ActivityDismissListener(this, 2));
    dialog.show();
  }

  static boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Only the release of back is handled; the press and all other keys fall through to the
    // dialog.
    if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP)
      return false;
    WebView web = ((Dialog) dialog).findViewById(R.id.web);
    // True when the page went back in its own history; false lets the dialog close on back.
    return web != null && ((WebContainerDelegate) web.getTag()).onBackPressed();
  }

  /** Kind 0 of DialogClickListener: the settings dialog's one option shows the wallet warning again. */
  static void onPreferencesDialogClick(MwmActivity activity, SharedPreferences prefs, DialogInterface dialog,
                                       int which) {
    // The key lives in the RidePrefs preferences that runAction12 passes in.
    prefs.edit().remove("wallet_warning_dismissed").apply();
    Toast.makeText(activity, R.string.wallet_warning_restored, Toast.LENGTH_SHORT).show();
  }

  /** The settings dialog's other button: clears the stored notifications. */
  static void onPreferencesDialogClick(SharedPreferences prefs, DialogInterface dialog, int which) {
    // clear drops every key of the notifications preferences passed in by runAction12.
    prefs.edit().clear().apply();
  }

  static void onIntentDialogClick(MwmActivity activity, Intent intent, DialogInterface dialog, int which) {
    activity.startActivity(intent);
  }

  /** Copies the number of the call dialog's dial intent. */
  static void onIntentDialogAlternateClick(MwmActivity activity, Intent intent, DialogInterface dialog, int which) {
    ((ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("tel", intent.getData().getSchemeSpecificPart()));
  }

  // Permission and activity results.

  static void onBooleanResult(MwmActivity activity, boolean granted) {
    // A denied fine-location request shows the location-off dialog, which can open the system
    // settings.
    if (granted)
      activity.startLocationUpdates();
    else
      activity.mMapFragment.showLocationOffDialog();
  }

  static void onResultsMap(MwmActivity activity, Map<String, Boolean> results) {
    // Example: granting only coarse gives {fine=false, coarse=true}, which contains true, so the
    // step is posted. Denying both posts nothing.
    if (results.containsValue(true))
      activity.mHandler.post(new MwmActivityRunnable(activity, 22));
  }

  static void onActivityResultReceived(MwmActivity activity, ActivityResult result) {
    // The result code is not read, so updates start whatever the rider did in the settings.
    activity.startLocationUpdates();
  }

  /** The search banner stays below the status bar; the ride panel above the navigation bar. */
  static WindowInsetsCompat onApplyInsets(MwmActivity activity, View view, WindowInsetsCompat insets) {
    // The top inset is applied at once, while the ride panel's bottom padding is posted.
    activity.findViewById(R.id.ride_search_banner).setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
    activity.mHandler.post(new MwmActivityFloatRunnable(activity, insets.getSystemWindowInsetBottom(), 1));
    // Returned unconsumed, so the root's children still receive the insets.
    return insets;
  }

  // The map: during a ride it is not moved, and a tap on it brings the ride panel back.

  static boolean onPrimaryTouch(View view, MotionEvent event) {
    // Returns false so the map still gets the gesture, and a lifted finger also closes the menu
    // and the search results. The view's context must be this activity for the cast to work.
    if (event.getAction() == MotionEvent.ACTION_UP)
      ((MwmActivity) view.getContext()).mHandler.post(new MwmActivityRunnable((MwmActivity) view.getContext(), 18));
    return false;
  }

  static boolean onSecondaryTouch(View view, MotionEvent event) {
    // Returns true so the map does not move, and a lifted finger shows the ride panel again.
    if (event.getAction() == MotionEvent.ACTION_UP)
      ((MwmActivity) view.getContext()).mHandler.post(new MwmActivityRunnable((MwmActivity) view.getContext(), 19));
    return true;
  }

  // Buttons: the map buttons, the search button and the search banner's close.

  static void onViewClickAction0(MwmActivity activity, View view) {
    // The menu button toggles. When the menu is open it posts step 18 to close the menu and
    // results; when closed it posts step 4 to open it.
    activity.mHandler.post(new MwmActivityRunnable(activity, activity.mNavMenu.isOpen() ? 18 : 4));
  }

  static void onViewClickAction1(MwmActivity activity, View view) {
    activity.mHandler.post(new MwmActivityRunnable(activity, 6));
  }

  static void onViewClickAction2(MwmActivity activity, View view) {
    // Zoom steps of +1 and -1 go to MapFragment.zoomBy, which keeps the zoom within 1..19.
    activity.mHandler.post(new MwmActivityFloatRunnable(activity, 1f, 0));
  }

  static void onViewClickAction3(MwmActivity activity, View view) {
    activity.mHandler.post(new MwmActivityFloatRunnable(activity, -1f, 0));
  }

  static void onViewClickAction4(MwmActivity activity, View view) {
    UiUtils.show(activity.findViewById(R.id.ride_search_banner));
    UiUtils.hide(view);
    View searchText = activity.findViewById(R.id.search_text);
    searchText.requestFocus();
    // Posted on the view, so it runs after the focus request has taken effect.
    searchText.post(new DeferredInputRunnable(searchText));
  }

  static void onViewClickAction5(MwmActivity activity, View view) {
    ((TextView) activity.findViewById(R.id.search_text)).setText("");
    activity.mHandler.post(new MwmActivityRunnable(activity, 1));
    UiUtils.hide(activity.findViewById(R.id.ride_search_banner));
    UiUtils.show(activity.findViewById(R.id.floating_search_button));
  }

  static void runFloatAction0(MwmActivity activity, float zoomStep) {
    activity.mMapFragment.zoomBy(zoomStep);
  }

  static void runFloatAction1(MwmActivity activity, float bottomInset) {
    // The inset is cut to whole pixels; for example, 48.0 gives 48.
    activity.findViewById(R.id.ride_container).setPadding(0, 0, 0, (int) bottomInset);
  }

  static void runFloatAction2(MwmActivity activity, float menuHeight) {
    activity.findViewById(R.id.map_buttons).setTranslationY(-menuHeight);
  }

  // Dialogs: first-run location (0, 1), share location (2, 3), ride restore (3, 4), leaving (5, 6).

  static void onDialogClickAction0(MwmActivity activity, DialogInterface dialog, int which) {
    // Asks for fine and coarse location together, and either grant counts.
    activity.mFirstRunPermissions.launch(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                                                        Manifest.permission.ACCESS_COARSE_LOCATION });
  }

  static void onDialogClickAction1(MwmActivity activity, DialogInterface dialog, int which) {
    // Opens this app's details page in the system settings.
    activity.mAppSettings.launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", activity.getPackageName(), null)));
  }

  /** Sends the invitation to follow the rider's position to the number typed in. */
  static void onDialogClickAction2(MwmActivity activity, DialogInterface dialog, int which) {
    MapObject position = LocationHelper.from(activity).getMyPosition();
    EditText phone = ((Dialog) dialog).findViewById(R.id.share_phone);
    try {
      // The phone number is sent as typed. Latitude and longitude are added only when a position
      // is known.
      JSONObject body = new JSONObject().put("phone", phone.getText().toString());
      if (position != null)
        body.put("latitude", position.getLat()).put("longitude", position.getLon());
      new ApiClient(activity).post(ApiEndpoints.SEND_LOCATION_INVITATION, body.toString(), new ApiClient.ApiCallback() {
        @Override
        public void onSuccess(String response) {
          // runOnUiThread keeps the toast on the main thread, whatever thread the callback comes
          // on.
          activity.runOnUiThread(new MwmActivityRunnable(activity, 23));
        }

        @Override
        public void onError(String error) {
          activity.runOnUiThread(new MwmActivityRunnable(activity, 24));
        }
      });
    } catch (JSONException e) {
      // A JSON error is reported the same way as a failed request.
      activity.runOnUiThread(new MwmActivityRunnable(activity, 24));
    }
  }

  static void onDialogClickAction3(MwmActivity activity, DialogInterface dialog, int which) {
    // Retry runs the restore again, which shows the splash and arms a fresh timeout.
    activity.mHandler.post(new MwmActivityRunnable(activity, 2));
  }

  static void onDialogClickAction4(MwmActivity activity, DialogInterface dialog, int which) {
    // Discard forgets the stored ride and resets the controller, then returns the map to its
    // no-ride state.
    activity.mRideController.clearActiveRideInfo();
    activity.mRideController.reset();
    activity.mHandler.post(new MwmActivityRunnable(activity, 25));
  }

  static void onDialogClickAction5(MwmActivity activity, DialogInterface dialog, int which) {
    // finish closes the screen, whereas moveTaskToBack below keeps it alive behind other apps.
    sIsGoingToBackground = true;
    activity.finish();
  }

  static void onDialogClickAction6(MwmActivity activity, DialogInterface dialog, int which) {
    sIsGoingToBackground = true;
    activity.moveTaskToBack(true);
  }

  /** The first-run location dialog is closed: the location is used from now on if it may be. */
  static void onDialogDismissAction0(MwmActivity activity, DialogInterface dialog) {
    // The flag is stored however the dialog closed, so the first-run dialog appears only once.
    activity.getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_FIRST_RUN_DONE, true).apply();
    activity.mHandler.post(new SwitchableRunnable(0, LocationHelper.from(activity)));
  }

  static void onDialogDismissAction1(MwmActivity activity, DialogInterface dialog) {
    activity.mHandler.post(new MwmActivityRunnable(activity, 20));
  }

  static void onDialogDismissAction2(MwmActivity activity, DialogInterface dialog) {
    ((Dialog) dialog).<WebView>findViewById(R.id.web).destroy();
  }

  static void onDialogDismissAction3(MwmActivity activity, DialogInterface dialog) {
    activity.dismissRideLoadingSplash();
  }

  static void onDialogDismissAction4(MwmActivity activity, DialogInterface dialog) {
    // Any close of the leaving dialog clears the flag.
    sIsGoingToBackground = false;
  }

  // Posted steps.

  static void runAction0(MwmActivity activity) {
    // The same stamp goes to the engine and is what onSearchResults compares against.
    activity.mLastSearchTimestamp = System.nanoTime();
    activity.mSearchEngine.search(((TextView) activity.findViewById(R.id.search_text)).getText().toString(),
                                  activity.mLastSearchTimestamp);
  }

  static void runAction1(MwmActivity activity) {
    UiUtils.hide(activity.findViewById(R.id.search_results));
    runAction20(activity);
  }

  /** Brings back a ride that was active when the app last closed. */
  static void runAction2(MwmActivity activity) {
    // With nothing to restore, the screen starts without a ride.
    if (!activity.mRideController.hasPersistedRide())
      return;
    activity.mRideController.showRideLoadingSplash();
    // The timeout is armed before the restore starts, so a restore that never answers still ends
    // after 15 s.
    activity.mHandler.postDelayed(activity.mRestoreTimeout, RESTORE_TIMEOUT_MS);
    SimpleRideController.restoreRideState(activity.mRideController);
  }

  /** The restore did not finish in time: the rider may try again or drop the ride. */
  static void runAction3(MwmActivity activity) {
    // If the restore has already finished, a late timeout does nothing.
    if (!activity.mRideController.isRestoringFromPersistence())
      return;
    activity.dismissRideLoadingSplash();
    new AlertDialog.Builder(activity)
        .setMessage(R.string.ride_restore_failed)
        .setPositiveButton(R.string.retry, new MwmActivityDialogClickListener(activity, 3))
        .setNegativeButton(R.string.discard, new MwmActivityDialogClickListener(activity, 4))
        .setOnDismissListener(new ActivityDismissListener(activity, 3))
        .show();
  }

  static void runAction4(MwmActivity activity) {
    activity.mNavMenu.open();
  }

  static void runAction5(MwmActivity activity) {
    activity.mNavMenu.close();
  }

  static void runAction6(MwmActivity activity) {
    MapObject position = LocationHelper.from(activity).getMyPosition();
    // Without a known position the fine-location permission is requested; its answer goes to
    // onBooleanResult.
    if (position == null)
      activity.mLocationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    else
      activity.mMapFragment.centerOn(position.getLat(), position.getLon());
  }

  /**
   * A new position of the rider: the cars are placed around it. The first one is sent to the
   * server, whose answer (wallet, nearby cars) comes as the location service's answers do.
   */
  static void runAction7(MwmActivity activity) {
    // Example: the first fix sends the position and sets the flag; later fixes only move the cars
    // and the map centre.
    if (!activity.mPositionSent) {
      activity.mPositionSent = true;
      RideLocationService.sendLocation(activity);
    }
    MapObject position = LocationHelper.from(activity).getMyPosition();
    activity.mCarOverlay.initializeWithUserLocation(position.getLat(), position.getLon());
    activity.mMapFragment.centerOn(position.getLat(), position.getLon());
  }

  /** An answer of the ride server: the ride's state for the panel, the cars for the map. */
  static void runAction8(MwmActivity activity) {
    JSONObject update = activity.mLastRideUpdate;
    JSONObject ride = update.optJSONObject("active_ride");
    // With no active_ride the status is empty, which statusText maps to no notice.
    String status = ride == null ? "" : ride.optString("status");
    activity.mRideController.processDriverInfoFromServer(update);
    if (update.has("wallet_balance"))
      activity.applyWalletBalance(update.optDouble("wallet_balance"));
    // A single assigned driver is shown only while the ride has a driver location and is neither
    // completed nor cancelled. Otherwise the nearby cars are shown.
    if (ride != null && ride.has("driver_location") && !"completed".equals(status) && !"cancelled".equals(status))
      activity.mCarOverlay.showSingleDriver(ride, update.optJSONArray("nearby_drivers"));
    else
      activity.mCarOverlay.updateFromApiResponse(update.optJSONArray("nearby_drivers"));
    // The panel, wallet and cars update on every answer, but the steps below run only when the
    // status changes. Example: '' then 'accepted' adds one notice, and a second 'accepted' adds
    // none.
    if (status.equals(activity.mLastRideStatus))
      return;
    activity.mLastRideStatus = status;
    if ("completed".equals(status)) {
      activity.mRideController.persistCompletedRideSnapshot(ride);
      activity.mRideController.showStateWithRideData("completed", ride);
    } else if ("cancelled".equals(status)) {
      activity.mRideController.persistServerCancellation(ride.optString("cancellation_reason"), ride);
      activity.mRideController.showCancellationReasonDialog(ride.optString("cancellation_reason"));
    }
    // A non-zero text means the status came from a ride, so ride is not null here. The text takes
    // the driver name and the cancellation reason as arguments.
    int text = activity.statusText(status);
    if (text != 0) {
      NotificationsFragment.add(activity, activity.getString(text, ride.optString("driver_name"),
                                                             ride.optString("cancellation_reason")));
      if (activity.mNotifications != null)
        activity.mHandler.post(new NotificationRunnable(activity, activity.mNotifications, 1));
    }
  }

  /** The rider's wallet, as the server last told it: the wallet payment is offered while it has money. */
  private void applyWalletBalance(double balance) {
    // Stored as a float. optDouble gives NaN for a non-number, and since NaN > 0 is false, the
    // wallet is then switched off.
    getPreferences(MODE_PRIVATE).edit().putFloat(PREF_WALLET_BALANCE, (float) balance).apply();
    mRideController.setWalletAmount(balance);
    // Example: a balance of 12.5 offers the wallet payment, while 0 or below removes it.
    mRideController.updateWalletBalance(balance > 0);
  }

  private int statusText(String status) {
    switch (status) {
      case "accepted": return R.string.notification_accepted;
      case "in_progress": return R.string.notification_in_progress;
      case "completed": return R.string.notification_completed;
      case "cancelled": return R.string.notification_cancelled;
      // 0 marks a status that gets no notice.
      default: return 0;
    }
  }

  static void runAction9(MwmActivity activity) {
    // A built route: the plan shows, the bottom menu syncs, then the vehicle types and the ride
    // panel appear.
    new DeferredInputRunnable(activity.mRoutingPlan, true, 1).run();
    activity.mHandler.post(new SwitchableRunnable(1, activity.mRoutingBottomMenuController));
    activity.mRideController.setupVehicleTypes();
    // The ride panel's wrapper, which the end of the last ride hid, shows it.
    UiUtils.show((View) activity.findViewById(R.id.ride_container).getParent());
    activity.mRideController.show();
  }

  static void runAction10(MwmActivity activity) {
    Toast.makeText(activity, R.string.route_failed, Toast.LENGTH_LONG).show();
  }

  static void runAction11(MwmActivity activity) {
    new AlertDialog.Builder(activity)
        .setMessage(R.string.location_first_run)
        .setPositiveButton(R.string.allow, new MwmActivityDialogClickListener(activity, 0))
        .setNeutralButton(R.string.open_settings, new MwmActivityDialogClickListener(activity, 1))
        .setOnDismissListener(new ActivityDismissListener(activity, 0))
        .show();
  }

  static void runAction12(MwmActivity activity) {
    new AlertDialog.Builder(activity)
        .setTitle(R.string.menu_settings)
        .setItems(new String[] { activity.getString(R.string.settings_wallet_warning) },
                  new DialogClickListener(activity, activity.getSharedPreferences("RidePrefs", MODE_PRIVATE), 0))
        .setNeutralButton(R.string.settings_clear_notifications,
                          new DialogClickListener2(2, activity.getSharedPreferences("notifications", MODE_PRIVATE)))
        .show();
  }

  static void runAction13(MwmActivity activity) {
    new AlertDialog.Builder(activity)
        .setTitle(R.string.menu_share_location)
        .setView(R.layout.dialog_share_location)
        .setPositiveButton(R.string.send, new MwmActivityDialogClickListener(activity, 2))
        .setOnDismissListener(new ActivityDismissListener(activity, 1))
        .show();
  }

  static void runAction14(MwmActivity activity) {
    activity.showWebPage("/profile/");
  }

  static void runAction15(MwmActivity activity) {
    activity.showWebPage("/memberships/");
  }

  static void runAction16(MwmActivity activity) {
    NotificationsFragment fragment = new NotificationsFragment();
    // Posted, so the fragment is attached after the menu click returns.
    activity.mHandler.post(new NotificationRunnable(activity, fragment, 0));
  }

  static void runAction17(MwmActivity activity) {
    // Callers must have an open panel; back checks mNotifications before calling this.
    activity.getSupportFragmentManager().beginTransaction().remove(activity.mNotifications).commitNow();
    activity.mNotifications = null;
    UiUtils.hide(activity.findViewById(R.id.notifications_container));
  }

  static void runAction18(MwmActivity activity) {
    // Closes the menu, then the search results together with the keyboard.
    runAction5(activity);
    runAction1(activity);
  }

  static void runAction19(MwmActivity activity) {
    // Undoes onViewOnMap, which hid the panel.
    UiUtils.show(activity.findViewById(R.id.ride_container));
    activity.mRideController.show();
  }

  static void runAction20(MwmActivity activity) {
    View focus = activity.getCurrentFocus();
    // With no focused view there is no window token to hide the keyboard from, so nothing happens.
    if (focus != null)
      ((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
          focus.getWindowToken(), 0);
  }

  static void runAction21(MwmActivity activity) {
    try {
      String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      Toast.makeText(activity, activity.getString(R.string.app_version, version), Toast.LENGTH_LONG).show();
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup shows a general error instead of the version.
      Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_SHORT).show();
    }
  }

  static void runAction23(MwmActivity activity) {
    Toast.makeText(activity, R.string.invitation_sent, Toast.LENGTH_LONG).show();
  }

  static void runAction24(MwmActivity activity) {
    Toast.makeText(activity, R.string.invitation_failed, Toast.LENGTH_LONG).show();
  }

  static void runAction25(MwmActivity activity) {
    activity.resetMainUI();
  }

  static void runAction26(MwmActivity activity) {
    activity.cleanupRoutingState();
  }
}
