/*
 * Drives the navigation overlay's top bar in two modes: while a route is followed, update() fills
 * turn arrows, lanes, speed limit, street names and DIST/TIME/ETA cells from RoutingInfo;
 * otherwise updateFreeRide() shows the active profile badge, hazard alerts, the street under the
 * current fix and TRIP/DRIVE/STAND counters. Trip distance and durations live in static fields
 * shared by every instance, loaded once from Config and saved back with a throttle, so they
 * outlive a recreated view. Static entry points reach the attached instance through
 * sActiveInstance. Street names are looked up on one background thread and posted back through the
 * main handler, and an inline search box turns SearchEngine results into a drop-down that can pin
 * a result on the map.
 */
package app.quadetix.routing;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.os.ConfigurationCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModelProvider;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.maplayer.CockpitLayoutCustomizer;
import app.quadetix.maplayer.FuelRangeController;
import app.quadetix.maplayer.LiveCrowdHazardController;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.maplayer.MapButtonsViewModel;
import app.quadetix.maplayer.PoiLayerController;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.maplayer.traffic.TrafficManager;
import app.quadetix.sdk.routing.CarDirection;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.sdk.search.SearchEngine;
import app.quadetix.sdk.search.SearchListener;
import app.quadetix.sdk.search.SearchResult;
import app.quadetix.sdk.settings.UnitLocale;
import app.quadetix.sdk.util.Config;
import app.quadetix.sdk.util.Distance;
import app.quadetix.sdk.util.StringUtils;
import app.quadetix.sdk.widget.roadshield.RoadShieldUtils;
import app.quadetix.sdk.widgets.lanes.LanesView;
import app.quadetix.sdk.widgets.speedlimit.CombinedSpeedView;
import app.quadetix.sdk.widgets.speedlimit.CombinedSpeedViewController;
import app.quadetix.sdk.widgets.speedlimit.Shape;
import app.quadetix.util.UiUtils;
import app.quadetix.util.Utils;
import app.quadetix.util.WindowInsetUtils;
import app.quadetix.widget.menu.NavMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class NavigationController implements TrafficManager.TrafficCallback, NavMenu.NavMenuListener
{
  @NonNull
  private final AppCompatActivity mActivity;
  @NonNull
  private final MapButtonsViewModel mMapButtonsViewModel;
  @NonNull
  private final View mFrame;
  @NonNull
  private final NavMenu mNavMenu;
  @NonNull
  private final View mBottomSheetCoordinator;
  @NonNull
  private final View mBottomSheet;
  @NonNull
  private final View mBottomFrame;
  @NonNull
  private final View mNavigationBarBackground;
  @NonNull
  private final ViewGroup mTopFrame;
  @NonNull
  private final View mNextTurnFrame;
  @NonNull
  private final ImageView mNextTurnImage;
  @NonNull
  private final TextView mNextTurnDistance;
  /**
   * Text size read from the inflated layout in the constructor; applyHazardUi switches free-ride
   * mode to a fixed 13sp label and uses this pixel value to put the original size back while
   * navigating.
   */
  private final float mNextTurnDistanceDefaultTextSizePx;
  @NonNull
  private final View mNextNextTurnFrame;
  @NonNull
  private final ImageView mNextNextTurnImage;

  // Cockpit hazard box — primary slot (closest alert, large icon + distance)
  @NonNull private final View mHazardBox;
  @NonNull private final ImageView mHazardIcon;
  @NonNull private final TextView mHazardDist;
  // Cockpit hazard box — secondary slot (second closest alert, compact icon + distance)
  @NonNull private final View mHazardBoxSecondary;
  @NonNull private final ImageView mHazardIconSecondary;
  @NonNull private final TextView mHazardDistSecondary;
  @NonNull private final View mStreetFrame;
  @NonNull private final View mNextStreetContainer;
  @Nullable private final View mNextStreetDivider;
  @Nullable private final View mCurrentStreetContainer;
  @NonNull
  private final TextView mNextStreet;
  @Nullable
  private final TextView mCurrentStreet;
  @Nullable
  private final TextView mNextStreetLabel;
  @Nullable
  private final TextView mPortraitCurrentStreet;
  @Nullable
  private final View mTopSettingsButton;
  @Nullable
  private final View mTopSearchButton;
  @Nullable
  private final View mInlineSearchContainer;
  @Nullable
  private final AutoCompleteTextView mInlineSearchInput;
  @Nullable
  private final View mInlineSearchCloseButton;
  @Nullable
  private final View mTopDividerStreetTelemetry;
  @Nullable
  private final View mTopDividerTelemetryActions;
  @Nullable
  private final View mTopStopButton;
  @Nullable
  private final View mTelemetryWidget;
  @Nullable
  private final TextView mTelemetryPrimary;
  @Nullable
  private final TextView mTelemetryPrimaryLabel;
  @Nullable
  private final TextView mTelemetrySecondary;
  @Nullable
  private final TextView mTelemetrySecondaryLabel;
  @Nullable
  private final TextView mTelemetryTertiary;
  @Nullable
  private final TextView mTelemetryTertiaryLabel;
  @Nullable
  private final View mNavTelemetryFuelContainer;
  @Nullable
  private final TextView mNavTelemetryFuelValue;
  @Nullable
  private TextView mNavTelemetryAltValue;
  @Nullable
  private final TextView mNavTopAltValue;
  @Nullable
  private final View mNavTopFuelCell;
  @Nullable
  private final TextView mNavTopFuelValue;
  @Nullable
  private final LanesView mLanesView;
  @NonNull
  private final CombinedSpeedView mSpeedView;
  @NonNull
  private final CombinedSpeedViewController mSpeedController;
  /**
   * Free-ride speed-limit shape; setFreeRideSpeedLimit replaces it only with a non-null shape, so
   * a later call with a null shape keeps the previous one, and updateFreeRide reapplies it after
   * route guidance has set its own values on mSpeedController.
   */
  @Nullable
  private Shape mFreeRideSpeedLimitShape;
  /**
   * Free-ride speed limit; null is passed straight to mSpeedController.setSpeedLimit, both when it
   * is set and when updateFreeRide reapplies it.
   */
  @Nullable
  private Integer mFreeRideSpeedLimit;
  @NonNull
  private final View mNextTurnContainer;
  /**
   * Base end and bottom margins captured from the layout before any insets arrive; the insets
   * listener always computes base + inset, so repeated inset dispatches replace the previous inset
   * instead of adding to it.
   */
  private final int mSpeedBaseEndMargin;
  private final int mTelemetryBaseEndMargin;
  private final int mPortraitCurrentStreetBaseBottomMargin;
  @Nullable
  private View.OnClickListener mOnSettingsClickListener;
  @Nullable
  private View.OnClickListener mOnVoiceSettingsClickListener;
  /**
   * Set by the menu callbacks; while true the turn container and both hazard boxes are GONE
   * regardless of hazard state.
   */
  private boolean mTurnContainerHiddenForMenu;
  /**
   * Hides the telemetry widget and the stop button, but only where they are direct children of
   * mTopFrame.
   */
  private boolean mTelemetryHiddenForMenu;
  /**
   * Screen Y stored by setPortraitTelemetryBottomAnchorScreenY; -1 until a caller sets it.
   */
  private int mPortraitTelemetryAnchorScreenY = -1;
  /**
   * Primary hazard slot; NONE means no alert. The secondary slot is only shown while this one is
   * also set.
   */
  @Nullable
  private HazardType mActiveHazardType = HazardType.NONE;
  private int mActiveHazardDistanceMeters;
  @Nullable
  private HazardType mSecondaryHazardType = HazardType.NONE;
  private int mSecondaryHazardDistanceMeters;
  @Nullable
  private ValueAnimator mHazardBlinkAnimator;
  /**
   * Endpoints of the running blink; startHazardBlink compares against them to keep an animation
   * going instead of restarting it, and stopHazardBlink zeroes them.
   */
  private int mHazardBlinkStartColor;
  private int mHazardBlinkEndColor;
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());
  /**
   * Allows only one street lookup in flight; requestFreeRideStreetUpdate claims it with
   * compareAndSet on the main thread and the worker clears it in its finally block.
   */
  private final AtomicBoolean mStreetLookupInFlight = new AtomicBoolean(false);
  /**
   * Short-lived message overriding the street line; it counts as active only while non-empty and
   * before mTempNowMessageExpiryMs, which is in elapsedRealtime milliseconds.
   */
  @Nullable
  private String mTempNowMessage;
  private long mTempNowMessageExpiryMs;
  private final Runnable mClearTempNowMessageRunnable = this::clearTemporaryNowMessage;
  /**
   * True while the speed is above the hysteresis band in updateMotionLockForSpeedMps; hides the
   * settings and search buttons and blocks opening inline search.
   */
  private boolean mMotionLockedButtons;
  private boolean mInlineSearchActive;
  /**
   * Set when the user pressed search or Enter before any pinnable result existed; the next result
   * update or end-of-results callback for the current timestamp pins the first pinnable result and
   * clears it.
   */
  private boolean mInlineSearchPendingCommit;
  private boolean mInlineSearchListenerRegistered;
  /**
   * Raised around programmatic setText calls so the TextWatcher does not schedule a search for
   * text the user did not type.
   */
  private boolean mSuppressInlineSearchTextWatcher;
  /**
   * Identifier of the latest inline search taken from System.nanoTime(); result callbacks carrying
   * any other timestamp are ignored as stale.
   */
  private long mInlineSearchTimestamp;
  @Nullable
  private ArrayAdapter mInlineSearchAdapter;
  /**
   * Results kept index-aligned with the adapter's labels, because both are filled in the same loop
   * in onInlineSearchResultsUpdate; the item click handler relies on this to map a drop-down
   * position back to a SearchResult.
   */
  private final List<SearchResult> mInlineSearchResults = new ArrayList<>();
  private final Runnable mInlineSearchDebounceRunnable = this::executeInlineSearchFromInput;
  private final SearchListener mInlineSearchListener = new SearchListener()
  {
    @Override
    public void onResultsUpdate(@NonNull SearchResult[] results, long timestamp)
    {
      onInlineSearchResultsUpdate(results, timestamp);
    }

    @Override
    public void onResultsEnd(long timestamp)
    {
      // End-of-results fallback for a pending commit: if no update pinned a result, the first
      // pinnable one among the latest results is pinned here; otherwise the pending flag is simply
      // cleared.
      if (!mInlineSearchActive || timestamp != mInlineSearchTimestamp || !mInlineSearchPendingCommit)
        return;
      mInlineSearchPendingCommit = false;
      SearchResult pinTarget = findFirstPinableResult();
      if (pinTarget != null)
        pinInlineSearchResultOnMap(pinTarget);
    }
  };

  /**
   * One shared daemon thread for all instances, so street lookups run one after another and the
   * thread never keeps the process alive on its own.
   */
  private static final ExecutorService sStreetLookupExecutor =
      Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FreeRideStreetLookup");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Street-lookup throttle state and the last resolved street text are static, so a newly created
   * controller can show the cached street at once and does not fire an immediate lookup.
   */
  @Nullable
  private static Location sLastStreetLookupLocation;
  private static long sLastStreetLookupElapsedMs;
  @Nullable
  private static String sLastFreeRideStreetText;
  /**
   * Anchor fix for trip distance; each accepted segment is measured from here and then replaces
   * it, and resets set it to null.
   */
  @Nullable
  private static Location sLastTripLocation;
  /**
   * Persisted trip counters: metres travelled and milliseconds spent driving or standing, written
   * through Config.saveTripStats.
   */
  private static double sSessionDistanceMeters;
  private static long sDriveDurationMs;
  private static long sStandDurationMs;
  /**
   * Gate for all trip counting; while false no distance or time is added, and it turns true via
   * the trip-start latch, the stored totals, a movement check or the no-GPS unlock.
   */
  private static boolean sHasTripStartedMoving;
  private static boolean sTripStatsLoaded;
  /**
   * Wall-clock time of the last reset, used by maybeAutoResetTripStats; wall clock because the
   * auto-reset interval must hold across reboots.
   */
  private static long sTripLastResetEpochMs;
  private static long sLastTripPersistElapsedMs;
  /**
   * elapsedRealtime of the last timer accumulation; the next tick adds the time since this value
   * to DRIVE or STAND.
   */
  private static long sLastTimerTickElapsedMs;
  private static long sSessionStartElapsedMs;
  /**
   * Latest speed from a fix or derived from two fixes; it decides DRIVE versus STAND time and
   * filters distance segments.
   */
  private static float sLastKnownSpeedMps;
  /**
   * Upper bound for one timer step: after a 5-minute gap with no tick only 10 000 ms are added, so
   * a paused app does not book the whole gap.
   */
  private static final long TRIP_TIMER_MAX_DELTA_MS = 10_000L;

  /**
   * Instance reached by the static entry points; set in the constructor and on attach, cleared on
   * detach only if it still points at the detaching controller.
   */
  private static NavigationController sActiveInstance;

  public NavigationController(@NonNull AppCompatActivity activity,
                              @Nullable View.OnClickListener onSettingsClickListener,
                              @Nullable View.OnClickListener onVoiceSettingsClickListener,
                              @NonNull NavMenu.OnMenuSizeChangedListener onSizeChangedListener)
  {
    // Session and tick clocks are static and start at zero, so only the first controller in the
    // process seeds them; later controllers keep the running values.
    final long now = SystemClock.elapsedRealtime();
    if (sSessionStartElapsedMs == 0L)
      sSessionStartElapsedMs = now;
    if (sLastTimerTickElapsedMs == 0L)
      sLastTimerTickElapsedMs = now;

    mActivity = activity;
    // The ViewModel is scoped to the activity, so the header height and top-button margin
    // published here reach the map buttons owned elsewhere in that activity.
    mMapButtonsViewModel = new ViewModelProvider(activity).get(MapButtonsViewModel.class);
    mFrame = activity.findViewById(R.id.navigation_frame);
    mNavMenu = new NavMenu(activity, this, onSizeChangedListener);
    mOnSettingsClickListener = onSettingsClickListener;
    mOnVoiceSettingsClickListener = onVoiceSettingsClickListener;
    mBottomSheetCoordinator = mFrame.findViewById(R.id.nav_bottom_sheet_coordinator);
    mBottomSheet = mFrame.findViewById(R.id.nav_bottom_sheet);
    mBottomFrame = mFrame.findViewById(R.id.nav_bottom_frame);
    mNavigationBarBackground = mFrame.findViewById(R.id.nav_bottom_sheet_nav_bar);
    // The bottom sheet is always hidden; update, show, refresh and collapseNavMenu hide it again
    // in case something else made it visible.
    hideBottomNavBar();

    mTopFrame = mFrame.findViewById(R.id.nav_top_frame);
    // Every relayout of the top frame republishes the header height, so the map buttons follow
    // changes such as street text wrapping or hazard boxes appearing.
    mTopFrame.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      applyPortraitTelemetryBottomMargin();
      mMapButtonsViewModel.setTopHeaderHeight(computeNavContentHeight());
    });

    mNextTurnFrame = mTopFrame.findViewById(R.id.nav_next_turn_frame);
    mNextTurnImage = mNextTurnFrame.findViewById(R.id.turn);
    mNextTurnDistance = mNextTurnFrame.findViewById(R.id.distance);
    mNextTurnDistanceDefaultTextSizePx = mNextTurnDistance.getTextSize();

    mNextNextTurnFrame = mTopFrame.findViewById(R.id.nav_next_next_turn_frame);
    mNextNextTurnImage = mNextNextTurnFrame.findViewById(R.id.turn);

    mHazardBox = mTopFrame.findViewById(R.id.cockpit_hazard_box);
    mHazardIcon = mTopFrame.findViewById(R.id.cockpit_hazard_icon);
    mHazardDist = mTopFrame.findViewById(R.id.cockpit_hazard_dist);
    mHazardBoxSecondary = mTopFrame.findViewById(R.id.cockpit_hazard_box_secondary);
    mHazardIconSecondary = mTopFrame.findViewById(R.id.cockpit_hazard_icon_secondary);
    mHazardDistSecondary = mTopFrame.findViewById(R.id.cockpit_hazard_dist_secondary);

    mStreetFrame = mTopFrame.findViewById(R.id.street_frame);
    mNextStreetContainer = mStreetFrame.findViewById(R.id.next_street_container);
    // These three are set to null, so every branch that checks them is skipped and street text
    // goes to mNextStreet or mPortraitCurrentStreet instead.
    mNextStreetDivider = null;
    mCurrentStreetContainer = null;
    mNextStreet = mStreetFrame.findViewById(R.id.street);
    mNextStreet.setSelected(true);
    mNextStreetLabel = mStreetFrame.findViewById(R.id.next_street_label);
    mCurrentStreet = null;
    mPortraitCurrentStreet = mTopFrame.findViewById(R.id.portrait_current_street);
    if (mPortraitCurrentStreet != null)
      mPortraitCurrentStreet.setSelected(true);
    mTopSettingsButton = mTopFrame.findViewById(R.id.nav_top_settings);
    if (mTopSettingsButton != null)
      mTopSettingsButton.setOnClickListener(v -> onSettingsClicked());
    mTopSearchButton = mTopFrame.findViewById(R.id.nav_top_search);
    if (mTopSearchButton != null)
      mTopSearchButton.setOnClickListener(v -> openInlineSearch());
    mInlineSearchContainer = mTopFrame.findViewById(R.id.nav_top_inline_search_container);
    mInlineSearchInput = mTopFrame.findViewById(R.id.nav_top_inline_search_input);
    mInlineSearchCloseButton = mTopFrame.findViewById(R.id.nav_top_inline_search_close);
    mTopDividerStreetTelemetry = mStreetFrame.findViewById(R.id.nav_top_divider_street_telemetry);
    mTopDividerTelemetryActions = mStreetFrame.findViewById(R.id.nav_top_divider_telemetry_actions);
    // Must run after the search input, container, close button and dividers above are looked up,
    // because it wires listeners onto them.
    initInlineSearch();
    mTopStopButton = mTopFrame.findViewById(R.id.nav_top_stop);
    if (mTopStopButton != null)
      mTopStopButton.setOnClickListener(v -> onStopClicked());

    mTelemetryWidget = mTopFrame.findViewById(R.id.cockpit_telemetry_widget);
    mTelemetryPrimary = mTopFrame.findViewById(R.id.cockpit_telemetry_primary);
    mTelemetryPrimaryLabel = mTopFrame.findViewById(R.id.cockpit_telemetry_primary_label);
    mTelemetrySecondary = mTopFrame.findViewById(R.id.cockpit_telemetry_secondary);
    mTelemetrySecondaryLabel = mTopFrame.findViewById(R.id.cockpit_telemetry_secondary_label);
    mTelemetryTertiary = mTopFrame.findViewById(R.id.cockpit_telemetry_tertiary);
    mTelemetryTertiaryLabel = mTopFrame.findViewById(R.id.cockpit_telemetry_tertiary_label);
    mNavTelemetryFuelContainer = mTopFrame.findViewById(R.id.nav_telemetry_fuel_container);
    mNavTelemetryFuelValue = mTopFrame.findViewById(R.id.nav_telemetry_fuel_value);
    // Looked up through the activity rather than mTopFrame; getPortraitAltValueView looks it up
    // again when the cached view is null or detached.
    mNavTelemetryAltValue = activity.findViewById(R.id.nav_telemetry_alt_value);
    mNavTopAltValue = mTopFrame.findViewById(R.id.nav_top_alt_value);
    mNavTopFuelCell = mTopFrame.findViewById(R.id.nav_top_fuel_cell);
    mNavTopFuelValue = mTopFrame.findViewById(R.id.nav_top_fuel_value);
    // Trip stats are loaded before the long-press listeners and telemetry layout are set up, so
    // the first display already shows the persisted totals.
    ensureTripStatsLoadedAndChecked(activity);
    attachTripLongPressResetListeners();
    applyCockpitTelemetryCustomization();
    // Both fuel cells, the portrait one and the top-bar one, share one listener, so a tap on
    // either asks to reset the tank and refreshes the value.
    View.OnClickListener fuelTapListener = v -> onFuelResetClicked();
    if (mNavTelemetryFuelContainer != null)
      mNavTelemetryFuelContainer.setOnClickListener(fuelTapListener);
    if (mNavTopFuelCell != null)
      mNavTopFuelCell.setOnClickListener(fuelTapListener);

    mLanesView = mTopFrame.findViewById(R.id.lanes);
    mSpeedView = mTopFrame.findViewById(R.id.nav_speed_limit);
    mSpeedController = new CombinedSpeedViewController(mSpeedView);

    // Margins are read here, before the insets listener is installed below, so the stored bases do
    // not already contain an inset.
    mSpeedBaseEndMargin = getMarginEnd(mSpeedView);
    mTelemetryBaseEndMargin = mTelemetryWidget == null ? 0 : getMarginEnd(mTelemetryWidget);
    mPortraitCurrentStreetBaseBottomMargin = mPortraitCurrentStreet == null
        ? 0
        : getMarginBottom(mPortraitCurrentStreet);
    // Shows the speed from the saved location and sets the initial motion lock before any fix
    // arrives.
    updateCurrentSpeed();

    mNextTurnContainer = mFrame.findViewById(R.id.nav_next_turn_container);
    // In free-ride mode a tap cycles the sub-profile and a long press opens the master-profile
    // dialog; both handlers do nothing while navigating.
    mNextTurnContainer.setOnClickListener(v -> onNextTurnContainerClicked());
    mNextTurnContainer.setLongClickable(true);
    mNextTurnContainer.setOnLongClickListener(v -> onNextTurnContainerLongClicked());

    ViewCompat.setOnApplyWindowInsetsListener(mStreetFrame, WindowInsetUtils.BaselinePaddingInsetsListener.excludeBottom());

    // Applies safe-drawing insets with RTL awareness: in LTR with left 40 and right 0, start is 40
    // and end is 0; in RTL the two swap. Start goes into the turn container's start padding, end
    // is added to the speed view's base margin and, when the telemetry sits in mTopFrame, to its
    // base margin too.
    ViewCompat.setOnApplyWindowInsetsListener(mTopFrame, (v, windowInsetsCompat) -> {
      final Insets safeDrawingInsets = windowInsetsCompat.getInsets(WindowInsetUtils.TYPE_SAFE_DRAWING);
      final boolean rtl = v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
      final int startInset = rtl ? safeDrawingInsets.right : safeDrawingInsets.left;
      final int endInset = rtl ? safeDrawingInsets.left : safeDrawingInsets.right;
      // The turn container takes the top inset only while the telemetry widget sits in street_frame.
      final int topPadding = (mTelemetryWidget != null && mTelemetryWidget.getParent() == mStreetFrame)
          ? safeDrawingInsets.top
          : mNextTurnContainer.getPaddingTop();
      // End and bottom padding are kept as they are; only start padding and, in the landscape
      // placement, top padding follow the insets.
      mNextTurnContainer.setPaddingRelative(startInset, topPadding, mNextTurnContainer.getPaddingEnd(), mNextTurnContainer.getPaddingBottom());
      setMarginEnd(mSpeedView, mSpeedBaseEndMargin + endInset);
      if (mTelemetryWidget != null && mTelemetryWidget.getParent() == mTopFrame)
        setMarginEnd(mTelemetryWidget, mTelemetryBaseEndMargin + endInset);
      if (mPortraitCurrentStreet != null)
        setMarginBottom(mPortraitCurrentStreet, mPortraitCurrentStreetBaseBottomMargin + safeDrawingInsets.bottom);
      return windowInsetsCompat;
    });

    // Set right away because the static helpers may be called before the frame is first attached.
    sActiveInstance = this;
    mFrame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
    {
      @Override
      public void onViewAttachedToWindow(@NonNull View v)
      {
        sActiveInstance = NavigationController.this;
        // On reattach the free-ride ticker restarts only if the frame is visible and no route is
        // being followed, matching the ticker's own stop conditions.
        if (UiUtils.isVisible(mFrame) && !RoutingController.get().isNavigating())
          startFreeRideTicker();
      }

      @Override
      public void onViewDetachedFromWindow(@NonNull View v)
      {
        // Detach stops everything that posts to the main handler or animates the frame, so no
        // callbacks keep touching a detached view hierarchy.
        stopFreeRideTicker();
        stopHazardBlink();
        mMainHandler.removeCallbacks(mClearTempNowMessageRunnable);
        if (sActiveInstance == NavigationController.this)
          sActiveInstance = null;
      }
    });
  }

  /**
   * Shows a short-lived message in the street line of the active controller for {@code durationMs}.
   * Once it expires the line returns to its regular content.
   */
  public static void showTemporaryNowMessage(@Nullable String text, long durationMs)
  {
    // Does nothing when no controller is attached, so the message is dropped instead of queued.
    NavigationController inst = sActiveInstance;
    if (inst == null)
      return;

    inst.displayTemporaryNowMessage(text, durationMs);
  }

  private boolean hasActiveTempNowMessage()
  {
    // Example: a 2500 ms message set at elapsedRealtime 10 000 counts as active until 12 500; an
    // empty text never counts.
    return !TextUtils.isEmpty(mTempNowMessage) && SystemClock.elapsedRealtime() < mTempNowMessageExpiryMs;
  }

  private static void setStreetTextIfChanged(@NonNull TextView view, @NonNull CharSequence text)
  {
    // Compares only plain string content, so a new Spanned with road shields but the same
    // characters is not reassigned; when the text changes it is set and the view is reselected.
    CharSequence current = view.getText();
    if (current == null || !TextUtils.equals(current.toString(), text.toString()))
    {
      view.setText(text);
      if (!view.isSelected())
        view.setSelected(true);
    }
  }

  /**
   * Writes the active temporary message into the current street view, the visible portrait street
   * view while navigating, or the next street view otherwise.
   */
  private void applyTempNowMessageToViews()
  {
    if (!hasActiveTempNowMessage())
      return;

    String tempMessage = mTempNowMessage;
    // Target order: mCurrentStreet when present, otherwise the portrait street while navigating
    // and visible, otherwise mNextStreet, which is the line free-ride mode uses.
    TextView target = mCurrentStreet != null ? mCurrentStreet : (RoutingController.get().isNavigating()
        && mPortraitCurrentStreet != null && mPortraitCurrentStreet.getVisibility() == View.VISIBLE
        ? mPortraitCurrentStreet : mNextStreet);
    setStreetTextIfChanged(target, tempMessage);
  }

  private void displayTemporaryNowMessage(@Nullable String text, long durationMs)
  {
    // All message state is written on the main thread; the clear is scheduled 50 ms after expiry
    // so hasActiveTempNowMessage already reports false when clearTemporaryNowMessage restores the
    // line. Example: 2500 ms gives a clear at 2550 ms, and a newer message cancels the older
    // clear.
    Runnable apply = () -> {
      mTempNowMessage = text;
      mTempNowMessageExpiryMs = SystemClock.elapsedRealtime() + durationMs;
      applyTempNowMessageToViews();
      mMainHandler.removeCallbacks(mClearTempNowMessageRunnable);
      mMainHandler.postDelayed(mClearTempNowMessageRunnable, durationMs + 50L);
    };
    // Runs inline on the main thread so the message shows at once; other threads hand it to the
    // main handler.
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      apply.run();
      return;
    }
    mMainHandler.post(apply);
  }

  @UiThread
  private void clearTemporaryNowMessage()
  {
    // State is cleared before redrawing so the refresh paths below no longer see an active message
    // and write the regular street text.
    mTempNowMessage = null;
    mTempNowMessageExpiryMs = 0L;
    mMainHandler.removeCallbacks(mClearTempNowMessageRunnable);
    if (!UiUtils.isVisible(mFrame))
      return;

    if (!RoutingController.get().isNavigating())
    {
      updateFreeRide();
      return;
    }

    // The cached routing info is preferred; the native query is the fallback when nothing is
    // cached yet.
    RoutingInfo info = RoutingController.get().getCachedRoutingInfo();
    if (info == null)
      info = Framework.nativeGetRouteFollowingInfo();
    if (info != null)
      updateStreetView(info);
  }

  private void hideBottomNavBar()
  {
    if (mBottomSheetCoordinator != null)
      mBottomSheetCoordinator.setVisibility(View.GONE);

    if (mBottomSheet != null)
      mBottomSheet.setVisibility(View.GONE);

    if (mBottomFrame != null)
      mBottomFrame.setVisibility(View.GONE);

    if (mNavigationBarBackground != null)
      mNavigationBarBackground.setVisibility(View.GONE);
  }

  /**
   * Margin helpers: reads return 0 and writes do nothing when the view's layout params carry no
   * margins; writes call setLayoutParams only when the value changes, so repeated inset dispatches
   * do not request new layouts.
   */
  private static int getMarginEnd(@NonNull View view)
  {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    return lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).getMarginEnd() : 0;
  }

  private static void setMarginEnd(@NonNull View view, int end)
  {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp instanceof ViewGroup.MarginLayoutParams)
    {
      ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
      if (margin.getMarginEnd() != end)
      {
        margin.setMarginEnd(end);
        view.setLayoutParams(margin);
      }
    }
  }

  private static int getMarginBottom(@NonNull View view)
  {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    return lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).bottomMargin : 0;
  }

  private static void setMarginBottom(@NonNull View view, int bottom)
  {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp instanceof ViewGroup.MarginLayoutParams)
    {
      ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
      if (margin.bottomMargin != bottom)
      {
        margin.bottomMargin = bottom;
        view.setLayoutParams(margin);
      }
    }
  }

  @SuppressWarnings("SameParameterValue")
  private void updateLandscapeTopBarWeights(boolean freeRide)
  {
    // Landscape weights only apply when the telemetry widget sits inside street_frame.
    if (mTelemetryWidget == null || mTelemetryWidget.getParent() != mStreetFrame)
      return;
    if (mNextStreetContainer != null)
      setLinearWeight(mNextStreetContainer, 28.0f);
    setLinearWeight(mTelemetryWidget, 72.0f);
  }

  private static void setLinearWeight(@NonNull View view, float weight)
  {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp instanceof LinearLayout.LayoutParams)
    {
      LinearLayout.LayoutParams linearLp = (LinearLayout.LayoutParams) lp;
      // Width is forced to 0 so the LinearLayout shares the space by weight alone; params are only
      // reassigned when width or weight actually differ.
      if (linearLp.width != 0 || linearLp.weight != weight)
      {
        linearLp.width = 0;
        linearLp.weight = weight;
        view.setLayoutParams(linearLp);
      }
    }
  }

  private int computeNavContentHeight()
  {
    // A hidden frame publishes a header height of 0, so the map buttons move back to the top.
    if (!UiUtils.isVisible(mFrame))
      return 0;
    return lowestVisibleChildBottom(mTopFrame);
  }

  /**
   * Returns the largest bottom edge among visible children, skipping the portrait street,
   * telemetry widget, stop button and hazard boxes; an empty or fully hidden container gives 0.
   */
  private static int lowestVisibleChildBottom(@NonNull ViewGroup container)
  {
    int bottom = 0;
    for (int i = 0; i < container.getChildCount(); i++)
    {
      View child = container.getChildAt(i);
      int id = child.getId();
      // Overlay children are skipped so they don't inflate the header height.
      if (id == R.id.portrait_current_street)
        continue;
      if (id == R.id.cockpit_telemetry_widget)
        continue;
      if (id == R.id.nav_top_stop)
        continue;
      if (id == R.id.cockpit_hazard_box || id == R.id.cockpit_hazard_box_secondary)
        continue;
      if (UiUtils.isVisible(child))
        bottom = Math.max(bottom, child.getBottom());
    }
    return bottom;
  }

  public void setTurnContainerHiddenForMenu(boolean hidden)
  {
    mTurnContainerHiddenForMenu = hidden;
    updateNextTurnContainerVisibility();
  }

  private void updateNextTurnContainerVisibility()
  {
    // The secondary hazard box needs the primary to be active too, so it never shows alone; both
    // also need a motorized master profile and no menu hiding them.
    mNextTurnContainer.setVisibility(mTurnContainerHiddenForMenu ? View.GONE : View.VISIBLE);
    boolean moto = PoiLayerController.isMotorizedMasterProfile(mFrame.getContext());
    if (mHazardBox != null)
      mHazardBox.setVisibility((!mTurnContainerHiddenForMenu && moto && mActiveHazardType != HazardType.NONE) ? View.VISIBLE : View.GONE);
    if (mHazardBoxSecondary != null)
      mHazardBoxSecondary.setVisibility((!mTurnContainerHiddenForMenu && moto && mActiveHazardType != HazardType.NONE && mSecondaryHazardType != HazardType.NONE) ? View.VISIBLE : View.GONE);
  }

  public void setPortraitTelemetryHiddenForMenu(boolean hidden)
  {
    mTelemetryHiddenForMenu = hidden;
    applyPortraitTelemetryVisibility();
  }

  public void setPortraitTelemetryBottomAnchorScreenY(int screenY)
  {
    mPortraitTelemetryAnchorScreenY = screenY;
    applyPortraitTelemetryBottomMargin();
  }

  private void applyPortraitTelemetryBottomMargin()
  {
  }

  private void applyPortraitTelemetryVisibility()
  {
    // The telemetry widget is only hidden for the menu in the portrait placement; the stop button
    // needs active navigation, no menu hiding it and a closed inline search.
    if (mTelemetryWidget != null && mTelemetryWidget.getParent() == mTopFrame)
      mTelemetryWidget.setVisibility(mTelemetryHiddenForMenu ? View.GONE : View.VISIBLE);
    applyCockpitTelemetryCustomization();
    if (mTopStopButton != null && mTopStopButton.getParent() == mTopFrame)
    {
      boolean navigating = RoutingController.get().isNavigating();
      boolean showStop = navigating && !mTelemetryHiddenForMenu && !mInlineSearchActive;
      mTopStopButton.setVisibility(showStop ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Lets {@link CockpitLayoutCustomizer} lay out the telemetry cells for the current widget placement.
   */
  private void applyCockpitTelemetryCustomization()
  {
    if (mTelemetryWidget == null)
      return;

    // A widget parented to mTopFrame means the portrait placement; there the altitude container is
    // null and the portrait fuel container is used, while in landscape the top-bar altitude parent
    // and fuel cell are passed instead.
    boolean portraitLayout = mTelemetryWidget.getParent() == mTopFrame;
    View tripContainer = resolveTelemetryCellContainer(R.id.nav_telemetry_trip_container, mTelemetryPrimary);
    View driveContainer = resolveTelemetryCellContainer(R.id.nav_telemetry_drive_container, mTelemetrySecondary);
    View standContainer = resolveTelemetryCellContainer(R.id.nav_telemetry_stand_container, mTelemetryTertiary);
    View altContainer = portraitLayout || mNavTopAltValue == null
        ? null
        : (mNavTopAltValue.getParent() instanceof View ? (View) mNavTopAltValue.getParent() : null);
    View fuelContainer = portraitLayout ? mNavTelemetryFuelContainer : mNavTopFuelCell;
    CockpitLayoutCustomizer.applyTelemetryLayout(
        mFrame.getContext(), mTelemetryWidget, portraitLayout,
        tripContainer, driveContainer, standContainer, altContainer, fuelContainer);
  }

  /**
   * Returns the dedicated container of a telemetry cell, or the parent of its value view as a fallback.
   */
  @Nullable
  private View resolveTelemetryCellContainer(int containerId, @Nullable TextView valueView)
  {
    View container = mTopFrame.findViewById(containerId);
    if (container != null)
      return container;
    if (valueView != null && valueView.getParent() instanceof View)
      return (View) valueView.getParent();
    return null;
  }

  private void attachTripLongPressResetListeners()
  {
    // Long presses are ignored while navigating, returning false so the press is not consumed.
    // Each reset clears the trip-start latch only if the other counters are also empty, so the
    // trip re-arms on next movement only when nothing is left counted; the new values are saved at
    // once.
    View tripContainer = resolveTelemetryCellContainer(R.id.nav_telemetry_trip_container, mTelemetryPrimary);
    View driveContainer = resolveTelemetryCellContainer(R.id.nav_telemetry_drive_container, mTelemetrySecondary);
    View standContainer = resolveTelemetryCellContainer(R.id.nav_telemetry_stand_container, mTelemetryTertiary);
    if (tripContainer != null)
    {
      tripContainer.setLongClickable(true);
      tripContainer.setOnLongClickListener(v -> {
        if (RoutingController.get().isNavigating())
          return false;
        // Clearing the anchor makes the next accurate fix start a new segment rather than adding
        // the distance since the last anchor.
        sSessionDistanceMeters = 0.0;
        sLastTripLocation = null;
        if (sDriveDurationMs == 0L)
        {
          sHasTripStartedMoving = false;
          TripTriggerHelper.onTripReset();
          TripTriggerHelper.setTripStartedLatched(mFrame.getContext(), false);
        }
        persistTripStats(true);
        if (mTelemetryPrimary != null)
          mTelemetryPrimary.setText("0.0");
        showTemporaryNowMessage("🔄 TRIP Reset (0.0 km)", 2500);
        return true;
      });
    }
    if (driveContainer != null)
    {
      driveContainer.setLongClickable(true);
      driveContainer.setOnLongClickListener(v -> {
        if (RoutingController.get().isNavigating())
          return false;
        sDriveDurationMs = 0L;
        if (sSessionDistanceMeters <= 0.0)
        {
          sHasTripStartedMoving = false;
          TripTriggerHelper.onTripReset();
          TripTriggerHelper.setTripStartedLatched(mFrame.getContext(), false);
        }
        persistTripStats(true);
        if (mTelemetrySecondary != null)
          mTelemetrySecondary.setText("00:00");
        showTemporaryNowMessage("🔄 DRIVE Reset (00:00)", 2500);
        return true;
      });
    }
    if (standContainer != null)
    {
      standContainer.setLongClickable(true);
      standContainer.setOnLongClickListener(v -> {
        if (RoutingController.get().isNavigating())
          return false;
        sStandDurationMs = 0L;
        if (sSessionDistanceMeters <= 0.0 && sDriveDurationMs == 0L)
        {
          sHasTripStartedMoving = false;
          TripTriggerHelper.onTripReset();
          TripTriggerHelper.setTripStartedLatched(mFrame.getContext(), false);
        }
        persistTripStats(true);
        if (mTelemetryTertiary != null)
          mTelemetryTertiary.setText("00:00");
        showTemporaryNowMessage("🔄 STAND Reset (00:00)", 2500);
        return true;
      });
    }
  }

  private static void ensureTripStatsLoadedAndChecked(@Nullable Context context)
  {
    // The first call loads totals from Config and decides whether the trip already started: a
    // stored latch, more than 10 m or any drive time counts. A missing reset time is set to now
    // and saved, so auto-reset has a starting point.
    if (!sTripStatsLoaded)
    {
      sSessionDistanceMeters = Config.getTripDistanceMeters();
      sDriveDurationMs = Config.getTripDriveDurationMs();
      sStandDurationMs = Config.getTripStandDurationMs();
      sTripLastResetEpochMs = Config.getTripLastResetEpochMs();
      sHasTripStartedMoving = (context != null && TripTriggerHelper.isTripStartedLatched(context))
          || sSessionDistanceMeters > 10.0
          || sDriveDurationMs > 0;
      if (sTripLastResetEpochMs <= 0)
      {
        sTripLastResetEpochMs = System.currentTimeMillis();
        Config.saveTripStats(sSessionDistanceMeters, sDriveDurationMs, sStandDurationMs, sTripLastResetEpochMs);
      }
      sTripStatsLoaded = true;
    }
    // Checked on every call, not only on first load, so a long-running session also resets once
    // the interval passes.
    maybeAutoResetTripStats(context);
    // Unlocks counting without a GPS trigger when TripTriggerHelper allows it; the tick clock is
    // moved to now so the time before the unlock is not counted.
    if (!sHasTripStartedMoving && context != null
        && TripTriggerHelper.shouldUnlockWithoutGps(context))
    {
      sHasTripStartedMoving = true;
      sLastTimerTickElapsedMs = SystemClock.elapsedRealtime();
      TripTriggerHelper.setTripStartedLatched(context, true);
    }
  }

  private static void maybeAutoResetTripStats(@Nullable Context context)
  {
    // A zero or negative interval disables auto-reset. Example: 24 hours gives 86 400 000 ms, so
    // totals reset on the first check at least one day after sTripLastResetEpochMs.
    int resetHours = Config.getTripAutoResetHours();
    if (resetHours <= 0 || sTripLastResetEpochMs <= 0)
      return;
    long nowEpochMs = System.currentTimeMillis();
    if (nowEpochMs - sTripLastResetEpochMs < resetHours * DateUtils.HOUR_IN_MILLIS)
      return;
    sSessionDistanceMeters = 0.0;
    sDriveDurationMs = 0L;
    sStandDurationMs = 0L;
    sHasTripStartedMoving = false;
    TripTriggerHelper.onTripReset();
    if (context != null)
      TripTriggerHelper.setTripStartedLatched(context, false);
    sLastTripLocation = null;
    sTripLastResetEpochMs = nowEpochMs;
    Config.saveTripStats(0.0, 0L, 0L, sTripLastResetEpochMs);
  }

  private static void persistTripStats(boolean force)
  {
    long now = SystemClock.elapsedRealtime();
    // Unforced writes happen at most once per 10 000 ms of elapsedRealtime; forced writes, used by
    // resets, always go through and restart the throttle window.
    if (!force && now - sLastTripPersistElapsedMs < 10_000L)
      return;
    if (sTripLastResetEpochMs <= 0L)
      sTripLastResetEpochMs = System.currentTimeMillis();
    sLastTripPersistElapsedMs = now;
    Config.saveTripStats(sSessionDistanceMeters, sDriveDurationMs, sStandDurationMs, sTripLastResetEpochMs);
  }

  public static void resetAllTripStats(@Nullable Context context)
  {
    // Marks stats as loaded so a later ensureTripStatsLoadedAndChecked does not overwrite these
    // zeros with older stored totals.
    sTripStatsLoaded = true;
    sSessionDistanceMeters = 0.0;
    sDriveDurationMs = 0L;
    sStandDurationMs = 0L;
    sHasTripStartedMoving = false;
    TripTriggerHelper.onTripReset();
    if (context != null)
      TripTriggerHelper.setTripStartedLatched(context, false);
    sLastTripLocation = null;
    sLastTimerTickElapsedMs = SystemClock.elapsedRealtime();
    sTripLastResetEpochMs = System.currentTimeMillis();
    persistTripStats(true);
    NavigationController inst = sActiveInstance;
    // The cells are redrawn immediately only in free-ride mode, because while navigating they show
    // route values instead.
    if (inst != null && !RoutingController.get().isNavigating())
      inst.updateFreeRideTelemetry();
    showTemporaryNowMessage("🔄 TRIP / DRIVE / STAND Reset", 2500);
  }

  /**
   * Updates speed, trip counters and the free-ride street line from a new fix.
   * Trip distance only grows once the trip counters are unlocked and the fix is accurate enough.
   */
  public void onLocationUpdated(@NonNull Location location)
  {
    // Seeds the session clock when a fix arrives before any controller constructor ran.
    long nowElapsed = SystemClock.elapsedRealtime();
    if (sSessionStartElapsedMs == 0L)
      sSessionStartElapsedMs = nowElapsed;

    Context ctx = mFrame.getContext();
    ensureTripStatsLoadedAndChecked(ctx);
    // Without a reported speed, speed comes from the previous anchor: 20 m over 2000 ms gives 10
    // m/s. Pairs less than 500 ms apart are skipped so tiny intervals cannot inflate the estimate,
    // and the last value is kept.
    boolean hasSpeed = location.hasSpeed();
    if (hasSpeed)
      sLastKnownSpeedMps = Math.max(0f, location.getSpeed());
    else if (sLastTripLocation != null)
    {
      long dt = location.getTime() - sLastTripLocation.getTime();
      hasSpeed = dt >= 500L;
      if (hasSpeed)
        sLastKnownSpeedMps = sLastTripLocation.distanceTo(location) / (dt / 1000f);
    }
    // Keep cockpit passive: only arm trip counters after significant, accurate movement.
    boolean accurateEnough = !location.hasAccuracy() || location.getAccuracy() <= 25.0f;
    // Fixes without an accuracy value count as accurate; reported accuracy must be 25 m or better
    // both for unlocking and for adding distance.
    if (!sHasTripStartedMoving && TripTriggerHelper.shouldUnlockTripCounters(ctx, sLastKnownSpeedMps, accurateEnough && hasSpeed))
    {
      sHasTripStartedMoving = true;
      sLastTimerTickElapsedMs = nowElapsed;
      TripTriggerHelper.setTripStartedLatched(ctx, true);
    }

    // Time is booked before the distance check, using the speed just updated from this fix.
    accumulateFreeRideTimers(nowElapsed);

    if (accurateEnough)
    {
      // Segments are added only between 3 m and 150 m at 1.39 to 85 m/s. Example: 12 m at 8 m/s is
      // added and moves the anchor; a 200 m jump only moves the anchor; under 3 m the old anchor
      // stays, so slow drift is measured from it until the gap passes 3 m.
      if (!sHasTripStartedMoving)
      {
        // Keep anchor fresh while stationary so first moving fix does not add a fake parking leg.
        sLastTripLocation = new Location(location);
      }
      else if (sLastTripLocation != null)
      {
        float segmentMeters = sLastTripLocation.distanceTo(location);
        float speedMps = sLastKnownSpeedMps;
        if (segmentMeters >= 3.0f && segmentMeters < 150.0f
            && speedMps >= 1.39f && speedMps < 85.0f)
        {
          sSessionDistanceMeters += segmentMeters;
          sLastTripLocation = new Location(location);
          persistTripStats(false);
        }
        else if (segmentMeters >= 150.0f)
          sLastTripLocation = new Location(location);
      }
      else
        sLastTripLocation = new Location(location);
    }

    // Uses the derived speed too, so the buttons lock even when fixes carry no speed.
    updateMotionLockForSpeedMps(sLastKnownSpeedMps);

    if (UiUtils.isVisible(mFrame))
    {
      // Free-ride mode refreshes speed, telemetry and street; while navigating only altitude and
      // fuel are refreshed here, and the street only when a separate current-street view exists.
      if (!RoutingController.get().isNavigating())
      {
        updateCurrentSpeed();
        updateFreeRideTelemetry();
        requestFreeRideStreetUpdate(location);
      }
      else
      {
        updateAltitudeAndFuelTelemetry();
        if (mCurrentStreet != null || mPortraitCurrentStreet != null)
          requestFreeRideStreetUpdate(location);
      }
    }
  }

  /**
   * Ticks once per second to book DRIVE/STAND time and redraw the counters; it stops itself when
   * its flag is false, the frame is hidden or navigation begins.
   */
  private final Runnable mFreeRideTicker = new Runnable()
  {
    @Override
    public void run()
    {
      if (!mFreeRideTickerRunning || !UiUtils.isVisible(mFrame) || RoutingController.get().isNavigating())
      {
        mFreeRideTickerRunning = false;
        return;
      }

      accumulateFreeRideTimers(SystemClock.elapsedRealtime());
      updateFreeRideTelemetry();
      mMainHandler.postDelayed(this, 1_000L);
    }
  };

  private boolean mFreeRideTickerRunning;

  private void startFreeRideTicker()
  {
    // Idempotent; removing pending callbacks first guarantees one posted ticker even when start
    // follows a stop.
    if (mFreeRideTickerRunning)
      return;
    mFreeRideTickerRunning = true;
    mMainHandler.removeCallbacks(mFreeRideTicker);
    mMainHandler.postDelayed(mFreeRideTicker, 1_000L);
  }

  private void stopFreeRideTicker()
  {
    mFreeRideTickerRunning = false;
    mMainHandler.removeCallbacks(mFreeRideTicker);
  }

  private void updateVehicle(@NonNull RoutingInfo info)
  {
    // A roundabout with a known exit number gets an exit-specific icon drawn in its own colours;
    // every other turn uses the direction's icon tinted white.
    mNextTurnDistance.setText(Utils.formatDistance(mFrame.getContext(), info.distToTurn));
    if (CarDirection.isRoundAbout(info.carDirection) && info.exitNum > 0)
    {
      mNextTurnImage.setImageResource(getRoundaboutExitIconRes(info.exitNum));
      ImageViewCompat.setImageTintList(mNextTurnImage, null);
    }
    else
    {
      mNextTurnImage.setImageResource(info.carDirection.getTurnRes(info.exitNum));
      ImageViewCompat.setImageTintList(mNextTurnImage, ColorStateList.valueOf(Color.WHITE));
    }

    boolean isNextNextTurnVisible = info.hasNextNextTurn();
    setNextNextTurnVisible(isNextNextTurnVisible);

    if (isNextNextTurnVisible)
      mNextNextTurnImage.setImageResource(info.nextCarDirection.getTurnRes());

    mLanesView.setLanes(info.lanes);
    updateSpeedLimit(info);
  }

  @DrawableRes
  private static int getRoundaboutExitIconRes(int exitNum)
  {
    // Exits above 8 share the eighth icon; only positive exit numbers reach this method from
    // updateVehicle.
    switch (Math.min(exitNum, 8))
    {
    case 1: return R.drawable.ic_roundabout_exit_1;
    case 2: return R.drawable.ic_roundabout_exit_2;
    case 3: return R.drawable.ic_roundabout_exit_3;
    case 4: return R.drawable.ic_roundabout_exit_4;
    case 5: return R.drawable.ic_roundabout_exit_5;
    case 6: return R.drawable.ic_roundabout_exit_6;
    case 7: return R.drawable.ic_roundabout_exit_7;
    default: return R.drawable.ic_roundabout_exit_8;
    }
  }

  private void updatePedestrian(@NonNull RoutingInfo info)
  {
    mNextTurnDistance.setText(Utils.formatDistance(mFrame.getContext(), info.distToTurn));
    mNextTurnImage.setImageResource(info.pedestrianDirection.getTurnRes());
  }

  private void setNextNextTurnVisible(boolean visible)
  {
    if (mNextNextTurnFrame == null)
      return;

    // In portrait the frame turns INVISIBLE and keeps its space; in landscape visibility goes
    // through UiUtils.showIf.
    int orientation = mFrame.getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      UiUtils.showIf(visible, mNextNextTurnFrame);
    else
      mNextNextTurnFrame.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  private void updateFreeRide()
  {
    // Rebuilds the whole free-ride bar: profile badge and hazards, no lanes or second turn, NOW
    // label, street line, speed limit, counters and ticker.
    hideBottomNavBar();
    applyHazardUi();
    setNextNextTurnVisible(false);
    mLanesView.setLanes(null);
    UiUtils.visibleIf(true, mStreetFrame);
    if (mNextStreetContainer != null)
      mNextStreetContainer.setVisibility(mInlineSearchActive ? View.GONE : View.VISIBLE);
    if (mNextStreetLabel != null)
      mNextStreetLabel.setText("NOW");
    if (mNextStreetDivider != null)
      mNextStreetDivider.setVisibility(View.GONE);
    if (mCurrentStreetContainer != null)
      mCurrentStreetContainer.setVisibility(View.GONE);
    updateLandscapeTopBarWeights(true);
    updateNextTurnContainerVisibility();

    TextView streetTarget = mCurrentStreet != null ? mCurrentStreet : mNextStreet;
    if (mPortraitCurrentStreet != null)
      mPortraitCurrentStreet.setVisibility(View.GONE);
    mNextStreet.setVisibility(mInlineSearchActive ? View.GONE : View.VISIBLE);
    Location loc = sLastTripLocation;
    if (loc == null)
      loc = MwmApplication.from(mFrame.getContext()).getLocationHelper().getSavedLocation();
    // Street text order: active temporary message, then the cached street, then coordinates of the
    // anchor or saved fix, then "--". A lookup is still requested whenever a location exists, so
    // the text keeps being refreshed behind the message.
    if (hasActiveTempNowMessage())
    {
      if (loc != null)
        requestFreeRideStreetUpdate(loc);
      applyTempNowMessageToViews();
    }
    else if (!TextUtils.isEmpty(sLastFreeRideStreetText))
    {
      setStreetTextIfChanged(streetTarget, sLastFreeRideStreetText);
      if (loc != null)
        requestFreeRideStreetUpdate(loc);
    }
    else if (loc != null)
    {
      setStreetTextIfChanged(streetTarget, formatCoordinates(loc.getLatitude(), loc.getLongitude()));
      requestFreeRideStreetUpdate(loc);
    }
    else
    {
      setStreetTextIfChanged(streetTarget, "--");
    }
    streetTarget.setSelected(true);
    // The map's top buttons sit below the street frame: for example 8 px padding plus a 56 px
    // frame gives 64 px.
    int freeRideTopMargin = app.quadetix.sdk.util.Utils.dimen(mFrame.getContext(), R.dimen.nav_frame_padding) + mStreetFrame.getHeight();
    mMapButtonsViewModel.setTopButtonsMarginTop(freeRideTopMargin);

    updateCurrentSpeed();
    // Restores the free-ride limit and clears any forced alert that route guidance may have left
    // on the shared speed controller.
    if (mFreeRideSpeedLimitShape != null)
      mSpeedController.setShape(mFreeRideSpeedLimitShape);

    mSpeedController.setSpeedLimit(mFreeRideSpeedLimit);
    mSpeedController.setAlertForced(false);
    accumulateFreeRideTimers(SystemClock.elapsedRealtime());
    updateFreeRideTelemetry();

    if (UiUtils.isVisible(mFrame))
      startFreeRideTicker();
  }

  public void setFreeRideSpeedLimit(@Nullable Integer speedLimit, @Nullable Shape shape)
  {
    mFreeRideSpeedLimit = speedLimit;
    if (shape != null)
      mFreeRideSpeedLimitShape = shape;
    // The value is always stored, but applied only outside navigation so it does not override the
    // route's limit.
    if (!RoutingController.get().isNavigating())
    {
      if (shape != null)
        mSpeedController.setShape(shape);
      mSpeedController.setSpeedLimit(speedLimit);
      mSpeedController.setAlertForced(false);
    }
  }

  public void setHazardAlert(@NonNull HazardType hazardType, int distanceMeters)
  {
    // NONE clears both slots, because clearHazardAlert also resets the secondary alert.
    if (hazardType == HazardType.NONE)
    {
      clearHazardAlert();
      return;
    }

    mActiveHazardType = hazardType;
    // Negative distances are clamped to 0, which formatHazardDistanceText renders as no distance.
    mActiveHazardDistanceMeters = Math.max(0, distanceMeters);
    applyHazardUi();
  }

  public void clearHazardAlert()
  {
    // Skips redrawing when nothing is set and no blink is running.
    if (mActiveHazardType == HazardType.NONE && mSecondaryHazardType == HazardType.NONE && mHazardBlinkAnimator == null)
      return;
    mActiveHazardType = HazardType.NONE;
    mActiveHazardDistanceMeters = 0;
    mSecondaryHazardType = HazardType.NONE;
    mSecondaryHazardDistanceMeters = 0;
    applyHazardUi();
  }

  public void setSecondaryHazardAlert(@NonNull HazardType hazardType, int distanceMeters)
  {
    if (hazardType == HazardType.NONE)
    {
      clearSecondaryHazardAlert();
      return;
    }
    mSecondaryHazardType = hazardType;
    mSecondaryHazardDistanceMeters = Math.max(0, distanceMeters);
    applySecondaryHazardUi();
  }

  public void clearSecondaryHazardAlert()
  {
    if (mSecondaryHazardType == HazardType.NONE)
      return;
    mSecondaryHazardType = HazardType.NONE;
    mSecondaryHazardDistanceMeters = 0;
    applySecondaryHazardUi();
  }

  // Updates only the secondary hazard box (does not touch the primary turn arrow).
  private void applySecondaryHazardUi()
  {
    if (mHazardBoxSecondary == null)
      return;
    // Icon and text are updated only with an active secondary alert on a motorized profile;
    // visibility is always recomputed.
    if (mSecondaryHazardType != HazardType.NONE && PoiLayerController.isMotorizedMasterProfile(mFrame.getContext()))
    {
      if (mHazardIconSecondary != null)
      {
        mHazardIconSecondary.setImageResource(getHazardIconRes(mSecondaryHazardType));
        ImageViewCompat.setImageTintList(mHazardIconSecondary, null);
      }
      if (mHazardDistSecondary != null)
        mHazardDistSecondary.setText(formatHazardDistanceText(mSecondaryHazardType, mSecondaryHazardDistanceMeters));
    }
    updateNextTurnContainerVisibility();
  }

  private void applyHazardUi()
  {
    // Free-ride mode shows the master profile badge tinted white with its sub-profile label in a
    // fixed 13sp single line; navigating restores the inflated text size. Any blink is stopped
    // first and restarted below only when a hazard needs it.
    boolean navigating = RoutingController.get().isNavigating();
    if (!navigating)
    {
      Router activeRouter = getFreeRideActiveRouter(mFrame.getContext());
      mNextTurnImage.setImageResource(getRouterBadgeIconRes(activeRouter));
      ImageViewCompat.setImageTintList(mNextTurnImage, ColorStateList.valueOf(Color.WHITE));
      mNextTurnDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
      mNextTurnDistance.setSingleLine(true);
      mNextTurnDistance.setText(PoiLayerController.getActiveSubProfileLabel(mFrame.getContext(), activeRouter));
    }
    else
    {
      // Restore the inflated text size.
      mNextTurnDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNextTurnDistanceDefaultTextSizePx);
    }
    stopHazardBlink();
    // mHazardBox is looked up in the constructor; whenever it exists, the hazard is drawn in the
    // cockpit boxes and the method returns here, leaving the turn arrow and its tint untouched.
    if (mHazardBox != null)
    {
      if (mActiveHazardType != HazardType.NONE && PoiLayerController.isMotorizedMasterProfile(mFrame.getContext()))
      {
        if (mHazardIcon != null)
        {
          mHazardIcon.setImageResource(getHazardIconRes(mActiveHazardType));
          ImageViewCompat.setImageTintList(mHazardIcon, null);
        }
        if (mHazardDist != null)
          mHazardDist.setText(formatHazardDistanceText(mActiveHazardType, mActiveHazardDistanceMeters));
      }
      // Secondary slot: only with a secondary alert on a motorized profile.
      if (mHazardBoxSecondary != null && mSecondaryHazardType != HazardType.NONE
          && PoiLayerController.isMotorizedMasterProfile(mFrame.getContext()))
      {
        if (mHazardIconSecondary != null)
        {
          mHazardIconSecondary.setImageResource(getHazardIconRes(mSecondaryHazardType));
          ImageViewCompat.setImageTintList(mHazardIconSecondary, null);
        }
        if (mHazardDistSecondary != null)
          mHazardDistSecondary.setText(formatHazardDistanceText(mSecondaryHazardType, mSecondaryHazardDistanceMeters));
      }
      updateNextTurnContainerVisibility();
      return;
    }
    if (mActiveHazardType == HazardType.NONE || !PoiLayerController.isMotorizedMasterProfile(mFrame.getContext()))
    {
      updateNextTurnContainerVisibility();
      return;
    }
    // Without hazard boxes, an active hazard while navigating only blinks the turn frame.
    if (navigating)
    {
      updateNextTurnContainerVisibility();
      startHazardBlink(0xFFD32F2F, 0xFFFF1744);
      return;
    }
    // In free-ride mode without hazard boxes, the turn slot shows the hazard icon and distance.
    // Hairpins, closed roads, wildfire smoke and severe wind blink from the first start colour;
    // every other hazard uses the second.
    mNextTurnImage.setImageResource(getHazardIconRes(mActiveHazardType));
    ImageViewCompat.setImageTintList(mNextTurnImage, null);
    mNextTurnDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNextTurnDistanceDefaultTextSizePx);
    mNextTurnDistance.setText(formatHazardDistanceText(mActiveHazardType, mActiveHazardDistanceMeters));
    updateNextTurnContainerVisibility();
    startHazardBlink(
        mActiveHazardType == HazardType.HAIRPIN_LEFT || mActiveHazardType == HazardType.HAIRPIN_RIGHT
            || mActiveHazardType == HazardType.ROAD_CLOSED
            || mActiveHazardType == HazardType.WILDFIRE_SMOKE
            || mActiveHazardType == HazardType.SEVERE_WIND_MOTO_BAN
            ? 0xFFD32F2F : 0xFFE65100,
        0xFFFF1744);
  }

  // Re-renders the profile badge and hazard overlays.
  public void refreshMotorcycleProfileBadge()
  {
    applyHazardUi();
  }

  private static Router getFreeRideActiveRouter(@NonNull Context context)
  {
    // The badge follows the master profile stored by PoiLayerController, not the render mode used
    // by route guidance.
    return PoiLayerController.getActiveMasterProfile(context);
  }

  // === Shared profile helpers ===
  // Icon mapping for free-ride router badge rendering.
  private static @DrawableRes int getRouterBadgeIconRes(@NonNull Router router)
  {
    return switch (router)
    {
      case Vehicle -> R.drawable.ic_car;
      case Bicycle -> R.drawable.ic_bike;
      case Pedestrian -> R.drawable.ic_pedestrian;
      case Transit -> R.drawable.ic_layers_subway;
      default -> R.drawable.ic_motorcycle;
    };
  }

  // Prefix shown in feedback messages after switching or cycling profiles.
  private static String getRouterToastPrefix(@NonNull Router router)
  {
    return switch (router)
    {
      case Vehicle -> "🚗 Car Profile: ";
      case Bicycle -> "🚲 Bike Profile: ";
      case Pedestrian -> "🥾 Hike Profile: ";
      case Transit -> "🚇 Transit: ";
      default -> "🏍️ Moto Profile: ";
    };
  }

  private void onNextTurnContainerClicked()
  {
    // Free-ride only; during navigation the container shows the next turn and taps are ignored.
    if (RoutingController.get().isNavigating())
      return;

    Context ctx = mFrame.getContext();
    Router activeRouter = getFreeRideActiveRouter(ctx);
    // Transit is reselected rather than cycled, and the message always reads TRANSIT.
    if (activeRouter == Router.Transit)
    {
      PoiLayerController.setActiveMasterProfile(ctx, Router.Transit);
      applyHazardUi();
      showTemporaryNowMessage(getRouterToastPrefix(Router.Transit) + "TRANSIT", 2500);
      return;
    }
    // Other profiles cycle their sub-profile.
    String label = PoiLayerController.cycleActiveSubProfile(ctx, activeRouter);
    applyHazardUi();
    showTemporaryNowMessage(getRouterToastPrefix(activeRouter) + label, 2500);
  }

  private boolean onNextTurnContainerLongClicked()
  {
    if (RoutingController.get().isNavigating())
      return false;

    Context ctx = mFrame.getContext();
    // The dialog needs an Activity; with any other context the long press is not consumed.
    if (!(ctx instanceof Activity a))
      return false;
    PoiLayerController.showMasterProfileDialog(a, router -> {
      notifyMasterProfileChanged(a);
      String subLabel = PoiLayerController.getActiveSubProfileLabel(a, router);
      showTemporaryNowMessage(getRouterToastPrefix(router) + subLabel, 2500);
    });
    return true;
  }

  public static void notifyCockpitLayoutChanged()
  {
    NavigationController inst = sActiveInstance;
    if (inst != null)
      inst.applyCockpitTelemetryCustomization();
  }

  public static void notifyMasterProfileChanged(@NonNull Context context)
  {
    // Fuel range is updated first so the instance refresh below shows the new profile's value.
    // Leaving a motorized profile drops the primary hazard; the secondary stays stored but hidden,
    // because its box also needs a motorized profile.
    FuelRangeController.onMasterProfileChanged(context);
    NavigationController inst = sActiveInstance;
    if (inst != null)
    {
      if (!PoiLayerController.isMotorizedMasterProfile(context))
      {
        inst.mActiveHazardType = HazardType.NONE;
        inst.mActiveHazardDistanceMeters = 0;
      }
      inst.applyHazardUi();
      inst.applyCockpitTelemetryCustomization();
      inst.updateAltitudeAndFuelTelemetry();
      inst.updateNextTurnContainerVisibility();
    }
    MapButtonsController.notifyMasterProfileChanged();
    LiveCrowdHazardController.onMasterProfileChanged(context);
  }

  private void onFuelResetClicked()
  {
    // The refresh runs immediately after the request; if the reset waits for confirmation, the
    // next telemetry update shows the new value.
    FuelRangeController.confirmAndResetFuelTank(mFrame.getContext());
    updateAltitudeAndFuelTelemetry();
  }

  private static @DrawableRes int getHazardIconRes(@NonNull HazardType type)
  {
    return switch (type)
    {
      // NONE falls back to the straight-ahead arrow; the switch covers every constant of the enum.
      case NONE -> CarDirection.GoStraight.getTurnRes();
      case CURVE_LEFT, HAIRPIN_LEFT -> R.drawable.ic_hazard_curve_left;
      case CURVE_RIGHT, HAIRPIN_RIGHT -> R.drawable.ic_hazard_curve_right;
      case SCURVE_LR -> R.drawable.ic_hazard_scurve_lr;
      case SCURVE_RL -> R.drawable.ic_hazard_scurve_rl;
      case ROUNDABOUT -> R.drawable.ic_hazard_roundabout;
      case TRAFFIC_LIGHT -> R.drawable.ic_hazard_traffic_light;
      case BAD_ROAD, ROAD_HAZARD -> R.drawable.ic_hazard_bad_road;
      case UNPAVED -> R.drawable.ic_hazard_unpaved;
      case RAILWAY -> R.drawable.ic_hazard_railway;
      case SPEED_CAMERA -> R.drawable.ic_hazard_speed_camera;
      case POLICE_RADAR -> R.drawable.ic_hazard_police_radar;
      case ACCIDENT -> R.drawable.ic_hazard_accident;
      case ROAD_OBSTACLE -> R.drawable.ic_hazard_obstacle;
      case ROADWORKS -> R.drawable.ic_hazard_roadworks;
      case TRAFFIC_JAM -> R.drawable.ic_hazard_traffic_jam;
      case ROAD_CLOSED -> R.drawable.ic_hazard_road_closed;
      case WILDFIRE_SMOKE -> R.drawable.ic_hazard_wildfire_smoke;
      case SEVERE_WIND_MOTO_BAN -> R.drawable.ic_hazard_wind;
      case TOLL_BOOTH, TOLL_BOOTH_ENP -> R.drawable.ic_hazard_toll_booth;
    };
  }

  @NonNull
  private static String formatHazardDistanceText(@NonNull HazardType type, int distanceMeters)
  {
    // Examples: 350 gives "350 m", 0 gives an empty string; for the ENP toll booth they become
    // "ENP 350 m" and "ENP".
    final String dist = distanceMeters > 0 ? (distanceMeters + " m") : "";
    if (type == HazardType.TOLL_BOOTH_ENP)
      return dist.isEmpty() ? "ENP" : ("ENP " + dist);
    return dist;
  }

  private void startHazardBlink(int startColor, int endColor)
  {
    // If the same blink profile is already active, keep current animation state.
    if (mHazardBlinkAnimator != null && mHazardBlinkAnimator.isRunning()
        && mHazardBlinkStartColor == startColor && mHazardBlinkEndColor == endColor)
      return;

    // Replace animation instance only when blink profile really changes.
    stopHazardBlink();
    mHazardBlinkStartColor = startColor;
    mHazardBlinkEndColor = endColor;

    // Fades between the two colours in 380 ms, then reverses, without end; the colour is written
    // as the background tint of the next-turn frame.
    mHazardBlinkAnimator = ValueAnimator.ofObject(
        new ArgbEvaluator(), startColor, endColor);
    mHazardBlinkAnimator.setDuration(380L);
    mHazardBlinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
    mHazardBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
    mHazardBlinkAnimator.addUpdateListener(animator -> {
      int color = (int) animator.getAnimatedValue();
      ViewCompat.setBackgroundTintList(mNextTurnFrame, ColorStateList.valueOf(color));
    });
    // Apply first frame immediately to avoid one-frame flash of default tint.
    ViewCompat.setBackgroundTintList(mNextTurnFrame, ColorStateList.valueOf(startColor));
    mHazardBlinkAnimator.start();
  }

  private void stopHazardBlink()
  {
    // Always clears the frame's tint, even when no animator existed, so the next state starts from
    // the theme tint.
    if (mHazardBlinkAnimator != null)
    {
      mHazardBlinkAnimator.cancel();
      mHazardBlinkAnimator = null;
    }
    // Reset cached blink endpoints when animator stops, otherwise a later hazard
    // that reuses the same endpoints can incorrectly short-circuit start.
    mHazardBlinkStartColor = 0;
    mHazardBlinkEndColor = 0;
    // Clear any pinned blink color so non-hazard states render with normal theme tint.
    ViewCompat.setBackgroundTintList(mNextTurnFrame, null);
  }

  /**
   * Called by the ticker, by location updates and by updateFreeRide. Before the trip starts, the
   * tick clock just follows now, so the first counted step starts fresh. Example: ticks 1000 ms
   * apart at 0 m/s add 1000 ms to STAND; a 30 s gap adds only 10 000 ms.
   */
  private static void accumulateFreeRideTimers(long nowElapsedMs)
  {
    NavigationController inst = sActiveInstance;
    ensureTripStatsLoadedAndChecked(inst != null ? inst.mFrame.getContext() : null);
    if (!sHasTripStartedMoving)
    {
      sLastTimerTickElapsedMs = nowElapsedMs;
      return;
    }
    if (sLastTimerTickElapsedMs == 0L)
    {
      sLastTimerTickElapsedMs = nowElapsedMs;
      return;
    }
    long deltaMs = nowElapsedMs - sLastTimerTickElapsedMs;
    // A clock that did not advance adds nothing and keeps the old tick, so the next step covers
    // the whole interval.
    if (deltaMs <= 0L)
      return;
    deltaMs = Math.min(deltaMs, TRIP_TIMER_MAX_DELTA_MS);
    boolean isDrive = sLastKnownSpeedMps >= 1.39f; // faster than ~5 km/h = DRIVE
    if (isDrive)
      sDriveDurationMs += deltaMs;
    else
      sStandDurationMs += deltaMs;
    sLastTimerTickElapsedMs = nowElapsedMs;
    // Throttled write; DRIVE/STAND tick every second in free-ride.
    persistTripStats(false);
  }

  private void requestFreeRideStreetUpdate(@NonNull Location location)
  {
    long nowElapsed = SystemClock.elapsedRealtime();
    // Looks up when no street is known yet, when at least 1.5 s passed and the fix moved 15 m or
    // more, or when 5 s passed. Example: 20 m after 1 s is skipped; the same move at 1.6 s
    // triggers a lookup.
    boolean noStreetYet = sLastFreeRideStreetText == null || sLastStreetLookupLocation == null;
    boolean enoughTime = (nowElapsed - sLastStreetLookupElapsedMs) >= 1_500L;
    boolean movedEnough = sLastStreetLookupLocation != null
        && enoughTime && sLastStreetLookupLocation.distanceTo(location) >= 15f;
    boolean stale = (nowElapsed - sLastStreetLookupElapsedMs) >= 5_000L;
    if (!noStreetYet && !movedEnough && !stale)
      return;
    // A lookup in flight drops this request instead of queueing it; the next qualifying fix tries
    // again.
    if (!mStreetLookupInFlight.compareAndSet(false, true))
      return;

    final double lat = location.getLatitude();
    final double lon = location.getLongitude();
    final boolean hasBearing = location.hasBearing();
    final double bearing = hasBearing ? location.getBearing() : 0.0;
    // Throttle state is recorded when the request starts, so the 1.5 s and 5 s windows count from
    // the request, not from its result.
    sLastStreetLookupLocation = new Location(location);
    sLastStreetLookupElapsedMs = nowElapsed;

    // Runs on the worker thread: an empty or failing native lookup falls back to coordinates, and
    // the in-flight flag is released before the result is posted, so a new lookup may start while
    // this one is still waiting for the main thread.
    sStreetLookupExecutor.execute(() -> {
      String street = null;
      try
      {
        street = Framework.nativeGetCurrentStreetName(lat, lon, bearing, hasBearing);
        if (TextUtils.isEmpty(street))
          street = formatCoordinates(lat, lon);
      }
      catch (Throwable ignored)
      {
        street = formatCoordinates(lat, lon);
      }
      finally
      {
        mStreetLookupInFlight.set(false);
      }
      final String transliterated = transliterateIfNeeded(street);
      // The static cache is written before the UI post, so it is updated even when the post below
      // skips the views.
      sLastFreeRideStreetText = transliterated;

      mMainHandler.post(() -> {
        // Result views are left alone while the frame is hidden or a temporary message is showing;
        // the cache already holds the text for the next redraw.
        if (!UiUtils.isVisible(mFrame) || hasActiveTempNowMessage())
          return;
        if (mCurrentStreet != null)
          mCurrentStreet.setText(transliterated);
        else if (RoutingController.get().isNavigating())
        {
          if (mPortraitCurrentStreet != null)
            mPortraitCurrentStreet.setText(transliterated);
        }
        else
        {
          mNextStreet.setText(transliterated);
        }
      });
    });
  }

  @NonNull
  private static String formatCoordinates(double lat, double lon)
  {
    // Locale.US keeps a dot as decimal separator in any locale, with five decimals: 48.1234567,
    // 11.5 becomes "48.12346, 11.50000".
    return String.format(Locale.US, "%.5f, %.5f", lat, lon);
  }

  private void updateFreeRideTelemetry()
  {
    // Requires the primary and secondary cells; with either missing nothing is written, including
    // altitude and fuel.
    if (mTelemetryPrimary == null || mTelemetrySecondary == null)
      return;

    String tripDist = formatTripDistance(sSessionDistanceMeters);
    String drive = formatTripDuration(sDriveDurationMs / 1000L);
    String stand = formatTripDuration(sStandDurationMs / 1000L);
    mTelemetryPrimary.setText(tripDist);
    if (mTelemetryPrimaryLabel != null)
      mTelemetryPrimaryLabel.setText("TRIP");
    mTelemetrySecondary.setText(drive);
    if (mTelemetrySecondaryLabel != null)
      mTelemetrySecondaryLabel.setText("DRIVE");
    if (mTelemetryTertiary != null)
    {
      mTelemetryTertiary.setText(stand);
      mTelemetryTertiary.setVisibility(View.VISIBLE);
    }
    if (mTelemetryTertiaryLabel != null)
    {
      mTelemetryTertiaryLabel.setText("STAND");
      mTelemetryTertiaryLabel.setVisibility(View.VISIBLE);
    }
    // The stop button only applies to route guidance, so free-ride mode always hides it.
    if (mTopStopButton != null)
      mTopStopButton.setVisibility(View.GONE);
    updateAltitudeAndFuelTelemetry();
    applyPortraitTelemetryVisibility();
  }

  private void updateRoutingTelemetry(@NonNull RoutingInfo info)
  {
    if (mTelemetryPrimary == null || mTelemetrySecondary == null)
      return;

    Context context = mFrame.getContext();
    // The portrait placement uses compact values without units, since its cells are narrower.
    boolean compactTelemetry = mTelemetryWidget != null && mTelemetryWidget.getParent() == mTopFrame;
    String totalTime = formatRemainingTime(context, info.totalTimeInSeconds, compactTelemetry);
    String eta = Utils.formatArrivalTime(context, info.totalTimeInSeconds);
    String dist = formatRoutingDistance(context, info.distToTarget, compactTelemetry);
    mTelemetryPrimary.setText(dist);
    if (mTelemetryPrimaryLabel != null)
      mTelemetryPrimaryLabel.setText("DIST");
    mTelemetrySecondary.setText(totalTime);
    if (mTelemetrySecondaryLabel != null)
      mTelemetrySecondaryLabel.setText("TIME");
    if (mTelemetryTertiary != null)
    {
      mTelemetryTertiary.setText(eta);
      mTelemetryTertiary.setVisibility(View.VISIBLE);
    }
    if (mTelemetryTertiaryLabel != null)
    {
      mTelemetryTertiaryLabel.setText("ETA");
      mTelemetryTertiaryLabel.setVisibility(View.VISIBLE);
    }
    if (mTopStopButton != null)
      mTopStopButton.setVisibility(mInlineSearchActive ? View.GONE : View.VISIBLE);
    updateAltitudeAndFuelTelemetry();
    applyPortraitTelemetryVisibility();
  }

  /**
   * Updates the altitude cells and the remaining fuel range cells.
   */
  private void updateAltitudeAndFuelTelemetry()
  {
    Context ctx = mFrame.getContext();

    Location loc = sLastTripLocation;
    if (loc == null)
      loc = MwmApplication.from(ctx).getLocationHelper().getSavedLocation();

    // Altitude is rounded to whole metres with Locale.US; no fix, no altitude or a non-finite
    // value shows "--".
    String alt = "--";
    if (loc != null && loc.hasAltitude())
    {
      double altM = loc.getAltitude();
      if (Double.isFinite(altM))
        alt = String.format(Locale.US, "%dm", Math.round(altM));
    }

    TextView altShownView = getPortraitAltValueView();
    if (altShownView != null)
      altShownView.setText(alt);
    if (mNavTopAltValue != null)
      mNavTopAltValue.setText(alt);

    // Fuel colour steps: 20 km or less uses the first colour, 21 to 40 km the second, more the
    // third; for example 35 km takes the second.
    int km = FuelRangeController.getRemainingFuelKm(ctx);
    String fuelShown = String.valueOf(km);
    int fuelColor = km <= 20 ? 0xFFFF5252 : (km <= 40 ? 0xFFFF6D00 : Color.WHITE);
    if (mNavTelemetryFuelValue != null)
    {
      mNavTelemetryFuelValue.setText(fuelShown);
      mNavTelemetryFuelValue.setTextColor(fuelColor);
    }
    if (mNavTopFuelValue != null)
    {
      mNavTopFuelValue.setText(fuelShown);
      mNavTopFuelValue.setTextColor(fuelColor);
    }
  }

  @Nullable
  private TextView getPortraitAltValueView()
  {
    // Looked up again when missing or detached, so it follows a portrait cell that was inflated
    // anew after the constructor ran.
    if (mNavTelemetryAltValue == null || !mNavTelemetryAltValue.isAttachedToWindow())
      mNavTelemetryAltValue = mActivity.findViewById(R.id.nav_telemetry_alt_value);
    return mNavTelemetryAltValue;
  }

  @NonNull
  private static String formatRoutingDistance(@NonNull Context context, @Nullable Distance distance, boolean compact)
  {
    // Null or invalid distances show "--". Compact examples: kilometres or miles give "12.3" with
    // no unit, metres give "450m", anything else is treated as feet, "800ft".
    if (distance == null || !distance.isValid())
      return "--";
    if (!compact)
      return distance.toString(context);
    // Compact tiles drop the unit for km/mi and append a short unit otherwise.
    if (distance.mUnits == Distance.Units.Kilometers || distance.mUnits == Distance.Units.Miles)
      return distance.mDistanceStr;
    if (distance.mUnits == Distance.Units.Meters)
      return distance.mDistanceStr + "m";
    return distance.mDistanceStr + "ft";
  }

  @NonNull
  private static String formatTripDistance(double distanceMeters)
  {
    // Units value 1 selects miles at 1609.344 m each, anything else kilometres. Example: 12 345 m
    // gives "12.3" km; from 1000 units upward the decimal is dropped, so 1 500 000 m gives "1500".
    double value = UnitLocale.getUnits() == UnitLocale.IMPERIAL
        ? distanceMeters / 1609.344
        : distanceMeters / 1000.0;
    if (value >= 1000.0)
      return String.format(Locale.getDefault(), "%.0f", value);
    return String.format(Locale.getDefault(), "%.1f", value);
  }

  @NonNull
  private static String formatTripDuration(long totalSeconds)
  {
    // Examples: 3725 s gives "1h 02m" and seconds are dropped; 125 s gives "02:05".
    long hours = totalSeconds / 3600;
    long minutes = (totalSeconds % 3600) / 60;
    long seconds = totalSeconds % 60;
    if (hours > 0)
      return String.format(Locale.getDefault(), "%dh %02dm", hours, minutes);
    return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
  }

  @NonNull
  private static String formatRemainingTime(@NonNull Context context, int totalSeconds, boolean compact)
  {
    // Negative times are clamped to 0 first. Compact examples: 5 minutes "5m", 60 "1h", 65 "1h
    // 05m"; the long form uses the string resources, with no space before the hour word.
    long minutes = Utils.getRoutingMinutes(Math.max(0, totalSeconds));
    long hours = minutes / 60;
    minutes = minutes % 60;
    if (compact)
    {
      if (hours == 0)
        return minutes + "m";
      if (minutes == 0)
        return hours + "h";
      return String.format(Locale.getDefault(), "%dh %02dm", hours, minutes);
    }
    String minuteString = context.getString(R.string.minute);
    if (hours == 0)
      return minutes + " " + minuteString;

    String hourString = context.getString(R.string.hour);
    if (minutes == 0)
      return hours + hourString;

    return hours + hourString + " " + minutes + minuteString;
  }

  public void update(@Nullable RoutingInfo info)
  {
    hideBottomNavBar();
    // Pedestrian render hides the speed view in both modes and selects pedestrian turn icons when
    // guidance is shown.
    boolean pedRender = Router.getRender() == Router.Pedestrian;
    UiUtils.showIf(!pedRender, mSpeedView);

    // Guidance needs both info and active navigation; null info while navigating falls back to the
    // free-ride bar.
    if (info != null && RoutingController.get().isNavigating())
    {
      stopFreeRideTicker();

      if (pedRender)
        updatePedestrian(info);
      else
        updateVehicle(info);

      applyHazardUi();
      updateStreetView(info);
      updateRoutingTelemetry(info);
    }
    else
    {
      updateFreeRide();
    }
  }

  private void updateStreetView(@NonNull RoutingInfo info)
  {
    // The route version of the street bar uses the NEXT label and the same fixed weights as
    // free-ride mode.
    UiUtils.visibleIf(true, mStreetFrame);
    if (mNextStreetContainer != null)
      mNextStreetContainer.setVisibility(mInlineSearchActive ? View.GONE : View.VISIBLE);
    if (mNextStreetLabel != null)
      mNextStreetLabel.setText("NEXT");
    if (mNextStreetDivider != null)
      mNextStreetDivider.setVisibility(View.GONE);
    if (mCurrentStreetContainer != null)
      mCurrentStreetContainer.setVisibility(View.GONE);
    updateLandscapeTopBarWeights(false);

    boolean temporaryActive = hasActiveTempNowMessage();
    TextView streetTarget = mCurrentStreet != null ? mCurrentStreet : mPortraitCurrentStreet;
    // While a temporary message is active and there is no separate current-street view, the
    // message occupies mNextStreet, so the next-street text is not written over it.
    boolean allowFallbackUpdate = !temporaryActive || streetTarget != null;

    mNextStreet.setVisibility(mInlineSearchActive ? View.GONE : View.VISIBLE);

    String nextStreet = transliterateIfNeeded(info.nextStreet);
    String currentStreet = transliterateIfNeeded(info.currentStreet);
    // Next street with road shields first, sized to the view's text size; otherwise the route's
    // current street; otherwise "--".
    if (allowFallbackUpdate)
    {
      if (!TextUtils.isEmpty(nextStreet))
      {
        CharSequence shieldText =
            RoadShieldUtils.createStreetTextWithShields(nextStreet, info.nextStreetRoadShields, mNextStreet.getTextSize());
        setStreetTextIfChanged(mNextStreet, shieldText);
      }
      else if (!TextUtils.isEmpty(currentStreet))
        setStreetTextIfChanged(mNextStreet, currentStreet);
      else
        setStreetTextIfChanged(mNextStreet, "--");
    }
    // The portrait current-street line shows the cached free-ride street, then the route's current
    // street, then coordinates, then "--", and still requests a fresh lookup while a message is
    // showing.
    if (streetTarget != null)
    {
      streetTarget.setVisibility(View.VISIBLE);
      Location loc = sLastTripLocation;
      if (loc == null)
        loc = MwmApplication.from(mFrame.getContext()).getLocationHelper().getSavedLocation();
      if (!temporaryActive)
      {
        if (!TextUtils.isEmpty(sLastFreeRideStreetText))
          setStreetTextIfChanged(streetTarget, sLastFreeRideStreetText);
        else if (!TextUtils.isEmpty(currentStreet))
          setStreetTextIfChanged(streetTarget, currentStreet);
        else if (loc != null)
          setStreetTextIfChanged(streetTarget, formatCoordinates(loc.getLatitude(), loc.getLongitude()));
        else
          setStreetTextIfChanged(streetTarget, "--");
      }
      if (loc != null)
        requestFreeRideStreetUpdate(loc);
    }
    if (temporaryActive)
      applyTempNowMessageToViews();

    int routedTopMargin = app.quadetix.sdk.util.Utils.dimen(mFrame.getContext(), R.dimen.nav_frame_padding) + mStreetFrame.getHeight();
    mMapButtonsViewModel.setTopButtonsMarginTop(routedTopMargin);
  }

  private boolean shouldTransliterateToLatin()
  {
    // Missing locale means transliterate. A Cyrillic script tag keeps Cyrillic and a Latin tag
    // transliterates; without a tag the languages ru, uk, be, bg and mk keep Cyrillic and all
    // others transliterate.
    Locale locale = ConfigurationCompat.getLocales(mFrame.getContext().getResources().getConfiguration()).get(0);
    if (locale == null)
      return true;
    String script = locale.getScript();
    if ("Cyrl".equalsIgnoreCase(script))
      return false;
    if ("Latn".equalsIgnoreCase(script))
      return true;
    String lang = locale.getLanguage();
    return !("ru".equals(lang) || "uk".equals(lang) || "be".equals(lang)
        || "bg".equals(lang) || "mk".equals(lang));
  }

  private String transliterateIfNeeded(String streetName)
  {
    if (TextUtils.isEmpty(streetName) || !shouldTransliterateToLatin())
      return streetName;
    // Names with no character in U+0400 to U+04FF are returned unchanged, skipping the table.
    boolean hasCyrillic = false;
    for (int i = 0; i < streetName.length(); i++)
    {
      char c = streetName.charAt(i);
      if (c >= '\u0400' && c <= '\u04FF')
      {
        hasCyrillic = true;
        break;
      }
    }
    if (!hasCyrillic)
      return streetName;

    // Maps each letter through a fixed table; hard and soft signs are dropped and characters
    // missing from the table are copied. An uppercase letter written as two Latin letters is fully
    // uppercase only if the next character is uppercase too: "Южна" gives "Yužna", while "ЮГ"
    // gives "YUG".
    StringBuilder out = new StringBuilder(streetName.length() + 4);
    for (int i = 0; i < streetName.length(); i++)
    {
      char c = streetName.charAt(i);
      boolean nextUpper = i + 1 < streetName.length() && Character.isUpperCase(streetName.charAt(i + 1));
      switch (c)
      {
        case 'А': out.append('A'); break;
        case 'Б': out.append('B'); break;
        case 'В': out.append('V'); break;
        case 'Г': out.append('G'); break;
        case 'Д': out.append('D'); break;
        case 'Е': out.append('E'); break;
        case 'Ё': out.append(nextUpper ? "YO" : "Yo"); break;
        case 'Ж': out.append('\u017D'); break;
        case 'З': out.append('Z'); break;
        case 'И': out.append('I'); break;
        case 'Й': out.append('Y'); break;
        case 'К': out.append('K'); break;
        case 'Л': out.append('L'); break;
        case 'М': out.append('M'); break;
        case 'Н': out.append('N'); break;
        case 'О': out.append('O'); break;
        case 'П': out.append('P'); break;
        case 'Р': out.append('R'); break;
        case 'С': out.append('S'); break;
        case 'Т': out.append('T'); break;
        case 'У': out.append('U'); break;
        case 'Ф': out.append('F'); break;
        case 'Х': out.append('H'); break;
        case 'Ц': out.append('C'); break;
        case 'Ч': out.append('\u010C'); break;
        case 'Ш': out.append('\u0160'); break;
        case 'Щ': out.append(nextUpper ? "SHCH" : "Shch"); break;
        case 'Ъ':
        case 'Ь':
          break;
        case 'Ы': out.append('Y'); break;
        case 'Э': out.append('E'); break;
        case 'Ю': out.append(nextUpper ? "YU" : "Yu"); break;
        case 'Я': out.append(nextUpper ? "YA" : "Ya"); break;
        case 'Ђ': out.append('\u0110'); break;
        case 'Ј': out.append('J'); break;
        case 'Љ': out.append(nextUpper ? "LJ" : "Lj"); break;
        case 'Њ': out.append(nextUpper ? "NJ" : "Nj"); break;
        case 'Ћ': out.append('\u0106'); break;
        case 'Џ': out.append(nextUpper ? "D\u017D" : "D\u017E"); break;
        case 'а': out.append('a'); break;
        case 'б': out.append('b'); break;
        case 'в': out.append('v'); break;
        case 'г': out.append('g'); break;
        case 'д': out.append('d'); break;
        case 'е': out.append('e'); break;
        case 'ё': out.append("yo"); break;
        case 'ж': out.append('\u017E'); break;
        case 'з': out.append('z'); break;
        case 'и': out.append('i'); break;
        case 'й': out.append('y'); break;
        case 'к': out.append('k'); break;
        case 'л': out.append('l'); break;
        case 'м': out.append('m'); break;
        case 'н': out.append('n'); break;
        case 'о': out.append('o'); break;
        case 'п': out.append('p'); break;
        case 'р': out.append('r'); break;
        case 'с': out.append('s'); break;
        case 'т': out.append('t'); break;
        case 'у': out.append('u'); break;
        case 'ф': out.append('f'); break;
        case 'х': out.append('h'); break;
        case 'ц': out.append('c'); break;
        case 'ч': out.append('\u010D'); break;
        case 'ш': out.append('\u0161'); break;
        case 'щ': out.append("shch"); break;
        case 'ъ':
        case 'ь':
          break;
        case 'ы': out.append('y'); break;
        case 'э': out.append('e'); break;
        case 'ю': out.append("yu"); break;
        case 'я': out.append("ya"); break;
        case 'ђ': out.append('\u0111'); break;
        case 'ј': out.append('j'); break;
        case 'љ': out.append("lj"); break;
        case 'њ': out.append("nj"); break;
        case 'ћ': out.append('\u0107'); break;
        case 'џ': out.append("d\u017e"); break;
        default: out.append(c); break;
      }
    }
    return out.toString();
  }

  public void show(boolean show)
  {
    hideBottomNavBar();
    if (show)
    {
      // The speed-limit sign shape is queried only when the frame was hidden before, so it is set
      // once per showing, not on every call.
      if (!UiUtils.isVisible(mFrame))
        updateSpeedLimitSignType();

      RoutingController rc = RoutingController.get();
      // The cached routing info is preferred; null is passed to update outside navigation, which
      // selects the free-ride bar.
      RoutingInfo info = rc.isNavigating() ? rc.getCachedRoutingInfo() : null;
      if (info == null && rc.isNavigating())
        info = Framework.nativeGetRouteFollowingInfo();

      UiUtils.showIf(true, mFrame);
      update(info);
    }
    else
    {
      // Hiding closes inline search without cancelling the engine's search; the ticker and blink
      // are stopped because nothing is visible to update.
      if (mInlineSearchActive)
        closeInlineSearch(false);
      stopFreeRideTicker();
      stopHazardBlink();
      UiUtils.showIf(false, mFrame);
    }

    // The header height is published after the frame's visibility changed, so hiding always
    // publishes 0.
    mMapButtonsViewModel.setTopHeaderHeight(computeNavContentHeight());
  }

  public void collapseNavMenu()
  {
    hideBottomNavBar();
  }

  public boolean isNavMenuCollapsed()
  {
    return true;
  }

  public boolean isNavMenuHidden()
  {
    return true;
  }

  public void refresh()
  {
    hideBottomNavBar();
    // Voice settings are refreshed first; a hidden frame outside navigation is left alone.
    mNavMenu.refreshTts();
    if (RoutingController.get().isNavigating())
    {
      RoutingInfo info = Framework.nativeGetRouteFollowingInfo();
      update(info);
    }
    else if (UiUtils.isVisible(mFrame))
      update(null);
  }

  // TrafficCallback
  @Override
  public void onEnabled()
  {
    // do nothing
  }

  @Override
  public void onDisabled()
  {
    // do nothing
  }

  @Override
  public void onOutdated()
  {
    // do nothing
  }

  @Override
  public void onExpiredApp()
  {
    // do nothing
  }

  @Override
  public void onExpiredData()
  {
    // do nothing
  }

  @Override
  public void onNoData()
  {
    // do nothing
  }

  @Override
  public void onWaitingData()
  {
    // do nothing
  }

  @Override
  public void onNetworkError()
  {
    // do nothing
  }

  @Override
  public void onSettingsClicked()
  {
    mOnSettingsClickListener.onClick(null);
  }

  @Override
  public void onTtsVoiceSettingsClicked()
  {
    mOnVoiceSettingsClickListener.onClick(null);
  }

  @Override
  public void onStopClicked()
  {
    // Cancels both active guidance and route planning; otherwise the click does nothing.
    if (RoutingController.get().isNavigating() || RoutingController.get().isPlanning())
      RoutingController.get().cancel();
  }

  private void updateSpeedLimit(@NonNull RoutingInfo info)
  {
    updateCurrentSpeed();
    // A limit of 0 or below is passed as null; a positive one is formatted in the user's speed
    // units and parsed to an Integer. The alert is forced while the speed-camera limit is
    // exceeded.
    mSpeedController.setSpeedLimit(info.speedLimitMps > 0 ? Integer.valueOf(StringUtils.nativeFormatSpeed(info.speedLimitMps)) : null);
    mSpeedController.setAlertForced(info.isSpeedCamLimitExceeded());
  }

  private void updateSpeedLimitSignType()
  {
    // Query the sign type at the user's current position
    Location userLocation = MwmApplication.from(mFrame.getContext()).getLocationHelper().getSavedLocation();
    int signType;
    if (userLocation != null)
    {
      signType = Framework.nativeGetSpeedLimitSignType(userLocation.getLatitude(), userLocation.getLongitude());
    }
    else
    {
      // Fallback: if no GPS fix, use route start point
      MapObject start = RoutingController.get().getStartPoint();
      signType = start != null ? Framework.nativeGetSpeedLimitSignType(start.getLat(), start.getLon()) : 0;
    }
    if (signType == 1)
      mSpeedController.setShape(Shape.Square);
    else
      mSpeedController.setShape(Shape.Circle);
  }

  private void updateCurrentSpeed()
  {
    // No saved fix or no speed counts as 0 m/s, which also unlocks the buttons.
    Location location = MwmApplication.from(mFrame.getContext()).getLocationHelper().getSavedLocation();
    float speedMps = location != null && location.hasSpeed() ? location.getSpeed() : 0f;
    updateMotionLockForSpeedMps(speedMps);
    mSpeedController.setUnits(StringUtils.nativeGetLocalizedSpeedUnits());
    mSpeedController.setSpeed(StringUtils.nativeFormatSpeed(speedMps));
  }

  private void updateMotionLockForSpeedMps(float speedMps)
  {
    // Hysteresis: 5 km/h or more locks, below 3 km/h unlocks, in between the previous state stays.
    // Example: dropping from 6 to 4 km/h stays locked; 2.5 km/h unlocks.
    float speedKmh = Math.max(0f, speedMps) * 3.6f;
    boolean nextLocked;
    if (speedKmh >= 5.0f)
      nextLocked = true;
    else if (speedKmh < 3.0f)
      nextLocked = false;
    else
      nextLocked = mMotionLockedButtons;

    // Visibility is reapplied even without a change, so the buttons follow the current
    // inline-search state.
    if (nextLocked == mMotionLockedButtons)
    {
      applyMotionButtonVisibility();
      return;
    }

    mMotionLockedButtons = nextLocked;
    // Locking closes an open search without cancelling the engine's search.
    if (mMotionLockedButtons && mInlineSearchActive)
      closeInlineSearch(false);
    applyMotionButtonVisibility();
  }

  private void applyMotionButtonVisibility()
  {
    if (mTopSettingsButton != null)
      mTopSettingsButton.setVisibility(mMotionLockedButtons ? View.GONE : View.VISIBLE);
    if (mTopSearchButton != null)
      mTopSearchButton.setVisibility(mMotionLockedButtons || mInlineSearchActive ? View.GONE : View.VISIBLE);
  }

  private void initInlineSearch()
  {
    if (mInlineSearchInput == null)
      return;
    Context ctx = mFrame.getContext();
    // Rows are styled for the dark bar: white 14sp text, up to two lines ending in an ellipsis,
    // padding 12 dp by 10 dp converted with the display density.
    mInlineSearchAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>())
    {
      @NonNull
      @Override
      public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
      {
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tv.setSingleLine(false);
        tv.setMaxLines(2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        int ph = Math.round(12f * ctx.getResources().getDisplayMetrics().density);
        int pv = Math.round(10f * ctx.getResources().getDisplayMetrics().density);
        tv.setPadding(ph, pv, ph, pv);
        return tv;
      }

      @NonNull
      @Override
      public Filter getFilter()
      {
        // Pass-through filter: the list already holds the engine's results.
        return new Filter()
        {
          @Override
          protected FilterResults performFiltering(CharSequence constraint)
          {
            FilterResults out = new FilterResults();
            List<String> values = new ArrayList<>();
            for (int i = 0; i < getCount(); i++)
              values.add(getItem(i));
            out.values = values;
            out.count = values.size();
            return out;
          }

          @Override
          protected void publishResults(CharSequence constraint, FilterResults results)
          {
            notifyDataSetChanged();
          }
        };
      }
    };
    mInlineSearchInput.setAdapter(mInlineSearchAdapter);
    mInlineSearchInput.setDropDownAnchor(R.id.street_frame);
    mInlineSearchInput.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // Each real edit drops a pending commit and restarts a 220 ms debounce, so a search runs
        // only after typing pauses.
        if (mSuppressInlineSearchTextWatcher || !mInlineSearchActive)
          return;
        mInlineSearchPendingCommit = false;
        mMainHandler.removeCallbacks(mInlineSearchDebounceRunnable);
        mMainHandler.postDelayed(mInlineSearchDebounceRunnable, 220L);
      }
    });
    mInlineSearchInput.setOnItemClickListener((parent, view, position, id) -> {
      if (position < 0 || position >= mInlineSearchResults.size())
        return;
      SearchResult result = mInlineSearchResults.get(position);
      // Suggestions refine the query instead of pinning.
      if (result.type == 1 || result.type == 0)
      {
        String query = !TextUtils.isEmpty(result.suggestion) ? result.suggestion : result.name;
        mSuppressInlineSearchTextWatcher = true;
        mInlineSearchInput.setText(query);
        mInlineSearchInput.setSelection(query.length());
        mSuppressInlineSearchTextWatcher = false;
        mInlineSearchPendingCommit = false;
        executeInlineSearchFromInput();
        return;
      }
      pinInlineSearchResultOnMap(result);
    });
    mInlineSearchInput.setOnEditorActionListener((v, actionId, event) -> {
      // Search and Done actions and a pressed Enter key all commit; any other action is left to
      // the system.
      if (actionId != EditorInfo.IME_ACTION_SEARCH
          && actionId != EditorInfo.IME_ACTION_DONE
          && !(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
        return false;
      SearchResult pinTarget = findFirstPinableResult();
      if (pinTarget != null)
        pinInlineSearchResultOnMap(pinTarget);
      else
      {
        // Wait for next onResultsUpdate instead of immediate status.
        mInlineSearchPendingCommit = true;
        // The debounce is cancelled so the search runs once, immediately, with the pending flag
        // already set for its results.
        mMainHandler.removeCallbacks(mInlineSearchDebounceRunnable);
        executeInlineSearchFromInput();
      }
      return true;
    });
    mInlineSearchInput.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
    {
      @Override
      public void onViewAttachedToWindow(@NonNull View v)
      {
      }

      @Override
      public void onViewDetachedFromWindow(@NonNull View v)
      {
        // Detaching the input drops the engine listener, so callbacks never reach a detached
        // search box.
        unregisterInlineSearchListener();
      }
    });
    if (mInlineSearchCloseButton != null)
      mInlineSearchCloseButton.setOnClickListener(v -> closeInlineSearch(true));
  }

  private void applyInlineSearchBarState()
  {
    if (mInlineSearchContainer != null)
      mInlineSearchContainer.setVisibility(mInlineSearchActive ? View.VISIBLE : View.GONE);
    if (mNextStreetContainer != null)
      mNextStreetContainer.setVisibility(mInlineSearchActive ? View.GONE : View.VISIBLE);
    mNextStreet.setVisibility(mInlineSearchActive ? View.GONE : View.VISIBLE);
    if (!mInlineSearchActive)
      mNextStreet.setSelected(true);
    if (mTelemetryWidget != null && mTelemetryWidget.getParent() == mStreetFrame)
    {
      mTelemetryWidget.setVisibility(mInlineSearchActive ? View.GONE : View.VISIBLE);
      if (!mInlineSearchActive)
        applyCockpitTelemetryCustomization();
    }
    if (mTopDividerStreetTelemetry != null)
      mTopDividerStreetTelemetry.setVisibility(mInlineSearchActive ? View.GONE : View.VISIBLE);
    if (mTopDividerTelemetryActions != null)
      mTopDividerTelemetryActions.setVisibility(mInlineSearchActive ? View.GONE : View.VISIBLE);
    if (mTopStopButton != null)
    {
      boolean navigating = RoutingController.get().isNavigating();
      boolean hideForMenu = mTopStopButton.getParent() == mTopFrame && mTelemetryHiddenForMenu;
      boolean show = navigating && !mInlineSearchActive && !hideForMenu;
      mTopStopButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    applyMotionButtonVisibility();
  }

  private void openInlineSearch()
  {
    // Opening is blocked while the buttons are motion locked or when the layout has no search box.
    if (mMotionLockedButtons || mInlineSearchContainer == null || mInlineSearchInput == null)
      return;
    mInlineSearchActive = true;
    mInlineSearchPendingCommit = false;
    applyInlineSearchBarState();
    // The box is emptied with the watcher suppressed, so opening does not start a search for an
    // empty query.
    mSuppressInlineSearchTextWatcher = true;
    mInlineSearchInput.setText("");
    mSuppressInlineSearchTextWatcher = false;
    mInlineSearchResults.clear();
    if (mInlineSearchAdapter != null)
    {
      mInlineSearchAdapter.clear();
      mInlineSearchAdapter.notifyDataSetChanged();
    }
    registerInlineSearchListener();
    // Focus and keyboard are posted to run after the container turned visible, so the input can
    // take focus.
    mInlineSearchInput.post(() -> {
      if (!mInlineSearchActive || mInlineSearchInput == null)
        return;
      mInlineSearchInput.requestFocus();
      InputMethodManager imm = (InputMethodManager) mFrame.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
        imm.showSoftInput(mInlineSearchInput, InputMethodManager.SHOW_IMPLICIT);
    });
  }

  private void closeInlineSearch(boolean cancelSearch)
  {
    // The debounce and pending commit are cleared first, so no delayed search or pin runs after
    // the box is closed.
    mMainHandler.removeCallbacks(mInlineSearchDebounceRunnable);
    mInlineSearchPendingCommit = false;
    unregisterInlineSearchListener();
    if (cancelSearch)
      SearchEngine.INSTANCE.cancelInteractiveSearch();
    if (mInlineSearchInput != null)
    {
      mInlineSearchInput.dismissDropDown();
      mSuppressInlineSearchTextWatcher = true;
      mInlineSearchInput.setText("");
      mSuppressInlineSearchTextWatcher = false;
      mInlineSearchInput.clearFocus();
      InputMethodManager imm = (InputMethodManager) mFrame.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
        imm.hideSoftInputFromWindow(mInlineSearchInput.getWindowToken(), 0);
    }
    mInlineSearchActive = false;
    applyInlineSearchBarState();
  }

  private void registerInlineSearchListener()
  {
    // The flag keeps the listener from being added twice to SearchEngine.
    if (mInlineSearchListenerRegistered)
      return;
    SearchEngine.INSTANCE.addListener(mInlineSearchListener);
    mInlineSearchListenerRegistered = true;
  }

  private void unregisterInlineSearchListener()
  {
    if (!mInlineSearchListenerRegistered)
      return;
    SearchEngine.INSTANCE.removeListener(mInlineSearchListener);
    mInlineSearchListenerRegistered = false;
  }

  private void executeInlineSearchFromInput()
  {
    if (!mInlineSearchActive || mInlineSearchInput == null)
      return;
    // Queries under two characters after trimming clear the results and hide the drop-down without
    // searching.
    String query = mInlineSearchInput.getText() != null ? mInlineSearchInput.getText().toString().trim() : "";
    // Ignore queries shorter than two characters.
    if (query.length() < 2)
    {
      mInlineSearchResults.clear();
      if (mInlineSearchAdapter != null)
      {
        mInlineSearchAdapter.clear();
        mInlineSearchAdapter.notifyDataSetChanged();
      }
      mInlineSearchInput.dismissDropDown();
      return;
    }
    // A new timestamp marks this search as current, so callbacks from earlier searches are
    // ignored.
    mInlineSearchTimestamp = System.nanoTime();
    Location loc = MwmApplication.from(mFrame.getContext()).getLocationHelper().getSavedLocation();
    boolean hasPoint = loc != null;
    // Without a saved fix the search runs with no location: hasPoint is false and 0.0 is passed
    // for both coordinates.
    double lat = hasPoint ? loc.getLatitude() : 0.0;
    double lon = hasPoint ? loc.getLongitude() : 0.0;
    String locale = Locale.getDefault().getLanguage();
    SearchEngine.INSTANCE.setQuery(query);
    final boolean inViewport = false;
    SearchEngine.INSTANCE.searchInteractive(
        query,
        /* isMapAndTable */ false,
        locale,
        mInlineSearchTimestamp,
        inViewport,
        hasPoint,
        lat,
        lon);
  }

  private void onInlineSearchResultsUpdate(@NonNull SearchResult[] results, long timestamp)
  {
    if (!mInlineSearchActive || timestamp != mInlineSearchTimestamp || mInlineSearchInput == null)
      return;
    // Keeps at most 8 results that have a name or suggestion; each label appends the region, or
    // the feature type if there is no region, after a dash.
    mInlineSearchResults.clear();
    List<String> labels = new ArrayList<>();
    for (SearchResult result : results)
    {
      if (result == null)
        continue;
      if (mInlineSearchResults.size() >= 8)
        break;
      String name = !TextUtils.isEmpty(result.name) ? result.name : result.suggestion;
      if (TextUtils.isEmpty(name))
        continue;
      mInlineSearchResults.add(result);
      String region = result.description != null && !TextUtils.isEmpty(result.description.region)
          ? result.description.region
          : (result.description != null ? result.description.localizedFeatureType : "");
      if (!TextUtils.isEmpty(region))
        name = name + " — " + region;
      labels.add(name);
    }
    // Auto-pin only current iteration results instead of reusing stale list.
    if (mInlineSearchPendingCommit)
    {
      SearchResult pinTarget = findFirstPinableResult();
      if (pinTarget != null)
      {
        mInlineSearchPendingCommit = false;
        pinInlineSearchResultOnMap(pinTarget);
        return;
      }
    }
    if (mInlineSearchAdapter != null)
    {
      mInlineSearchAdapter.clear();
      mInlineSearchAdapter.addAll(labels);
      mInlineSearchAdapter.notifyDataSetChanged();
    }
    // Never keep the drop-down visible without results or while the input is not focused.
    if (!labels.isEmpty() && mInlineSearchInput.isAttachedToWindow() && mInlineSearchInput.hasFocus())
      mInlineSearchInput.showDropDown();
    else
      mInlineSearchInput.dismissDropDown();
  }

  @Nullable
  private SearchResult findFirstPinableResult()
  {
    // Only type 2 results can be pinned; with none the commit stays pending until the search ends.
    for (SearchResult result : mInlineSearchResults)
      if (result.type == 2)
        return result;
    return null;
  }

  private void pinInlineSearchResultOnMap(@NonNull SearchResult result)
  {
    // The query is read before closing, because closeInlineSearch empties the box.
    final String queryForPinning = mInlineSearchInput != null && mInlineSearchInput.getText() != null
        ? mInlineSearchInput.getText().toString().trim()
        : "";
    closeInlineSearch(false);
    // Close old selection markers before moving map to the new target.
    Framework.nativeDeactivatePopup();
    // Centres the map on the result at zoom 16, then searches again by the result's name, or the
    // typed query if the name is empty, around that point so the map gets markers.
    Framework.nativeSetViewportCenter(result.lat, result.lon, 16);
    // Re-run the same query around the chosen point so that its markers get populated.
    final String queryForRehydrate = !TextUtils.isEmpty(result.name)
        ? result.name
        : queryForPinning;
    if (!TextUtils.isEmpty(queryForRehydrate))
    {
      SearchEngine.INSTANCE.setQuery(queryForRehydrate);
      SearchEngine.INSTANCE.searchInteractive(
          queryForRehydrate,
          /* isMapAndTable */ false,
          Locale.getDefault().getLanguage(),
          System.nanoTime(),
          /* inViewport */ false,
          /* isLocationAvailable */ true,
          result.lat,
          result.lon);
    }
    Framework.nativeDeactivatePopup();
  }

  /**
   * Alert kinds for the primary and secondary hazard slots; NONE means the slot is empty, and
   * getHazardIconRes maps every constant to an icon.
   */
  public enum HazardType
  {
    NONE,
    CURVE_LEFT,
    CURVE_RIGHT,
    HAIRPIN_LEFT,
    HAIRPIN_RIGHT,
    SCURVE_LR,
    SCURVE_RL,
    ROUNDABOUT,
    TRAFFIC_LIGHT,
    BAD_ROAD,
    UNPAVED,
    RAILWAY,
    ROAD_HAZARD,
    SPEED_CAMERA,
    POLICE_RADAR,
    ACCIDENT,
    ROAD_OBSTACLE,
    ROADWORKS,
    TRAFFIC_JAM,
    ROAD_CLOSED,
    WILDFIRE_SMOKE,
    SEVERE_WIND_MOTO_BAN,
    TOLL_BOOTH,
    TOLL_BOOTH_ENP
  }
}
