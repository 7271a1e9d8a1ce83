/*
 * Builds and runs the floating button overlay on top of the map. It inflates a regular or
 * navigation layout, sends button clicks to the host activity and observes shared view models so
 * that the button columns can be lifted, hidden or restyled as the place page, routing panel and
 * search sheet move. When the layout has a cockpit dock, the fragment also runs a vertical column
 * of category buttons. Each category opens a horizontal bar of items that is built on demand, can
 * be driven by D-pad keys and is blocked by the motion lock. Several helper controllers (free ride
 * speed, sharp curve warning, motion lock, speed-based volume) are created with the view, attached
 * to the location helper in onStart, detached in onStop and destroyed in onDestroyView. The static
 * notify methods reach the instance that is currently started through a weak reference.
 */
package app.quadetix.maplayer;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.routing.NavigationController;
import app.quadetix.routing.RouteWeatherController;
import app.quadetix.routing.RoutingPlanViewModel;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.sdk.downloader.MapManager;
import app.quadetix.sdk.downloader.UpdateInfo;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.location.TrackRecorder;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.sdk.maplayer.isolines.IsolinesManager;
import app.quadetix.sdk.maplayer.subway.SubwayManager;
import app.quadetix.sdk.maplayer.traffic.TrafficManager;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.util.Config;
import app.quadetix.sdk.util.SharedPropertiesUtils;
import app.quadetix.sdk.widgets.speedlimit.CombinedSpeedView;
import app.quadetix.search.SearchPageViewModel;
import app.quadetix.util.ThemeSwitcher;
import app.quadetix.util.ThemeUtils;
import app.quadetix.util.UiUtils;
import app.quadetix.util.Utils;
import app.quadetix.util.WindowInsetUtils;
import app.quadetix.widget.menu.MyPositionButton;
import app.quadetix.widget.placepage.PlacePageViewModel;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The host activity must be an MwmActivity. onCreateView casts requireActivity() to it, uses it as
 * the click listener, and takes the rain lock and fuel range controllers from it.
 */
public class MapButtonsController extends Fragment
{
  /**
   * This class only ever compares against navigation. That value picks the navigation layout,
   * enables the search wheel's onResume, and keeps the cockpit visible when bottom buttons are
   * hidden.
   */
  public enum LayoutMode
  {
    regular,
    planning,
    navigation
  }

  /**
   * These constants are the keys of mButtonsMap and the arguments of onMapButtonClick. zoomIn and
   * zoomOut are only sent as clicks and never stored in the map, while the zoom key holds the
   * container of both zoom buttons.
   */
  public enum MapButtons
  {
    myPosition,
    toggleMapLayer,
    toggle3d,
    compass,
    rainLock,
    quickPoi,
    zoomIn,
    zoomOut,
    zoom,
    search,
    bookmarks,
    menu,
    help,
    trackRecordingStatus
  }

  /**
   * The host activity implements this interface. onLockedWhileMoving is forwarded from the motion
   * safety lock listener when an action is refused while moving.
   */
  public interface MapButtonClickListener
  {
    void onMapButtonClick(@NonNull MapButtons button);

    void onLockedWhileMoving();
  }

  /**
   * Items built by createCockpitLabeledItem are tagged with the icon and label tags so that
   * callers can find their parts with findViewWithTag. The three layer tags mark the non-Mode
   * items of the layers bar so that refreshLayersHorizontalItems can tell them apart.
   */
  private static final String COCKPIT_ITEM_ICON_TAG = "cockpit_item_icon";
  private static final String COCKPIT_ITEM_LABEL_TAG = "cockpit_item_label";
  private static final String COCKPIT_LAYER_ONLINE_TAG = "cockpit_layer_online";
  private static final String COCKPIT_LAYER_SHOW_POIS_TAG = "cockpit_layer_show_pois";
  private static final String COCKPIT_LAYER_3D_VIEW_TAG = "cockpit_layer_3d_view";
  /**
   * The same color is used both for the label text and for the icon tint of an active cockpit
   * item. Inactive items use white.
   */
  private static final int COCKPIT_TEXT_COLOR_SELECTED = 0xFFFF6D00; // #FF6D00
  /**
   * Weak reference to the active instance of MapButtonsController.
   * Used by the static notify methods to refresh the active instance.
   */
  @Nullable
  private static WeakReference<MapButtonsController> sActiveInstance;
  /**
   * These observers are kept in fields and registered in onStart against the view lifecycle owner.
   * The place page and the routing panel both feed move(), and the boolean argument tells move()
   * which of the two sent the value.
   */
  private final Observer<Integer> mPlacePageDistanceToTopObserver = (distanseToTop) -> move(distanseToTop, true);
  private final Observer<Integer>
      mRoutingBottomDistanceToTopObserver = (distanseToTop) -> move(distanseToTop, false);
  private final Observer<Boolean>
      mBottomButtonHiddenObserver = (hidden) -> setBottomButtonsHidden(hidden);
  private final Observer<Float> mSearchPageDistanceToTopObserver = (dist) -> moveForSearch(dist);
  private final Observer<Boolean> mButtonHiddenObserver = (hidden) -> setButtonsHidden(hidden);
  private final Observer<Integer>
      mMyPositionModeObserver = (mode) -> updateNavMyPositionButton(mode);
  private final Observer<SearchWheel.SearchOption>
      mSearchOptionObserver = (option) -> onSearchOptionChange(option);
  /**
   * A single tracking state drives two things: the dot on the menu badge, and the visibility and
   * blinking of the recording status button.
   */
  private final Observer<Boolean> mTrackRecorderObserver = (isTrackRecorderActive) -> {
    updateMenuBadge(isTrackRecorderActive);
    showButton(isTrackRecorderActive, MapButtons.trackRecordingStatus);
  };
  private final Observer<Integer> mTopButtonMarginObserver = (topMargin) -> updateTopButtonsMargin(topMargin);
  /**
   * This is the root view inflated in onCreateView. It is null before that, and
   * applyCockpitLayoutCustomization and getBottomButtonsHeight return early while it is null.
   */
  protected View mFrame;
  protected View mBottomButtonsFrame;
  protected View mInnerRightButtonsFrame;
  protected View mInnerLeftButtonsFrame;
  protected app.quadetix.sdk.Map.MapAngleListener mMapAngleListener;
  protected RoutingPlanViewModel mRoutingPlanViewModel;
  protected PlacePageViewModel mPlacePageViewModel;
  protected MapButtonsViewModel mMapButtonsViewModel;
  protected SearchPageViewModel mSearchPageViewModel;
  private MyPositionButton mNavMyPosition;
  private LayersButton mToggleMapLayerButton;
  @Nullable
  private TextView mToggle3dButton;
  private FloatingActionButton mTrackRecordingStatusButton;
  @Nullable
  private View mCompassButton;
  @Nullable
  private ImageView mCompassNeedle;
  @Nullable
  private View mAltitudeTelemetryBox;
  @Nullable
  private RainLockController mRainLockController;
  @Nullable
  private FuelRangeController mFuelRangeController;
  @Nullable
  private View mFullTankButton;
  @Nullable
  private ImageButton mRainLockButton;
  @Nullable
  private TextView mRainLockBanner;
  @Nullable
  private FreeRideSpeedController mFreeRideSpeedController;
  @Nullable
  private SharpCurveWarningController mSharpCurveWarningController;
  @Nullable
  private MotionSafetyLockController mMotionSafetyLockController;
  @Nullable
  private SpeedAdaptiveVolumeController mSpeedAdaptiveVolumeController;
  @Nullable
  private ObjectAnimator mBlinkingAnimator;
  /**
   * These hold the size of mFrame from its first layout pass. Until then they are zero, and move()
   * and moveForSearch() do nothing while the height is zero. The width is only used by
   * isBehindSearchSheet.
   */
  private float mContentHeight;
  private float mContentWidth;
  /**
   * The map is filled once in onCreateView from the inflated layout. Quick POI, layers, weather,
   * compass, rain lock, menu, help and recording entries are added only when their views exist, so
   * get() can return null for those keys.
   */
  protected Map<MapButtons, View> mButtonsMap;
  @Nullable
  private MapButtonClickListener mMapButtonClickListener;
  /**
   * These are the cockpit dock views. They stay null when the inflated layout has no dock, and
   * throughout the class a non-null mCockpitDockContainer is the test for dock mode.
   */
  private ViewGroup mCockpitDockContainer;
  private FrameLayout mCockpitXmbRoot;
  private View mCockpitVerticalScroll;
  /**
   * This listener is kept so that it can be passed for removal in onDestroyView.
   */
  @Nullable
  private ViewTreeObserver.OnScrollChangedListener mCockpitScrollListener;
  private HorizontalScrollView mCockpitHorizontalScroll;
  private LinearLayout mCockpitHorizontalItems;
  private View mCockpitHamburgerButton;
  private View mCockpitSearchButton;
  private View mCockpitStarButton;
  private View mCockpitLayersButton;
  private View mCockpitGearButton;
  /**
   * These hold the category whose items fill the horizontal bar and the vertical button that
   * opened it. hideHorizontalBar clears both, and showHorizontalBar rebuilds the items only when
   * the category changes or the bar is empty.
   */
  private CockpitCategory mActiveCockpitCategory;
  private View mActiveCockpitAnchor;
  private SearchWheel mSearchWheel;
  /**
   * These three flags drive updateLeftControlsIsolation, which checks them in order: place page
   * first, then search wheel, then the expanded menu.
   */
  private boolean mIsSearchWheelExpanded;
  private boolean mIsCockpitMenuExpanded;
  private boolean mIsPlacePageVisible;
  /**
   * This controller is created lazily by getParkedMotorcycleController and dropped in
   * onDestroyView.
   */
  private ParkedMotorcycleController mParkedMotorcycleController;
  /**
   * The badge attached to the menu button. Each updateMenuBadge call detaches the current badge
   * and attaches a new one instead of changing it.
   */
  @Nullable
  private BadgeDrawable mBadgeDrawable;

  /**
   * Static entry point for code that holds no reference to the fragment. It reaches the instance
   * recorded in onStart and cleared in onStop, and does nothing when no instance is started or
   * that instance is not added.
   */
  public static void notifyMasterProfileChanged()
  {
    final MapButtonsController controller = sActiveInstance != null ? sActiveInstance.get() : null;
    if (controller == null || !controller.isAdded())
      return;

    controller.refreshForMasterProfile();
  }

  /**
   * The hazard setting decides the compass (report_hazard) visibility inside showButton, so the
   * button columns are re-evaluated. The online layers item in an open layers bar is also
   * restyled.
   */
  public static void notifyLiveCrowdHazardsChanged()
  {
    final MapButtonsController controller = sActiveInstance != null ? sActiveInstance.get() : null;
    if (controller == null || !controller.isAdded())
      return;

    controller.updateButtonsVisibility();
    controller.refreshLayersHorizontalItems();
  }

  /**
   * Besides refreshing the sharp curve warning, re-applying the customization runs showButton for
   * the compass, which checks the motorized master profile.
   */
  private void refreshForMasterProfile()
  {
    if (mSharpCurveWarningController != null)
      mSharpCurveWarningController.refresh();

    // The master profile affects which cockpit buttons are visible, so re-apply the customization.
    applyCockpitLayoutCustomization();
  }

  /**
   * Records the frame size that move(), moveForSearch() and isBehindSearchSheet() depend on, and
   * publishes getBottomButtonsHeight() to the view model once a real size is known.
   */
  private class ContentViewLayoutChangeListener implements View.OnLayoutChangeListener
  {
    private final View mContentView;

    public ContentViewLayoutChangeListener(@NonNull View contentView)
    {
      mContentView = contentView;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int leftWas, int topWas, int rightWas, int bottomWas)
    {
      mContentHeight = bottom - top;
      mContentWidth = right - left;
      // Only the first layout pass is handled.
      mMapButtonsViewModel.setBottomButtonsHeight(getBottomButtonsHeight());
      mContentView.removeOnLayoutChangeListener(this);
    }
  }

  /**
   * The pixel value is truncated toward zero. At density 2.625, 8 dp gives 21.0, so 21 px, and 5
   * dp gives 13.125, so 13 px.
   */
  private static int dpToPx(float dp, Context context)
  {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        context.getResources().getDisplayMetrics());
  }

  /**
   * -1 is the placeholder pushed in onCreateView and is ignored here, so the recording button
   * keeps the top margin from its layout until a real value arrives.
   */
  private void updateTopButtonsMargin(int margin)
  {
    if (margin != -1 && mTrackRecordingStatusButton != null)
    {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTrackRecordingStatusButton.getLayoutParams();
      params.topMargin = margin;
      mTrackRecordingStatusButton.setLayoutParams(params);
    }
  }

  /**
   * Only when no map updates are pending, this replaces the badge with a dot that shows no number
   * (max character count 0) and is visible only while recording. When updates are pending, the
   * numbered badge built by updateMenuBadge() stays.
   */
  private void updateMenuBadge(boolean tracking)
  {
    View menuButton = mButtonsMap.get(MapButtons.menu);
    Context context = getContext();
    if (menuButton == null || context == null)
      return;
    UpdateInfo info = MapManager.nativeGetUpdateInfo(null);
    int autoupdatableMapsCount = (info == null) ? 0 : info.filesCount;
    // The offset grows by 5 dp for each digit of the count. With a count of 0 the string has one
    // character, so the offset is dpToPx(8) + dpToPx(5), which is 16 + 10 = 26 px at density 2.
    int horizontalOffset = dpToPx(8.0f, context) + dpToPx(Integer.toString(autoupdatableMapsCount).length() * 5, context);
    if (autoupdatableMapsCount == 0)
    {
      BadgeUtils.detachBadgeDrawable(mBadgeDrawable, menuButton);
      mBadgeDrawable = BadgeDrawable.create(context);
      mBadgeDrawable.setMaxCharacterCount(0);
      mBadgeDrawable.setHorizontalOffset(horizontalOffset);
      mBadgeDrawable.setVerticalOffset(dpToPx(9.0f, context));
      mBadgeDrawable.setBackgroundColor(getResources().getColor(R.color.base_accent));
      mBadgeDrawable.setVisible(tracking);
      BadgeUtils.attachBadgeDrawable(mBadgeDrawable, menuButton);
    }
  }

  /**
   * Builds a numbered badge of the pending map update count, limited to three characters and
   * hidden at 0. It then calls the boolean overload, which swaps in the recording dot when there
   * are no updates. It runs on the menu button's first global layout and on every onResume.
   */
  void updateMenuBadge()
  {
    View menuButton = mButtonsMap.get(MapButtons.menu);
    Context context = getContext();
    if (menuButton == null || context == null)
      return;
    UpdateInfo info = MapManager.nativeGetUpdateInfo(null);
    int autoupdatableMapsCount = (info == null) ? 0 : info.filesCount;
    int totalMaps = 0;
    // totalMaps is 0 here, so this offset always comes out as dpToPx(8) + dpToPx(5), whatever the
    // update count.
    int horizontalOffset = dpToPx(8.0f, context) + dpToPx(Integer.toString(totalMaps).length() * 5, context);
    BadgeUtils.detachBadgeDrawable(mBadgeDrawable, menuButton);
    mBadgeDrawable = BadgeDrawable.create(context);
    mBadgeDrawable.setMaxCharacterCount(3);
    mBadgeDrawable.setHorizontalOffset(horizontalOffset);
    mBadgeDrawable.setVerticalOffset(dpToPx(9.0f, context));
    mBadgeDrawable.setNumber(autoupdatableMapsCount);
    mBadgeDrawable.setVisible(autoupdatableMapsCount > 0);
    BadgeUtils.attachBadgeDrawable(mBadgeDrawable, menuButton);

    updateMenuBadge(TrackRecorder.nativeIsTrackRecordingEnabled() || Framework.nativeIsSmartGpxRecording());
  }

  /**
   * Acts only when the help view is a FloatingActionButton. It runs on every onResume, so the tint
   * choice follows the current theme.
   */
  void updateHelpButtonIcon()
  {
    final View helpButton = mButtonsMap.get(MapButtons.help);
    if (helpButton instanceof FloatingActionButton)
    {
      final FloatingActionButton fab = (FloatingActionButton) helpButton;
      fab.setImageResource(app.quadetix.branding.R.drawable.logo);
      // Remove tint on light theme to show original colors
      if (!ThemeUtils.isDarkTheme(requireContext()))
      {
        fab.getDrawable().setTintList(null);
      }
    }
  }

  void updateLayerButton()
  {
    // This runs before the null check, so the speed controller is refreshed even when the layout
    // has no layers button.
    syncFreeRideSpeedController();

    if (mToggleMapLayerButton == null)
      return;

    // The button shows its active marker if any one of these is on. For example, only a nonzero
    // sunlight monochrome mode is enough to set it.
    final boolean hasActive = TrafficManager.INSTANCE.isEnabled() || IsolinesManager.isEnabled() || SubwayManager.isEnabled() ||
        Framework.nativeIsOutdoorsLayerEnabled() || Config.isFreeRideSpeedLimitEnabled() ||
        Config.getSunlightMonochromeMode() != 0 ||
        Framework.nativeIsHikingLayerEnabled() || Framework.nativeIsCyclingLayerEnabled() || Framework.nativeIsBackgroundTilesEnabled();
    mToggleMapLayerButton.setHasActiveLayers(hasActive);
  }

  /**
   * The last saved location is fed in before refresh so that the controller works from a position
   * without waiting for the next location update.
   */
  private void syncFreeRideSpeedController()
  {
    if (mFreeRideSpeedController == null)
      return;

    final Context context = getContext();
    if (context != null)
    {
      final Location lastLocation = MwmApplication.from(context).getLocationHelper().getSavedLocation();
      if (lastLocation != null)
        mFreeRideSpeedController.onLocationUpdated(lastLocation);
    }

    mFreeRideSpeedController.refresh();
  }

  /**
   * Returns true when the button column would lie under the search sheet. For example, with
   * content width 1080, half is 540. A column 150 wide with a search width of 700 gives 150 + 350
   * = 500, and 540 > 500 means it is not behind. With no search width yet, the column counts as
   * behind.
   */
  private boolean isBehindSearchSheet(@NonNull View button)
  {
    if (mSearchPageViewModel == null)
      return false;

    Integer searchWidth = mSearchPageViewModel.getSearchPageWidth().getValue();
    if (searchWidth != null)
    {
      float halfRight = mContentWidth / 2.f;
      float rightButton = (float) (button.getWidth() + searchWidth / 2.0);

      return !(halfRight > rightButton);
    }
    else
    {
      return true;
    }
  }

  /**
   * A negative translation means an earlier move already lifted the column, so moveForSearch keeps
   * it following the sheet even once it is no longer behind it.
   */
  private boolean isMoving(@NonNull View button)
  {
    return button.getTranslationY() < 0;
  }

  /**
   * Shared by the place page observer (placePage true) and the routing panel observer (false). It
   * stops during navigation, before the first layout, for a value from the panel that is not
   * current, and in landscape. Otherwise it lifts both inner columns.
   */
  void move(float distanceToTop, boolean placePage)
  {
    if (RoutingController.get().isNavigating())
      return;

    if (mContentHeight == 0)
      return;

    // Catches a value from the wrong panel: a routing panel value while a place page is active, or
    // a place page value while none is. A null active flag counts as false.
    boolean mismatchedMove = (!placePage) == Boolean.TRUE.equals(mRoutingPlanViewModel.getIsPlacePageActive().getValue());
    if (mismatchedMove)
      return;

    // Don't move the buttons in landscape.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      return;

    if (mInnerRightButtonsFrame != null)
      applyMove(mInnerRightButtonsFrame, distanceToTop);

    if (mInnerLeftButtonsFrame != null)
      applyMove(mInnerLeftButtonsFrame, distanceToTop);
  }

  /**
   * Unlike move(), this has no navigation, panel or orientation checks. It only moves a column
   * that is behind the sheet or already lifted.
   */
  private void moveForSearch(float distanceToTop)
  {
    if (mContentHeight == 0)
      return;
    if (mInnerRightButtonsFrame != null && (isBehindSearchSheet(mInnerRightButtonsFrame) || isMoving(mInnerRightButtonsFrame)))
      applyMove(mInnerRightButtonsFrame, distanceToTop);
    if (mInnerLeftButtonsFrame != null && (isBehindSearchSheet(mInnerLeftButtonsFrame) || isMoving(mInnerLeftButtonsFrame)))
      applyMove(mInnerLeftButtonsFrame, distanceToTop);
  }

  /**
   * Lifts the column so that its bottom meets the panel top, but never pushes it down. For
   * example, a distance of 900 with a bottom of 1200 gives -300, a lift of 300 px. A distance of
   * 1400 gives +200, which is clamped to 0. Button visibility is then re-evaluated for the new
   * offset.
   */
  private void applyMove(@NonNull View buttonsFrame, float distanceToTop)
  {
    float translation = distanceToTop - buttonsFrame.getBottom();
    if (translation > 0.f)
      translation = 0.f;

    buttonsFrame.setTranslationY(translation);
    updateButtonsVisibility(translation, buttonsFrame);
  }

  /**
   * Re-evaluates each column at its current translation. Used after the frame is shown again,
   * after hazard settings change and when the dock isolation is lifted.
   */
  public void updateButtonsVisibility()
  {
    if (mInnerLeftButtonsFrame != null)
      updateButtonsVisibility(mInnerLeftButtonsFrame.getTranslationY(), mInnerLeftButtonsFrame);

    if (mInnerRightButtonsFrame != null)
      updateButtonsVisibility(mInnerRightButtonsFrame.getTranslationY(), mInnerRightButtonsFrame);
  }

  /**
   * Only buttons whose direct parent is the given column are considered. Each one is shown when
   * its top, shifted by the translation, is still at or below the column's untranslated top, with
   * extra room for zoom.
   */
  private void updateButtonsVisibility(final float translationY, final @Nullable View column)
  {
    if (column == null)
      return;

    for (final Map.Entry<MapButtons, View> entry : mButtonsMap.entrySet())
    {
      final View button = entry.getValue();
      if (button.getParent() != column)
        continue;
      int magicMargin = 0;

      switch (entry.getKey())
      {

        case zoomIn:
        case zoomOut:
        case zoom:
          // Zoom controls may rise up to 140 px above the column top before they hide. For
          // example, a zoom top of 100 with a translation of -200 gives -100, which is at least
          // -140, so they are shown. A translation of -260 gives -160, so they are hidden. Other
          // buttons hide as soon as the offset goes below 0.
          magicMargin = -112 - 28;
          break;
      }
      showButton(getViewTopOffset(translationY, button) >= magicMargin, entry.getKey());
    }
  }

  /**
   * Returns 0 while the frame is missing or hidden and a fixed 80 dp in dock mode. Otherwise it
   * returns the bottom frame's measured height, which is 0 until it has been measured.
   */
  private float getBottomButtonsHeight()
  {
    if (mFrame == null || !UiUtils.isVisible(mFrame))
      return 0f;

    // Use a fixed inset for the cockpit dock.
    if (mCockpitDockContainer != null && UiUtils.isVisible(mCockpitDockContainer))
    {
      Context context = getContext();
      if (context == null)
        return 0f;

      return dpToPx(80.f, context);
    }

    return (mBottomButtonsFrame == null) ? 0f : mBottomButtonsFrame.getMeasuredHeight();
  }

  void setButtonsHidden(boolean hidden)
  {
    UiUtils.showIf(!hidden, mFrame);
    if (!hidden)
      updateButtonsVisibility();
    // The height is published after the visibility change, so hiding the frame reports 0.
    mMapButtonsViewModel.setBottomButtonsHeight(getBottomButtonsHeight());
  }

  /**
   * In dock layouts the cockpit root takes the place of the bottom frame, and the method returns
   * before touching it. In navigation layout mode the cockpit is never hidden by this flag. When
   * it is hidden, the menu is collapsed first so that it does not come back expanded.
   */
  void setBottomButtonsHidden(boolean isHidden)
  {
    if (mCockpitXmbRoot != null)
    {
      boolean shouldHideCockpit = isHidden && !isNavigationLayoutMode();
      if (shouldHideCockpit)
        collapseCockpitMenu();

      // While the search wheel is expanded, the cockpit stays invisible.
      if (mIsSearchWheelExpanded)
        mCockpitXmbRoot.setVisibility(View.INVISIBLE);
      else
        UiUtils.showIf(!shouldHideCockpit, mCockpitXmbRoot);
      return;
    }

    if (mBottomButtonsFrame != null)
      UiUtils.showIf(!isHidden, mBottomButtonsFrame);
  }

  /**
   * Checks the routing state (planning or navigating), not the inflated layout, so it can be true
   * in the regular layout.
   */
  private boolean isInNavigationMode()
  {
    return RoutingController.get().isPlanning() || RoutingController.get().isNavigating();
  }

  /**
   * The single place for per-button visibility rules. The show argument is only a request, and
   * each case may override it with config, rain lock state, routing state or the cockpit
   * customization. Keys without a view in mButtonsMap are ignored.
   */
  public void showButton(boolean show, MapButtons button)
  {
    final View v = mButtonsMap.get(button);
    if (v == null)
      return;

    // In dock layouts, left-column buttons are forced hidden while the place page, menu or search
    // wheel covers them, with quick POI exempt for the wheel. This returns before the switch, so
    // updateLeftControlsIsolation later calls showButton(true) to bring them back.
    final boolean isSplitLeftColumnButton = mCockpitDockContainer != null && isLeftColumnButton(button);
    if (isSplitLeftColumnButton && (mIsPlacePageVisible || mIsCockpitMenuExpanded || (mIsSearchWheelExpanded && button != MapButtons.quickPoi)))
    {
      setIsolatedViewHidden(v, true);
      return;
    }

    switch (button)
    {
      case quickPoi:
      {
        // Quick POI stays visible while the rain lock is locked even if not requested, but never
        // when the customization hides it. Its visibility is set through the search wheel, not on
        // the view.
        boolean quickPoiVisible = (show || (mRainLockController != null && mRainLockController.isLocked()))
            && CockpitLayoutCustomizer.isVisible(requireContext(), "quick_poi");
        mSearchWheel.show(quickPoiVisible);
        break;
      }
      case search:
        // In dock layouts search is not handled here. When the layout has no quick POI button, the
        // search wheel carries search and the rain lock keeps it shown.
        if (mCockpitDockContainer != null)
          break;
        if (mFrame.findViewById(R.id.btn_quick_poi) == null)
        {
          boolean searchHide = !show && !(mRainLockController != null && mRainLockController.isLocked());
          mSearchWheel.show(!searchHide);
        }
        else
        {
          UiUtils.showIf(show, v);
        }
        break;
      case zoom:
        // Zoom is shown only if the user setting for zoom buttons is also on.
        UiUtils.showIf(show && Config.showZoomButtons(), v);
        break;
      case bookmarks:
      case menu:
        // In dock layouts bookmarks and menu are left untouched; their actions are offered through
        // the cockpit bars.
        if (mCockpitDockContainer != null)
          break;
        UiUtils.showIf(show, v);
        break;
      case trackRecordingStatus:
        UiUtils.showIf(show, v);
        // The cast holds because this key is only filled from mTrackRecordingStatusButton, a
        // FloatingActionButton.
        animateIconBlinking(show, (FloatingActionButton) v);
        break;
      case myPosition:
        if (mNavMyPosition != null)
          mNavMyPosition.showButton(show);
        break;
      case toggle3d:
        if (mToggle3dButton != null)
        {
          // This key holds the weather widget, which is hidden during route planning and when the
          // customization turns weather off.
          boolean weatherVisible = show && !RoutingController.get().isPlanning()
              && CockpitLayoutCustomizer.isVisible(requireContext(), "weather");
          UiUtils.showIf(weatherVisible, mToggle3dButton);
        }
        break;
      case toggleMapLayer:
        if (mToggleMapLayerButton != null && mCockpitDockContainer == null)
        {
          // The layers button is hidden while planning or navigating and is never touched in dock
          // layouts, where it stays GONE.
          boolean visible = show && !isInNavigationMode();
          UiUtils.showIf(visible, mToggleMapLayerButton);
        }
        break;
      case rainLock:
      {
        // If the customization hides rain lock, the button is shown only while locked. For
        // example, customization off and locked gives visible; customization off and unlocked
        // gives hidden, whatever show asks.
        boolean rainLockVisible = show || (mRainLockController != null && mRainLockController.isLocked());
        if (!CockpitLayoutCustomizer.isVisible(requireContext(), "rain_lock"))
        {
          rainLockVisible = mRainLockController != null && mRainLockController.isLocked();
        }
        UiUtils.showIf(rainLockVisible, v);
        break;
      }
      case compass:
        // The compass slot acts as the hazard report button. All five conditions must hold:
        // requested, not planning, motorized master profile, live hazards enabled and
        // customization on.
        UiUtils.showIf(show && !RoutingController.get().isPlanning()
            && PoiLayerController.isMotorizedMasterProfile(requireContext())
            && LiveCrowdHazardController.isEnabled(requireContext())
            && CockpitLayoutCustomizer.isVisible(requireContext(), "report_hazard"), v);
        break;
      default:
        break;
    }
  }

  /**
   * Any running animation is cancelled first, so at most one runs. The new one repeats without
   * end, reversing every 2500 ms, until the next call with false or onStop.
   */
  void animateIconBlinking(boolean show, FloatingActionButton fab)
  {
    if (mBlinkingAnimator != null)
    {
      mBlinkingAnimator.cancel();
      mBlinkingAnimator = null;
    }

    if (!show)
      return;


    // Animates the drawable's tint property between two ARGB values. ArgbEvaluator interpolates
    // each channel separately.
    mBlinkingAnimator = ObjectAnimator.ofArgb(fab.getDrawable(), "tint", 0xFF757575, 0xFFFF0000);
    mBlinkingAnimator.setDuration(2500);
    mBlinkingAnimator.setEvaluator(new ArgbEvaluator());
    mBlinkingAnimator.setRepeatCount(ValueAnimator.INFINITE);
    mBlinkingAnimator.setRepeatMode(ValueAnimator.REVERSE);
    mBlinkingAnimator.start();
  }

  /**
   * Order matters here. The view models are fetched before inflating because the layout mode picks
   * the layout. mButtonsMap must be filled before showButton and applyCockpitLayoutCustomization
   * run, and helper controllers are created last.
   */
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable final ViewGroup container,
                           @Nullable Bundle savedInstanceState)
  {
    final MwmActivity mapActivity = (MwmActivity) requireActivity();
    mMapButtonClickListener = mapActivity;
    mRoutingPlanViewModel = new ViewModelProvider(mapActivity).get(RoutingPlanViewModel.class);
    mPlacePageViewModel = new ViewModelProvider(mapActivity).get(PlacePageViewModel.class);
    mMapButtonsViewModel = new ViewModelProvider(mapActivity).get(MapButtonsViewModel.class);
    mSearchPageViewModel = new ViewModelProvider(mapActivity).get(SearchPageViewModel.class);

    // The layout is chosen from the current LiveData value only. A later mode change does not
    // re-inflate; that needs a new view.
    if (mMapButtonsViewModel.getLayoutMode().getValue() == LayoutMode.navigation)
    {
      mFrame = inflater.inflate(R.layout.map_buttons_layout_navigation, container, false);
    }
    else
    {
      mFrame = inflater.inflate(R.layout.map_buttons_layout_regular, container, false);
    }

    mInnerLeftButtonsFrame = mFrame.findViewById(R.id.map_buttons_inner_left);
    // The telemetry anchor is re-synced on every layout of the left column, because the column's
    // height changes as buttons show and hide.
    if (mInnerLeftButtonsFrame != null)
      mInnerLeftButtonsFrame.addOnLayoutChangeListener((v, left, top, right, bottom,
          oldLeft, oldTop, oldRight, oldBottom) -> syncPortraitTelemetryAnchor());
    mInnerRightButtonsFrame = mFrame.findViewById(R.id.map_buttons_inner_right);
    mBottomButtonsFrame = mFrame.findViewById(R.id.map_buttons_bottom);
    mCockpitXmbRoot = mFrame.findViewById(R.id.cockpit_xmb_root);
    mCockpitDockContainer = mFrame.findViewById(R.id.cockpit_dock_container);
    mCockpitVerticalScroll = mFrame.findViewById(R.id.cockpit_vertical_scroll);
    mCockpitHorizontalScroll = mFrame.findViewById(R.id.cockpit_horizontal_scroll);
    if (mCockpitHorizontalScroll != null)
      mCockpitHorizontalScroll.setClipToOutline(true);
    mCockpitHorizontalItems = mFrame.findViewById(R.id.cockpit_horizontal_items);
    mCockpitHamburgerButton = mFrame.findViewById(R.id.cockpit_btn_hamburger);
    mCockpitSearchButton = mFrame.findViewById(R.id.cockpit_btn_search);
    mCockpitStarButton = mFrame.findViewById(R.id.cockpit_btn_star);
    mCockpitLayersButton = mFrame.findViewById(R.id.cockpit_btn_layers);
    mCockpitGearButton = mFrame.findViewById(R.id.cockpit_btn_gear);
    // In dock layouts the bottom frame is removed and the activity's compass is moved to the left
    // side.
    final boolean usesCockpitDock = mCockpitDockContainer != null;
    if (usesCockpitDock && mBottomButtonsFrame != null)
      mBottomButtonsFrame.setVisibility(View.GONE);
    setActivityCompassOnLeft(usesCockpitDock);
    mCompassButton = mFrame.findViewById(R.id.compass);
    mCompassNeedle = null;
    mAltitudeTelemetryBox = mFrame.findViewById(R.id.nav_telemetry_alt_container);
    // The telemetry anchor is synced after layout, see syncPortraitTelemetryAnchor().
    clearActivityCompassAnchor();
    // A tap on the compass opens the hazard report menu. The hidden flag is applied to the
    // activity's compass, not to this view.
    if (mCompassButton != null)
    {
      // The cockpit customization may mark the compass hidden.
      setActivityCompassHidden(!CockpitLayoutCustomizer.isVisible(requireContext(), "compass"));
      mCompassButton.setOnClickListener(v -> LiveCrowdHazardController.openTimeAnchorReportMenu(requireActivity()));
    }
    else
    {
      setActivityCompassHidden(false);
    }
    final FloatingActionButton helpButton = mFrame.findViewById(R.id.help_button);
    final View zoomButtons = mFrame.findViewById(R.id.zoom_buttons_container);
    final View zoomInButton = mFrame.findViewById(R.id.nav_zoom_in);
    // These four lookups are used without null checks, so both layouts must contain nav_zoom_in,
    // nav_zoom_out, btn_bookmarks and my_position.
    zoomInButton.setOnClickListener((v) -> mMapButtonClickListener.onMapButtonClick(MapButtons.zoomIn));
    final View zoomOutButton = mFrame.findViewById(R.id.nav_zoom_out);
    zoomOutButton.setOnClickListener((v) -> mMapButtonClickListener.onMapButtonClick(MapButtons.zoomOut));
    final View bookmarksButton = mFrame.findViewById(R.id.btn_bookmarks);
    bookmarksButton.setOnClickListener((v) -> mMapButtonClickListener.onMapButtonClick(MapButtons.bookmarks));
    final View bottomMyPositionButton = mFrame.findViewById(R.id.my_position);
    // MyPositionButton takes over the view. Its visibility and mode go through showButton and
    // updateNavMyPositionButton.
    mNavMyPosition = new MyPositionButton(bottomMyPositionButton,
        (v) -> mMapButtonClickListener.onMapButtonClick(MapButtons.myPosition));
    mToggleMapLayerButton = mFrame.findViewById(R.id.layers_button);
    if (mToggleMapLayerButton != null)
    {
      mToggleMapLayerButton.setOnClickListener((v) -> mMapButtonClickListener.onMapButtonClick(MapButtons.toggleMapLayer));

      // In dock layouts the layers button is GONE, and layers are reached through the cockpit
      // layers category instead.
      mToggleMapLayerButton.setVisibility(usesCockpitDock ? View.GONE : View.VISIBLE);
    }
    // Init margin to -1.
    // We need at least some value to notify observers of the initial value.
    // Using -1 for this value for simplicity and performance.
    mMapButtonsViewModel.setTopButtonsMarginTop(-1);
    mTrackRecordingStatusButton = mFrame.findViewById(R.id.track_recording_status);
    if (mTrackRecordingStatusButton != null)
    {
      mTrackRecordingStatusButton.setOnClickListener((v) -> mMapButtonClickListener.onMapButtonClick(MapButtons.trackRecordingStatus));
    }
    final View menuButton = mFrame.findViewById(R.id.menu_button);
    if (menuButton != null)
    {
      menuButton.setOnClickListener((v) -> mMapButtonClickListener.onMapButtonClick(MapButtons.menu));
      // The badge is attached after the menu button's first layout, and the listener removes
      // itself so that this happens only once.
      menuButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
      {
        @Override
        public void onGlobalLayout()
        {
          updateMenuBadge();
          menuButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });
    }
    if (helpButton != null)
    {
      helpButton.setOnClickListener((v) -> mMapButtonClickListener.onMapButtonClick(MapButtons.help));
    }

    // Wheel expand and collapse events feed onSearchWheelStateChanged, which updates the dock
    // isolation.
    mSearchWheel = new SearchWheel(mFrame);
    mSearchWheel.setStateListener(this::onSearchWheelStateChanged);
    View quickPoiButton = mFrame.findViewById(R.id.btn_quick_poi);
    final View searchButton = mFrame.findViewById(R.id.btn_search);
    // The search click is wired only when the layout has both quick POI and search buttons.
    if (quickPoiButton != null && searchButton != null)
    {
      searchButton.setOnClickListener(v -> mMapButtonClickListener.onMapButtonClick(MapButtons.search));
    }
    initCockpitDockListeners();

    // Adds the one-shot size listener.
    mFrame.addOnLayoutChangeListener(new ContentViewLayoutChangeListener(mFrame));

    mButtonsMap = new HashMap<>();
    mButtonsMap.put(MapButtons.zoom, zoomButtons);
    mButtonsMap.put(MapButtons.myPosition, bottomMyPositionButton);
    mButtonsMap.put(MapButtons.bookmarks, bookmarksButton);
    // This entry may be null when the layout has no search button; showButton then ignores the
    // key.
    mButtonsMap.put(MapButtons.search, searchButton);
    if (quickPoiButton != null) mButtonsMap.put(MapButtons.quickPoi, quickPoiButton);
    if (mToggleMapLayerButton != null) mButtonsMap.put(MapButtons.toggleMapLayer, mToggleMapLayerButton);
    mToggle3dButton = mFrame.findViewById(R.id.btn_toggle_3d);
    if (mToggle3dButton != null)
    {
      // The weather controller updates this widget's content; a tap is passed to it as well. The
      // widget is detached in onDestroyView.
      mToggle3dButton.setOnClickListener(v -> RouteWeatherController.getInstance(requireContext()).onWeatherWidgetClicked());
      RouteWeatherController.getInstance(requireContext()).attachWeatherWidget(mToggle3dButton);
      mButtonsMap.put(MapButtons.toggle3d, mToggle3dButton);
    }
    mRainLockButton = mFrame.findViewById(R.id.btn_rain_lock);
    mRainLockBanner = mFrame.findViewById(R.id.rain_lock_banner);
    if (mCompassButton != null)
      mButtonsMap.put(MapButtons.compass, mCompassButton);
    if (mRainLockButton != null)
      mButtonsMap.put(MapButtons.rainLock, mRainLockButton);
    // The rain lock controller belongs to the activity. The hamburger button is whitelisted so
    // that the menu can still be opened while locked.
    mRainLockController = mapActivity.getRainLockController();
    if (mRainLockController != null)
    {
      mRainLockController.attachViews(mRainLockButton, mRainLockBanner);
      // Whitelist the hamburger button for the rain lock.
      mRainLockController.attachWhitelistedViews(mCockpitHamburgerButton);
    }
    mFullTankButton = mFrame.findViewById(R.id.btn_full_tank);
    mFuelRangeController = mapActivity.getFuelRangeController();
    if (mFuelRangeController != null)
      mFuelRangeController.attachFullTankButton(mFullTankButton);
    if (menuButton != null)
      mButtonsMap.put(MapButtons.menu, menuButton);
    if (helpButton != null)
      mButtonsMap.put(MapButtons.help, helpButton);
    if (mTrackRecordingStatusButton != null)
      mButtonsMap.put(MapButtons.trackRecordingStatus, mTrackRecordingStatusButton);
    // Starts hidden. The track recorder observer shows it when recording is active.
    showButton(false, MapButtons.trackRecordingStatus);
    // This runs after mButtonsMap is complete, because the customization looks its views up by
    // key.
    applyCockpitLayoutCustomization();

    CombinedSpeedView freeRideSpeedView = mFrame.findViewById(R.id.free_ride_speed_limit);
    // The navigation controller is passed as a supplier, so it is looked up when the speed
    // controller needs it rather than now.
    mFreeRideSpeedController = freeRideSpeedView != null
        ? FreeRideSpeedController.create(freeRideSpeedView, () -> mapActivity.getNavigationController())
        : null;

    TextView sharpCurveWarningBanner = mFrame.findViewById(R.id.sharp_curve_warning_banner);
    // The banner starts hidden; the controller decides when to show it.
    if (sharpCurveWarningBanner != null)
      sharpCurveWarningBanner.setVisibility(View.GONE);
    mSharpCurveWarningController = sharpCurveWarningBanner != null
        ? SharpCurveWarningController.create(sharpCurveWarningBanner, () -> mapActivity.getNavigationController())
        : null;
    // A lock change dims the menu and gear buttons and publishes the state through the view model
    // for other screens.
    mMotionSafetyLockController = MotionSafetyLockController.create(new MotionSafetyLockController.Listener()
    {
      @Override
      public void onLockStateChanged(boolean locked)
      {
        updateMenuButtonMotionLockState(locked);
        if (mMapButtonsViewModel != null)
          mMapButtonsViewModel.setMotionLocked(locked);
      }

      @Override
      public void onLockedWhileMoving()
      {
        if (mMapButtonClickListener != null)
          mMapButtonClickListener.onLockedWhileMoving();
      }
    });
    // Applies the lock state that exists at creation, before any change event arrives.
    updateMenuButtonMotionLockState(mMotionSafetyLockController.isMotionLocked());
    mSpeedAdaptiveVolumeController = SpeedAdaptiveVolumeController.create(requireContext());

    return mFrame;
  }

  /**
   * Checks which layout was inflated, unlike isInNavigationMode, which checks the routing state.
   */
  private boolean isNavigationLayoutMode()
  {
    return mMapButtonsViewModel != null
        && mMapButtonsViewModel.getLayoutMode().getValue() == LayoutMode.navigation;
  }

  /**
   * Pads the view by the system bar and cutout insets. It also binds the speed and curve warning
   * controllers to UI state through view-lifecycle observers, and feeds place page visibility from
   * two sources.
   */
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    ViewCompat.setOnApplyWindowInsetsListener(view, WindowInsetUtils.PaddingInsetsListener.allSides(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()));

    if (mFreeRideSpeedController != null)
    {
      LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
      mMapButtonsViewModel.getLayoutMode().observe(lifecycleOwner, mFreeRideSpeedController::setLayoutMode);
      mMapButtonsViewModel.getButtonsHidden().observe(lifecycleOwner,
          hidden -> mFreeRideSpeedController.setButtonsHidden(Boolean.TRUE.equals(hidden)));
      mSearchPageViewModel.getSearchEnabled().observe(lifecycleOwner,
          enabled -> mFreeRideSpeedController.setSearchActive(Boolean.TRUE.equals(enabled)));
      mRoutingPlanViewModel.getIsPlacePageActive().observe(lifecycleOwner,
          active -> mFreeRideSpeedController.setPlacePageActive(Boolean.TRUE.equals(active)));
      mPlacePageViewModel.getMapObject().observe(lifecycleOwner,
          mapObject -> mFreeRideSpeedController.setPlacePageMapObjectPresent(mapObject != null));
      mRoutingPlanViewModel.getIsPointChooserActive().observe(lifecycleOwner,
          active -> mFreeRideSpeedController.setPointChooserActive(Boolean.TRUE.equals(active)));
    }

    if (mSharpCurveWarningController != null)
    {
      LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
      mMapButtonsViewModel.getButtonsHidden().observe(lifecycleOwner,
          hidden -> mSharpCurveWarningController.setButtonsHidden(Boolean.TRUE.equals(hidden)));
      mSearchPageViewModel.getSearchEnabled().observe(lifecycleOwner,
          enabled -> mSharpCurveWarningController.setSearchActive(Boolean.TRUE.equals(enabled)));
      mRoutingPlanViewModel.getIsPlacePageActive().observe(lifecycleOwner,
          active -> mSharpCurveWarningController.setPlacePageActive(Boolean.TRUE.equals(active)));
      mRoutingPlanViewModel.getIsPointChooserActive().observe(lifecycleOwner,
          active -> mSharpCurveWarningController.setPointChooserActive(Boolean.TRUE.equals(active)));
    }

    LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
    // Both sources call syncPlacePageVisibility, which treats the place page as visible if either
    // one reports it.
    mRoutingPlanViewModel.getIsPlacePageActive().observe(lifecycleOwner, active -> syncPlacePageVisibility());
    mPlacePageViewModel.getMapObject().observe(lifecycleOwner, mapObject -> syncPlacePageVisibility());
  }

  /**
   * Observers are registered on each start. LiveData accepts the same observer instance again for
   * the same owner, so a later start does not add duplicates.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
    mRoutingPlanViewModel.getRoutingBottomDistanceToTop().observe(lifecycleOwner,
        mRoutingBottomDistanceToTopObserver);
    mPlacePageViewModel.getPlacePageDistanceToTop().observe(lifecycleOwner,
        mPlacePageDistanceToTopObserver);
    mMapButtonsViewModel.getBottomButtonsHidden().observe(lifecycleOwner,
        mBottomButtonHiddenObserver);
    mMapButtonsViewModel.getButtonsHidden().observe(lifecycleOwner,
        mButtonHiddenObserver);
    mSearchPageViewModel.getSearchPageDistanceToTop().observe(lifecycleOwner,
        mSearchPageDistanceToTopObserver);
    mMapButtonsViewModel.getMyPositionMode().observe(lifecycleOwner,
        mMyPositionModeObserver);
    mMapButtonsViewModel.getSearchOption().observe(lifecycleOwner,
        mSearchOptionObserver);
    mMapButtonsViewModel.getTrackRecorderState().observe(lifecycleOwner,
        mTrackRecorderObserver);
    mMapButtonsViewModel.getTopButtonsMarginTop().observe(lifecycleOwner,
        mTopButtonMarginObserver);

    if (mCompassNeedle != null && mMapAngleListener != null)
    {
      app.quadetix.sdk.Map.setMapAngleListener(mMapAngleListener);
      updateCompassNeedleRotation(app.quadetix.sdk.Map.getMapAngle());
    }

    // The weak reference is set here and cleared in onStop, so the notify methods reach only a
    // started instance.
    sActiveInstance = new WeakReference<>(this);
    // Each location-driven controller is started, registered with the location helper and seeded
    // with the last saved location, so it has a position at once. onStop removes the controllers
    // in the same order.
    if (mFreeRideSpeedController != null)
    {
      mFreeRideSpeedController.onStart();
      LocationHelper locationHelper = MwmApplication.from(requireContext()).getLocationHelper();
      locationHelper.addListener(mFreeRideSpeedController);
      Location lastLocation = locationHelper.getSavedLocation();
      if (lastLocation != null)
        mFreeRideSpeedController.onLocationUpdated(lastLocation);
    }
    if (mSharpCurveWarningController != null)
    {
      mSharpCurveWarningController.onStart();
      LocationHelper locationHelper = MwmApplication.from(requireContext()).getLocationHelper();
      locationHelper.addListener(mSharpCurveWarningController);
      Location lastLocation = locationHelper.getSavedLocation();
      if (lastLocation != null)
        mSharpCurveWarningController.onLocationUpdated(lastLocation);
    }
    if (mMotionSafetyLockController != null)
    {
      mMotionSafetyLockController.onStart();
      LocationHelper locationHelper = MwmApplication.from(requireContext()).getLocationHelper();
      locationHelper.addListener(mMotionSafetyLockController);
      Location lastLocation = locationHelper.getSavedLocation();
      if (lastLocation != null)
        mMotionSafetyLockController.onLocationUpdated(lastLocation);
      // After seeding, the lock state may have changed, so it is pushed to the buttons and the
      // view model again.
      updateMenuButtonMotionLockState(mMotionSafetyLockController.isMotionLocked());
      mMapButtonsViewModel.setMotionLocked(mMotionSafetyLockController.isMotionLocked());
    }
    if (mSpeedAdaptiveVolumeController != null)
    {
      mSpeedAdaptiveVolumeController.onStart();
      LocationHelper locationHelper = MwmApplication.from(requireContext()).getLocationHelper();
      locationHelper.addListener(mSpeedAdaptiveVolumeController);
      Location lastLocation = locationHelper.getSavedLocation();
      if (lastLocation != null)
        mSpeedAdaptiveVolumeController.onLocationUpdated(lastLocation);
    }
  }

  /**
   * Badges, layer marker, help icon, controllers and customization are re-read each time the
   * fragment resumes, so changes made on other screens show up.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    // The search wheel's resume is called only in the navigation layout.
    if (mMapButtonsViewModel.getLayoutMode().getValue() == LayoutMode.navigation)
      mSearchWheel.onResume();
    updateMenuBadge();
    updateLayerButton();
    updateToggle3dButton();
    updateHelpButtonIcon();
    if (mCompassNeedle != null)
      updateCompassNeedleRotation(app.quadetix.sdk.Map.getMapAngle());
    if (mSharpCurveWarningController != null)
      mSharpCurveWarningController.refresh();
    if (mMotionSafetyLockController != null)
    {
      mMotionSafetyLockController.refresh();
      updateMenuButtonMotionLockState(mMotionSafetyLockController.isMotionLocked());
      mMapButtonsViewModel.setMotionLocked(mMotionSafetyLockController.isMotionLocked());
    }
    if (mSpeedAdaptiveVolumeController != null)
      mSpeedAdaptiveVolumeController.refresh();
    applyCockpitLayoutCustomization();
  }

  /**
   * Maps each customizable key to its view and hands both columns to CockpitLayoutCustomizer. It
   * then re-runs showButton for the customized buttons, because their visibility also depends on
   * these settings. The keys are the same strings that showButton passes to
   * CockpitLayoutCustomizer.isVisible.
   */
  void applyCockpitLayoutCustomization()
  {
    // Returns early when called before the view exists or after the fragment is detached.
    if (mFrame == null || mButtonsMap == null || getContext() == null)
      return;
    Context ctx = requireContext();
    Map<String, View> map = new HashMap<>();
    map.put("quick_poi", mButtonsMap.get(MapButtons.quickPoi));
    map.put("my_position", mButtonsMap.get(MapButtons.myPosition));
    map.put("weather", mToggle3dButton);
    map.put("rain_lock", mRainLockButton);
    // The compass button serves as the hazard report slot in portrait only.
    if (!isLandscape())
    {
      map.put("report_hazard", mCompassButton);
    }
    map.put("alt", mAltitudeTelemetryBox);
    if (mInnerLeftButtonsFrame != null)
    {
      // The left column also takes the zoom container as an extra view, but only in portrait.
      CockpitLayoutCustomizer.applyConstraintColumnLayout(ctx, mInnerLeftButtonsFrame, map, true, isLandscape() ? null : mButtonsMap.get(MapButtons.zoom));
    }
    if (mInnerRightButtonsFrame != null)
    {
      CockpitLayoutCustomizer.applyConstraintColumnLayout(ctx, mInnerRightButtonsFrame, map, false, null);
    }
    if (mAltitudeTelemetryBox != null)
    {
      UiUtils.showIf(CockpitLayoutCustomizer.isVisible(ctx, "alt"), mAltitudeTelemetryBox);
    }
    setActivityCompassHidden(!CockpitLayoutCustomizer.isVisible(ctx, "compass"));
    showButton(true, MapButtons.quickPoi);
    showButton(true, MapButtons.rainLock);
    showButton(true, MapButtons.toggle3d);
    showButton(true, MapButtons.compass);
  }

  /**
   * Wires the dock: the hamburger toggles the menu, focus on the hamburger or search closes the
   * bar for D-pad use, and each category button opens its own bar. Scrolling the vertical column
   * keeps the open bar aligned with its button.
   */
  private void initCockpitDockListeners()
  {
    if (mCockpitHamburgerButton != null)
    {
      mCockpitHamburgerButton.setOnClickListener(v -> toggleCockpitMenu());
      mCockpitHamburgerButton.setOnFocusChangeListener((v, hasFocus) -> {
        if (hasFocus)
          hideHorizontalBar();
      });
    }

    if (mCockpitSearchButton != null)
    {
      mCockpitSearchButton.setOnClickListener(v -> {
        collapseCockpitMenu();
        mMapButtonClickListener.onMapButtonClick(MapButtons.search);
      });
      mCockpitSearchButton.setOnFocusChangeListener((v, hasFocus) -> {
        if (hasFocus)
          hideHorizontalBar();
      });
    }

    bindCockpitCategoryButton(mCockpitGearButton, CockpitCategory.GEAR);
    bindCockpitCategoryButton(mCockpitLayersButton, CockpitCategory.LAYERS);
    bindCockpitCategoryButton(mCockpitStarButton, CockpitCategory.STAR);

    if (mCockpitVerticalScroll != null)
    {
      // The vertical column can scroll while a bar is open, so the bar is re-aligned to its anchor
      // on every scroll change.
      mCockpitVerticalScroll.getViewTreeObserver().addOnScrollChangedListener(mCockpitScrollListener = () -> {
        if (mActiveCockpitAnchor != null && mCockpitHorizontalScroll != null
            && mCockpitHorizontalScroll.getVisibility() == View.VISIBLE)
        {
          alignHorizontalBarTo(mActiveCockpitAnchor);
        }
      });
    }
  }

  /**
   * A click or D-pad right opens the category bar, and D-pad right also moves focus into it.
   * Gaining focus only opens it. The gear category is blocked while motion locked: a click or
   * right key shows the lock toast, while focus alone just closes the bar.
   */
  private void bindCockpitCategoryButton(@Nullable View button, @NonNull CockpitCategory category)
  {
    if (button == null)
      return;
    button.setOnClickListener(v -> onCockpitCategoryClicked(v, category));
    button.setOnFocusChangeListener((v, hasFocus) -> {
      if (!hasFocus)
        return;
      if (category == CockpitCategory.GEAR && isMotionLocked())
        hideHorizontalBar();
      else
        showHorizontalBar(category, v);
    });
    button.setOnKeyListener((v, keyCode, event) -> {
      if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
      {
        if (category == CockpitCategory.GEAR && checkMotionLockOrNotify())
          return true;
        showHorizontalBar(category, v);
        // Returns true only if the first item took focus; otherwise the key event passes on.
        return focusFirstHorizontalItem();
      }
      return false;
    });
  }

  /**
   * A second click on the category that is already open closes the bar in touch mode. With keys or
   * D-pad, it moves focus into the bar instead.
   */
  private void onCockpitCategoryClicked(@NonNull View anchor, @NonNull CockpitCategory category)
  {
    if (category == CockpitCategory.GEAR && checkMotionLockOrNotify())
      return;
    if (mActiveCockpitCategory == category && mCockpitHorizontalScroll != null
        && mCockpitHorizontalScroll.getVisibility() == View.VISIBLE)
    {
      if (!anchor.isInTouchMode())
        focusFirstHorizontalItem();
      else
        hideHorizontalBar();
    }
    else
    {
      showHorizontalBar(category, anchor);
    }
  }

  /**
   * Also whitelists the bar for the rain lock. Items are rebuilt and scrolled to the start only on
   * a category switch or when the bar is empty, so reopening the same category keeps its scroll
   * position.
   */
  private void showHorizontalBar(@NonNull CockpitCategory category, @NonNull View anchor)
  {
    if (mCockpitHorizontalScroll == null || mCockpitHorizontalItems == null)
      return;
    boolean switchedCategory = mActiveCockpitCategory != category;
    mActiveCockpitCategory = category;
    mActiveCockpitAnchor = anchor;
    updateVerticalCategorySelection(anchor);
    if (mRainLockController != null)
      mRainLockController.attachWhitelistedViews(mCockpitHorizontalScroll);
    if (switchedCategory || mCockpitHorizontalItems.getChildCount() == 0)
    {
      mCockpitHorizontalItems.removeAllViews();
      switch (category)
      {
      case GEAR:
        populateGearHorizontalBar();
        break;
      case LAYERS:
        populateLayersHorizontalBar();
        break;
      case STAR:
        populateStarHorizontalBar();
        break;
      }
      mCockpitHorizontalScroll.scrollTo(0, 0);
    }
    mCockpitHorizontalScroll.setVisibility(View.VISIBLE);
    alignHorizontalBarTo(anchor);
  }

  /**
   * Children are removed as well, so the next showHorizontalBar always rebuilds, even for the same
   * category.
   */
  private void hideHorizontalBar()
  {
    if (mRainLockController != null && mCockpitHorizontalScroll != null)
      mRainLockController.detachWhitelistedViews(mCockpitHorizontalScroll);
    if (mCockpitHorizontalScroll != null)
      mCockpitHorizontalScroll.setVisibility(View.GONE);
    if (mCockpitHorizontalItems != null)
      mCockpitHorizontalItems.removeAllViews();
    mActiveCockpitCategory = null;
    mActiveCockpitAnchor = null;
    updateVerticalCategorySelection(null);
  }

  /**
   * Passing null clears the highlight on all three category buttons.
   */
  private void updateVerticalCategorySelection(@Nullable View highlighted)
  {
    if (mCockpitGearButton != null)
      mCockpitGearButton.setSelected(mCockpitGearButton == highlighted);
    if (mCockpitLayersButton != null)
      mCockpitLayersButton.setSelected(mCockpitLayersButton == highlighted);
    if (mCockpitStarButton != null)
      mCockpitStarButton.setSelected(mCockpitStarButton == highlighted);
  }

  /**
   * Aligns now, then once more after the next layout pass. The posted run is skipped if the bar
   * was hidden or the anchor changed in the meantime.
   */
  private void alignHorizontalBarTo(@NonNull View anchor)
  {
    if (mCockpitHorizontalScroll == null || mCockpitXmbRoot == null)
      return;
    applyHorizontalBarAlignment(anchor);
    mCockpitXmbRoot.post(() -> {
      if (mCockpitHorizontalScroll == null || mCockpitHorizontalScroll.getVisibility() != View.VISIBLE)
        return;
      if (mActiveCockpitAnchor != anchor || !anchor.isShown())
        return;
      applyHorizontalBarAlignment(anchor);
    });
  }

  /**
   * Sets the bar's bottom margin so that its center lines up with the anchor's center. For
   * example, a root bottom of 2000 and an anchor at 1500 with height 100 give a center of 1550. A
   * bar height of 168 gives a margin of 2000 - 1550 - 84 = 366. A bar not yet measured counts as
   * 56 dp, and the margin never goes below 0.
   */
  private void applyHorizontalBarAlignment(@NonNull View anchor)
  {
    if (mCockpitHorizontalScroll == null || mCockpitXmbRoot == null
        || mCockpitXmbRoot.getHeight() <= 0 || anchor.getHeight() <= 0)
    {
      return;
    }
    final int[] rootLocation = new int[2];
    final int[] anchorLocation = new int[2];
    mCockpitXmbRoot.getLocationOnScreen(rootLocation);
    anchor.getLocationOnScreen(anchorLocation);
    final int rootBottom = rootLocation[1] + mCockpitXmbRoot.getHeight();
    final int anchorCenterY = anchorLocation[1] + anchor.getHeight() / 2;
    final int desiredVerticalMargin = Math.max(0, rootBottom - anchorCenterY
        - (mCockpitHorizontalScroll.getHeight() > 0 ? mCockpitHorizontalScroll.getHeight() : dpToPx(56.0f, anchor.getContext())) / 2);
    final FrameLayout.LayoutParams scrollParams =
        (FrameLayout.LayoutParams) mCockpitHorizontalScroll.getLayoutParams();
    // The layout params are set only on a change, which avoids a new layout request on every
    // scroll.
    if (scrollParams.bottomMargin != desiredVerticalMargin)
    {
      scrollParams.bottomMargin = desiredVerticalMargin;
      mCockpitHorizontalScroll.setLayoutParams(scrollParams);
    }
  }

  /**
   * Returns false when the bar is empty or the first item refuses focus.
   */
  private boolean focusFirstHorizontalItem()
  {
    if (mCockpitHorizontalItems == null || mCockpitHorizontalItems.getChildCount() == 0)
      return false;
    View first = mCockpitHorizontalItems.getChildAt(0);
    return first != null && first.requestFocus();
  }

  /**
   * On the first item, D-pad left goes back to the category button. Back closes the bar and
   * returns focus. Up and down are consumed so that focus stays in the bar row, and all other keys
   * pass on.
   */
  private void attachHorizontalItemKeyHandler(@NonNull View item, int index)
  {
    item.setOnKeyListener((v, keyCode, event) -> {
      if (event.getAction() != KeyEvent.ACTION_DOWN)
        return false;
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index == 0)
      {
        if (mActiveCockpitAnchor != null)
          mActiveCockpitAnchor.requestFocus();
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
        // The anchor is read before hideHorizontalBar clears it.
        View anchor = mActiveCockpitAnchor;
        hideHorizontalBar();
        if (anchor != null)
          anchor.requestFocus();
        return true;
      }
      return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
    });
  }

  /**
   * Adds three fixed items tagged with strings (3D, POIs, online), then one item per Mode tagged
   * with that Mode, with key indices 0 to 8. The modes, icons and labels arrays are matched by
   * index, so they must keep the same length and order.
   */
  private void populateLayersHorizontalBar()
  {
    Context context = getContext();
    if (context == null || mCockpitHorizontalItems == null)
      return;
    boolean is3dEnabled = Framework.nativeIsFreeRide3dModeEnabled();
    View view3dItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_cockpit_layers, R.string.pref_map_3d_title, true, is3dEnabled, 0);
    view3dItem.setTag(COCKPIT_LAYER_3D_VIEW_TAG);
    TextView label = view3dItem.findViewWithTag(COCKPIT_ITEM_LABEL_TAG);
    // The resource label is replaced by literal text that depends on the 3D state;
    // refreshLayersHorizontalItems sets it the same way.
    if (label != null)
      label.setText(is3dEnabled ? "3D View" : "2D / 3D");
    view3dItem.setOnClickListener(v -> {
      Framework.nativeSetFreeRide3dModeEnabled(!Framework.nativeIsFreeRide3dModeEnabled());
      updateToggle3dButton();
      refreshLayersHorizontalItems();
    });
    attachHorizontalItemKeyHandler(view3dItem, 0);
    mCockpitHorizontalItems.addView(view3dItem);
    boolean showPoisEnabled = PoiLayerController.hasActiveCategories(context);
    View showPoiItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_bookmarks_and_tracks,
        R.string.cockpit_show_pois, true, showPoisEnabled, 0);
    showPoiItem.setTag(COCKPIT_LAYER_SHOW_POIS_TAG);
    // Both dialogs get a refresh callback, so the item state follows what the user picked.
    showPoiItem.setOnClickListener(v -> PoiLayerController.showSelectorDialog(context, this::refreshLayersHorizontalItems));
    attachHorizontalItemKeyHandler(showPoiItem, 1);
    mCockpitHorizontalItems.addView(showPoiItem);
    boolean onlineLayersEnabled = LiveCrowdHazardController.isEnabled(context);
    View onlineItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_xmb_online_layers,
        R.string.cockpit_online_layers_short, true, onlineLayersEnabled, 0);
    onlineItem.setTag(COCKPIT_LAYER_ONLINE_TAG);
    onlineItem.setOnClickListener(v -> LiveCrowdHazardController.showOnlineLayersDialog(context, this::refreshLayersHorizontalItems));
    attachHorizontalItemKeyHandler(onlineItem, 2);
    mCockpitHorizontalItems.addView(onlineItem);
    Mode[] modes = {
        Mode.SUNLIGHT,
        Mode.DRIVING,
        Mode.ISOLINES,
        Mode.OUTDOORS,
        Mode.HIKING,
        Mode.SUBWAY
    };
    int[] layerIcons = {
        app.quadetix.R.drawable.ic_layers_sunlight,
        app.quadetix.R.drawable.ic_layers_driving,
        app.quadetix.R.drawable.ic_layers_isoline,
        app.quadetix.R.drawable.ic_layers_outdoors,
        app.quadetix.R.drawable.ic_layers_hiking,
        app.quadetix.R.drawable.ic_layers_subway
    };
    int[] layerLabels = {
        R.string.button_layer_sunlight,
        R.string.button_layer_driving,
        R.string.button_layer_terrain,
        R.string.button_layer_outdoor,
        R.string.button_layer_hiking,
        R.string.button_layer_subway
    };
    // Mode items continue the key indices after the three fixed items.
    int keyIndex = 3;
    for (int i = 0; i < modes.length; i++)
    {
      final Mode mode = modes[i];
      boolean active = mode.isEnabled(context);
      View item = createCockpitLabeledItem(context, layerIcons[i], layerLabels[i], false, active, 0);
      item.setTag(mode);
      item.setOnClickListener(v -> toggleLayerInPlace(mode));
      attachHorizontalItemKeyHandler(item, keyIndex++);
      mCockpitHorizontalItems.addView(item);
    }
  }

  /**
   * Flips one layer without closing the bar. It also runs the side effects of that layer: the map
   * style sync for outdoors and driving, the activity refresh for sunlight, the layers button
   * marker, the motorcycle badge and the isolines hint. Finally it restyles the open items.
   */
  private void toggleLayerInPlace(@NonNull Mode mode)
  {
    Context context = getContext();
    if (context == null)
      return;
    SharedPropertiesUtils.setLayerMarkerShownForLayerMode(mode);
    mode.setEnabled(context, !mode.isEnabled(context));
    if (mode == Mode.OUTDOORS || mode == Mode.DRIVING)
      ThemeSwitcher.INSTANCE.synchronizeMapStyle(context, true);
    if (mode == Mode.SUNLIGHT && getActivity() instanceof MwmActivity)
      ((MwmActivity) getActivity()).refreshSunlightMode();
    updateLayerButton();
    if (getActivity() instanceof MwmActivity
        && ((MwmActivity) getActivity()).getNavigationController() != null)
    {
      ((MwmActivity) getActivity()).getNavigationController().refreshMotorcycleProfileBadge();
    }
    if (mFrame != null && MwmApplication.from(context).getIsolinesManager().shouldShowNotification())
      Utils.showSnackbar(context, mFrame.getRootView(), R.string.isolines_toast_zooms_1_10);
    refreshLayersHorizontalItems();
  }

  /**
   * Works only while the layers bar is open. It restyles the items in place by their tags instead
   * of rebuilding them, so focus and scroll position are kept.
   */
  private void refreshLayersHorizontalItems()
  {
    Context context = getContext();
    if (context == null || mCockpitHorizontalItems == null
        || mActiveCockpitCategory != CockpitCategory.LAYERS)
    {
      return;
    }
    for (int i = 0; i < mCockpitHorizontalItems.getChildCount(); i++)
    {
      View item = mCockpitHorizontalItems.getChildAt(i);
      Object tag = item.getTag();
      if (tag instanceof Mode)
      {
        boolean active = ((Mode) tag).isEnabled(context);
        item.setSelected(active);
        TextView label = item.findViewWithTag(COCKPIT_ITEM_LABEL_TAG);
        if (label != null)
          label.setTextColor(active ? COCKPIT_TEXT_COLOR_SELECTED : Color.WHITE);
      }
      else if (COCKPIT_LAYER_3D_VIEW_TAG.equals(item.getTag()))
      {
        boolean active = Framework.nativeIsFreeRide3dModeEnabled();
        item.setSelected(active);
        TextView label = item.findViewWithTag(COCKPIT_ITEM_LABEL_TAG);
        if (label != null)
        {
          label.setText(active ? "3D View" : "2D / 3D");
          label.setTextColor(active ? COCKPIT_TEXT_COLOR_SELECTED : Color.WHITE);
        }
      }
      else if (COCKPIT_LAYER_SHOW_POIS_TAG.equals(item.getTag()))
      {
        boolean active = PoiLayerController.hasActiveCategories(context);
        item.setSelected(active);
        TextView label = item.findViewWithTag(COCKPIT_ITEM_LABEL_TAG);
        if (label != null)
          label.setTextColor(active ? COCKPIT_TEXT_COLOR_SELECTED : Color.WHITE);
      }
      else if (COCKPIT_LAYER_ONLINE_TAG.equals(item.getTag()))
      {
        boolean active = LiveCrowdHazardController.isEnabled(context);
        item.setSelected(active);
        TextView label = item.findViewWithTag(COCKPIT_ITEM_LABEL_TAG);
        if (label != null)
          label.setTextColor(active ? COCKPIT_TEXT_COLOR_SELECTED : Color.WHITE);
      }
    }
  }

  /**
   * Builds eight items with key indices 0 to 7: profile, record, voice, hazards, map downloads,
   * settings, share and add place. Toggle items reflect their current state at build time.
   */
  private void populateGearHorizontalBar()
  {
    Context context = getContext();
    if (context == null || mCockpitHorizontalItems == null)
      return;
    UpdateInfo info = MapManager.nativeGetUpdateInfo(null);
    int downloadsPending = (info == null) ? 0 : info.filesCount;
    boolean trackRecordingActive = TrackRecorder.nativeIsTrackRecordingEnabled()
        || Framework.nativeIsSmartGpxRecording();
    Router masterProfile = PoiLayerController.getActiveMasterProfile(context);
    int profileIcon;
    // Vehicle, Bicycle, Pedestrian and Transit get their own icons; any other profile gets the
    // motorcycle icon.
    switch (masterProfile)
    {
      case Vehicle:
        profileIcon = app.quadetix.R.drawable.ic_car;
        break;
      case Bicycle:
        profileIcon = app.quadetix.R.drawable.ic_bike;
        break;
      case Pedestrian:
        profileIcon = app.quadetix.R.drawable.ic_pedestrian;
        break;
      case Transit:
        profileIcon = app.quadetix.R.drawable.ic_layers_subway;
        break;
      default:
        profileIcon = app.quadetix.R.drawable.ic_motorcycle;
        break;
    }
    View profileItem = createCockpitLabeledItem(context, profileIcon,
        R.string.cockpit_profile_short, true, false, 0);
    TextView profileLabel = profileItem.findViewWithTag(COCKPIT_ITEM_LABEL_TAG);
    if (profileLabel != null)
      profileLabel.setText(PoiLayerController.getActiveSubProfileLabel(context, masterProfile));
    profileItem.setContentDescription(context.getString(R.string.cockpit_profile_short));
    // With an MwmActivity host, a tap opens the master profile dialog and notifies navigation of
    // the choice. Otherwise it falls back to the motorcycle sub-profile selector.
    profileItem.setOnClickListener(v -> {
      if (getActivity() instanceof MwmActivity)
      {
        MwmActivity mwmActivity = (MwmActivity) getActivity();
        PoiLayerController.showMasterProfileDialog(mwmActivity, selectedProfile -> {
          NavigationController.notifyMasterProfileChanged(mwmActivity);
          if (profileLabel != null)
            profileLabel.setText(PoiLayerController.getActiveSubProfileLabel(mwmActivity, selectedProfile));
          collapseCockpitMenu();
        });
      }
      else
      {
        showMotorcycleProfileSelectorDialog(context, profileLabel);
      }
    });
    attachHorizontalItemKeyHandler(profileItem, 0);
    mCockpitHorizontalItems.addView(profileItem);
    View recordItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_track_recording_off,
        R.string.cockpit_record_short, true, trackRecordingActive, 0);
    recordItem.setContentDescription(context.getString(R.string.start_track_recording));
    recordItem.setOnClickListener(v -> {
      collapseCockpitMenu();
      if (getActivity() instanceof MwmActivity)
        ((MwmActivity) getActivity()).onTrackRecordingOptionSelected();
    });
    attachHorizontalItemKeyHandler(recordItem, 1);
    mCockpitHorizontalItems.addView(recordItem);
    View voiceItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_cockpit_voice_toggle,
        R.string.cockpit_voice_short, true, app.quadetix.sdk.util.Config.TTS.isEnabled(), 0);
    // Voice and hazards toggle in place: the setting flips, the item is restyled and a short
    // message is shown, without a rebuild.
    voiceItem.setOnClickListener(v -> {
      boolean currentlyEnabled = app.quadetix.sdk.util.Config.TTS.isEnabled();
      boolean newState = !currentlyEnabled;
      app.quadetix.sdk.util.Config.TTS.setEnabled(newState);
      updateCockpitToggleItemVisual(voiceItem, newState);
      app.quadetix.routing.NavigationController.showTemporaryNowMessage(
          newState ? "🔊 Voice ON" : "🔇 Voice OFF", 2500);
    });
    attachHorizontalItemKeyHandler(voiceItem, 2);
    mCockpitHorizontalItems.addView(voiceItem);
    View hazardsItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_cockpit_hazards_toggle,
        R.string.cockpit_hazards_short, true, SharpCurveWarningController.isEnabled(context), 0);
    hazardsItem.setOnClickListener(v -> {
      boolean currentlyEnabled = SharpCurveWarningController.isEnabled(context);
      boolean newState = !currentlyEnabled;
      SharpCurveWarningController.setEnabled(newState);
      if (mSharpCurveWarningController != null)
        mSharpCurveWarningController.refresh();
      updateCockpitToggleItemVisual(hazardsItem, newState);
      app.quadetix.routing.NavigationController.showTemporaryNowMessage(
          newState ? "⚠️ Hazard Alerts ON" : "⚠️ Hazard Alerts OFF", 2500);
    });
    // A long press opens the full hazards dialog. Its callback re-syncs this item and any layers
    // bar state.
    hazardsItem.setOnLongClickListener(v -> {
      LiveCrowdHazardController.showUnifiedHazardsDialog(context, () -> {
        if (mSharpCurveWarningController != null)
          mSharpCurveWarningController.refresh();
        updateCockpitToggleItemVisual(hazardsItem, SharpCurveWarningController.isEnabled(context));
        refreshLayersHorizontalItems();
      });
      return true;
    });
    attachHorizontalItemKeyHandler(hazardsItem, 3);
    mCockpitHorizontalItems.addView(hazardsItem);
    View downloadsItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_download,
        R.string.cockpit_maps_short, true, false, downloadsPending);
    downloadsItem.setContentDescription(context.getString(R.string.download_maps));
    downloadsItem.setOnClickListener(v -> {
      collapseCockpitMenu();
      if (getActivity() instanceof MwmActivity)
        ((MwmActivity) getActivity()).onDownloadMapsOptionSelected();
    });
    attachHorizontalItemKeyHandler(downloadsItem, 4);
    mCockpitHorizontalItems.addView(downloadsItem);
    View settingsItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_settings,
        R.string.settings, true, false, 0);
    settingsItem.setOnClickListener(v -> {
      // Settings is blocked while motion locked. The bar stays open because the check runs before
      // collapse.
      if (checkMotionLockOrNotify())
        return;
      collapseCockpitMenu();
      if (getActivity() instanceof MwmActivity)
        ((MwmActivity) getActivity()).onSettingsOptionSelected();
    });
    attachHorizontalItemKeyHandler(settingsItem, 5);
    mCockpitHorizontalItems.addView(settingsItem);
    View shareItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_share,
        R.string.cockpit_share_short, true, false, 0);
    shareItem.setContentDescription(context.getString(R.string.share_my_location));
    shareItem.setOnClickListener(v -> {
      collapseCockpitMenu();
      if (getActivity() instanceof MwmActivity)
        ((MwmActivity) getActivity()).onShareLocationOptionSelected();
    });
    attachHorizontalItemKeyHandler(shareItem, 6);
    mCockpitHorizontalItems.addView(shareItem);
    View addPlaceItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_plus,
        R.string.cockpit_add_place_short, true, false, 0);
    addPlaceItem.setContentDescription(context.getString(R.string.placepage_add_place_button));
    addPlaceItem.setOnClickListener(v -> {
      collapseCockpitMenu();
      if (getActivity() instanceof MwmActivity)
        ((MwmActivity) getActivity()).onAddPlaceOptionSelected();
    });
    attachHorizontalItemKeyHandler(addPlaceItem, 7);
    mCockpitHorizontalItems.addView(addPlaceItem);
  }

  /**
   * Maps each of the six motorcycle profiles to its display string.
   */
  @NonNull
  private static String getMotorcycleProfileDisplayName(@NonNull Context context, @NonNull Router.MotorcycleProfile profile)
  {
    switch (profile)
    {
      case Fast:
        return context.getString(R.string.motorcycle_profile_fast);
      case Touring:
        return context.getString(R.string.motorcycle_profile_touring);
      case Curvy:
        return context.getString(R.string.motorcycle_profile_curvy);
      case Short:
        return context.getString(R.string.motorcycle_profile_short);
      case Offroad:
        return context.getString(R.string.motorcycle_profile_offroad);
      case HardEnduro:
        return context.getString(R.string.motorcycle_profile_hard_enduro);
    }
    throw new IncompatibleClassChangeError();
  }

  /**
   * The dialog pre-checks the active profile, or the first option if it is not listed. Picking one
   * applies its environment, updates the label and badge, shows a message, then closes both the
   * dialog and the menu.
   */
  private void showMotorcycleProfileSelectorDialog(@NonNull Context context, @Nullable TextView profileLabel)
  {
    final Router.MotorcycleProfile[] options = {
        Router.MotorcycleProfile.Fast,
        Router.MotorcycleProfile.Touring,
        Router.MotorcycleProfile.Curvy,
        Router.MotorcycleProfile.Short,
        Router.MotorcycleProfile.Offroad,
        Router.MotorcycleProfile.HardEnduro
    };
    final CharSequence[] labels = new CharSequence[options.length];
    int checkedItem = 0;
    Router.MotorcycleProfile active = Router.getMotorcycleProfile();
    for (int i = 0; i < options.length; i++)
    {
      labels[i] = getMotorcycleProfileDisplayName(context, options[i]);
      if (options[i] == active)
        checkedItem = i;
    }
    new MaterialAlertDialogBuilder(context, R.style.MwmTheme_AlertDialog)
        .setTitle(R.string.cockpit_profile_short)
        .setSingleChoiceItems(labels, checkedItem, (dialog, which) -> {
          Router.MotorcycleProfile selected = options[which];
          PoiLayerController.applyMotorcycleProfileEnvironment(requireContext(), selected.getType());
          if (profileLabel != null)
            profileLabel.setText(labels[which]);
          if (getActivity() instanceof MwmActivity
              && ((MwmActivity) getActivity()).getNavigationController() != null)
          {
            ((MwmActivity) getActivity()).getNavigationController().refreshMotorcycleProfileBadge();
          }
          app.quadetix.routing.NavigationController.showTemporaryNowMessage(
              "🏍️ Moto Profile: " + labels[which], 2500);
          dialog.dismiss();
          collapseCockpitMenu();
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * Used for items built with tintIcon true, since it recolors the icon as well as the label.
   */
  private void updateCockpitToggleItemVisual(@NonNull View item, boolean active)
  {
    item.setSelected(active);
    ImageView icon = item.findViewWithTag(COCKPIT_ITEM_ICON_TAG);
    if (icon != null)
      icon.setColorFilter(active ? COCKPIT_TEXT_COLOR_SELECTED : Color.WHITE, PorterDuff.Mode.SRC_IN);
    TextView label = item.findViewWithTag(COCKPIT_ITEM_LABEL_TAG);
    if (label != null)
      label.setTextColor(active ? COCKPIT_TEXT_COLOR_SELECTED : Color.WHITE);
  }

  /**
   * Builds eight items with key indices 0 to 7. Most actions close the menu; park, find and
   * save-location run their action first and then collapse.
   */
  private void populateStarHorizontalBar()
  {
    Context context = getContext();
    if (context == null || mCockpitHorizontalItems == null)
      return;
    View loadItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_cockpit_load_route,
        R.string.cockpit_load_route, true, false, 0);
    loadItem.setOnClickListener(v -> {
      collapseCockpitMenu();
      if (getActivity() != null)
        app.quadetix.routing.GpxRouteController.showGpxHubDialog(getActivity());
    });
    attachHorizontalItemKeyHandler(loadItem, 0);
    mCockpitHorizontalItems.addView(loadItem);
    View saveItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_cockpit_save_route,
        R.string.cockpit_save_route, true, false, 0);
    saveItem.setOnClickListener(v -> {
      collapseCockpitMenu();
      if (getActivity() != null)
        app.quadetix.routing.GpxRouteController.showSaveActiveRouteDialog(getActivity());
    });
    attachHorizontalItemKeyHandler(saveItem, 1);
    mCockpitHorizontalItems.addView(saveItem);
    View roundTripItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_cockpit_round_trip,
        R.string.cockpit_round_trip, true, false, 0);
    roundTripItem.setOnClickListener(v -> {
      collapseCockpitMenu();
      if (getActivity() != null)
        app.quadetix.routing.RoundTripGeneratorController.showDialog(getActivity());
    });
    attachHorizontalItemKeyHandler(roundTripItem, 2);
    mCockpitHorizontalItems.addView(roundTripItem);
    View parkItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_cockpit_park_moto,
        R.string.cockpit_park_here, true, false, 0);
    parkItem.setOnClickListener(v -> {
      getParkedMotorcycleController(context).saveParkedLocation();
      collapseCockpitMenu();
    });
    attachHorizontalItemKeyHandler(parkItem, 3);
    mCockpitHorizontalItems.addView(parkItem);
    View findItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_cockpit_find_moto,
        R.string.cockpit_find_moto, true, app.quadetix.sdk.util.Config.hasParkedMotorcycleLocation(), 0);
    findItem.setOnClickListener(v -> {
      getParkedMotorcycleController(context).navigateToParkedLocation();
      collapseCockpitMenu();
    });
    attachHorizontalItemKeyHandler(findItem, 4);
    mCockpitHorizontalItems.addView(findItem);
    View saveLocationItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_cockpit_star_add,
        R.string.cockpit_save_location, true, false, 0);
    saveLocationItem.setOnClickListener(v -> {
      saveCurrentLocationBookmark();
      collapseCockpitMenu();
    });
    attachHorizontalItemKeyHandler(saveLocationItem, 5);
    mCockpitHorizontalItems.addView(saveLocationItem);
    View groupRideItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_xmb_group_ride,
        R.string.cockpit_group_ride,
        true, GroupRideSafetyController.INSTANCE.isGroupRideEnabled(requireContext()), 0);
    groupRideItem.setOnClickListener(v -> {
      collapseCockpitMenu();
      GroupRideSafetyController.INSTANCE.showGroupRideDialog(requireContext());
    });
    attachHorizontalItemKeyHandler(groupRideItem, 6);
    mCockpitHorizontalItems.addView(groupRideItem);
    View bookmarksItem = createCockpitLabeledItem(context, app.quadetix.R.drawable.ic_bookmarks_and_tracks,
        R.string.bookmarks, true, false, 0);
    bookmarksItem.setOnClickListener(v -> {
      collapseCockpitMenu();
      mMapButtonClickListener.onMapButtonClick(MapButtons.bookmarks);
    });
    attachHorizontalItemKeyHandler(bookmarksItem, 7);
    mCockpitHorizontalItems.addView(bookmarksItem);
  }

  @NonNull
  private ParkedMotorcycleController getParkedMotorcycleController(@NonNull Context context)
  {
    if (mParkedMotorcycleController == null)
      mParkedMotorcycleController = new ParkedMotorcycleController(context);
    return mParkedMotorcycleController;
  }

  /**
   * Uses the last saved location, not a new fix. Without one, it shows a toast and adds nothing.
   */
  private void saveCurrentLocationBookmark()
  {
    Context context = getContext();
    if (context == null)
      return;
    Location location = app.quadetix.MwmApplication.from(context).getLocationHelper().getSavedLocation();
    if (location == null)
    {
      android.widget.Toast.makeText(context, app.quadetix.R.string.unknown_current_position,
          android.widget.Toast.LENGTH_SHORT).show();
      return;
    }
    BookmarkManager.INSTANCE.addNewBookmark(location.getLatitude(), location.getLongitude());
    android.widget.Toast.makeText(context, app.quadetix.R.string.cockpit_location_saved,
        android.widget.Toast.LENGTH_SHORT).show();
  }

  /**
   * Builds a focusable FrameLayout at least 72 by 56 dp holding a centered column. The column has
   * a 30 dp icon and an 11 sp bold label, single-line and ellipsized past 76 dp. The icon and
   * label tags let callers find the parts later. The icon is tinted only when tintIcon is set, but
   * the label color always follows active.
   */
  @NonNull
  private View createCockpitLabeledItem(@NonNull Context context, @DrawableRes int iconRes,
                                        @StringRes int labelRes, boolean tintIcon, boolean active, int badgeCount)
  {
    final int dockItemWidth = dpToPx(72.0f, context);
    final int dockItemHeight = dpToPx(56.0f, context);
    final int iconPadding = dpToPx(10.0f, context);
    final int iconPaddingVertical = dpToPx(6.0f, context);
    final int iconSize = dpToPx(30.0f, context);
    FrameLayout item = new FrameLayout(context);
    item.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    item.setMinimumWidth(dockItemWidth);
    item.setMinimumHeight(dockItemHeight);
    item.setPadding(iconPadding, iconPaddingVertical, iconPadding, iconPaddingVertical);
    item.setBackgroundResource(app.quadetix.R.drawable.bg_cockpit_item_focus);
    item.setFocusable(true);
    item.setClickable(true);
    item.setSelected(active);
    item.setContentDescription(context.getString(labelRes));

    LinearLayout column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    column.setLayoutParams(columnParams);

    ImageView icon = new ImageView(context);
    icon.setTag(COCKPIT_ITEM_ICON_TAG);
    icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    icon.setImageResource(iconRes);
    if (tintIcon)
      icon.setColorFilter(active ? COCKPIT_TEXT_COLOR_SELECTED : Color.WHITE, PorterDuff.Mode.SRC_IN);
    column.addView(icon);

    TextView label = new TextView(context);
    label.setTag(COCKPIT_ITEM_LABEL_TAG);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    labelParams.topMargin = dpToPx(2.0f, context);
    label.setLayoutParams(labelParams);
    label.setText(labelRes);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    label.setSingleLine(true);
    label.setEllipsize(TextUtils.TruncateAt.END);
    label.setMaxWidth(dpToPx(76.0f, context));
    label.setTextColor(active ? COCKPIT_TEXT_COLOR_SELECTED : Color.WHITE);
    column.addView(label);
    item.addView(column);

    // A badge is added only for a positive count, placed at the top end corner.
    if (badgeCount > 0)
    {
      TextView badge = new TextView(context);
      FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
      badge.setLayoutParams(badgeParams);
      badge.setBackgroundResource(app.quadetix.R.drawable.bg_cockpit_badge_red);
      badge.setPadding(dpToPx(4.0f, context), 0, dpToPx(4.0f, context), 0);
      badge.setText(String.valueOf(badgeCount));
      badge.setTextColor(Color.WHITE);
      badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.0f);
      badge.setTypeface(Typeface.DEFAULT_BOLD);
      badge.setIncludeFontPadding(false);
      item.addView(badge);
    }
    return item;
  }

  /**
   * Does nothing in layouts without the vertical column.
   */
  public void toggleCockpitMenu()
  {
    if (mCockpitVerticalScroll == null)
      return;
    setCockpitMenuExpanded(mCockpitVerticalScroll.getVisibility() != View.VISIBLE);
  }

  /**
   * The bar is always hidden; the vertical column is collapsed only if it was open.
   */
  public void collapseCockpitMenu()
  {
    hideHorizontalBar();
    if (isCockpitMenuExpanded())
      setCockpitMenuExpanded(false);
  }

  /**
   * Counts as expanded when either the vertical column or the horizontal bar is visible.
   */
  public boolean isCockpitMenuExpanded()
  {
    return (mCockpitVerticalScroll != null && mCockpitVerticalScroll.getVisibility() == View.VISIBLE)
        || (mCockpitHorizontalScroll != null && mCockpitHorizontalScroll.getVisibility() == View.VISIBLE);
  }

  /**
   * Takes raw screen coordinates. The open bar counts as part of the dock.
   */
  boolean isTouchInsideCockpitDock(float rawX, float rawY)
  {
    return isPointInsideVisibleView(mCockpitDockContainer, rawX, rawY)
        || isPointInsideVisibleView(mCockpitHorizontalScroll, rawX, rawY);
  }

  /**
   * Edges are inclusive. For example, a view at (100, 200) sized 50 by 40 contains every x from
   * 100 to 150 and every y from 200 to 240. Views that are hidden or not laid out contain nothing.
   */
  private static boolean isPointInsideVisibleView(@Nullable View view, float rawX, float rawY)
  {
    if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0)
      return false;
    final int[] location = new int[2];
    view.getLocationOnScreen(location);
    return rawX >= location[0] && rawX <= location[0] + view.getWidth()
        && rawY >= location[1] && rawY <= location[1] + view.getHeight();
  }

  /**
   * Returns false when the fragment is not added, which avoids reading resources without a
   * context.
   */
  private boolean isLandscape()
  {
    return isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * Opening the menu collapses the search wheel, and closing it hides the bar. In landscape, the
   * activity's turn container is hidden while the menu is open. The left column isolation is then
   * recomputed.
   */
  private void setCockpitMenuExpanded(boolean expanded)
  {
    if (mCockpitVerticalScroll == null)
      return;
    if (expanded && mSearchWheel != null && mSearchWheel.isExpanded())
      mSearchWheel.collapse();
    if (!expanded)
      hideHorizontalBar();
    mIsCockpitMenuExpanded = expanded;
    mCockpitVerticalScroll.setVisibility(expanded ? View.VISIBLE : View.GONE);
    setActivityTurnContainerHiddenForMenu(expanded && isLandscape());
    updateLeftControlsIsolation();
  }

  /**
   * An expanding wheel closes an open menu, so the two never stay open together.
   */
  private void onSearchWheelStateChanged(boolean expanded)
  {
    mIsSearchWheelExpanded = expanded;
    if (expanded && mIsCockpitMenuExpanded)
      collapseCockpitMenu();
    updateLeftControlsIsolation();
  }

  // Returns true if the button belongs to the left column of the dock layout.
  private boolean isLeftColumnButton(@NonNull MapButtons button)
  {
    // Landscape has three left-column buttons, portrait has six.
    if (isLandscape())
      return button == MapButtons.quickPoi || button == MapButtons.zoom || button == MapButtons.rainLock;
    return button == MapButtons.quickPoi
        || button == MapButtons.myPosition
        || button == MapButtons.zoom
        || button == MapButtons.toggle3d
        || button == MapButtons.rainLock
        || button == MapButtons.compass;
  }

  // Applies visibility and touch isolation for a single button in the left column.
  private static void setIsolatedViewHidden(@Nullable View view, boolean hidden)
  {
    if (view == null)
      return;

    if (hidden)
    {
      // INVISIBLE keeps the view's space in the layout.
      view.setVisibility(View.INVISIBLE);
    }

    // Unhiding only re-enables the view; visibility must be restored by the caller through
    // showButton or setVisibility. Only direct children are disabled.
    view.setEnabled(!hidden);
    if (view instanceof ViewGroup)
    {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++)
        group.getChildAt(i).setEnabled(!hidden);
    }
  }

  /**
   * Hiding applies only in portrait; in landscape the buttons are always restored. When restoring,
   * visibility is re-derived from showButton and the customization rather than forced visible.
   */
  private void updateRightColumnIsolation(boolean hidden, @Nullable View bottomMyPosition,
      @Nullable View toggle3d, @Nullable View compass)
  {
    if (hidden && !isLandscape())
    {
      setIsolatedViewHidden(bottomMyPosition, true);
      setIsolatedViewHidden(toggle3d, true);
      setIsolatedViewHidden(compass, true);
      setIsolatedViewHidden(mAltitudeTelemetryBox, true);
      setActivityCompassHidden(true);
      return;
    }
    setIsolatedViewHidden(bottomMyPosition, false);
    setIsolatedViewHidden(toggle3d, false);
    setIsolatedViewHidden(compass, false);
    setIsolatedViewHidden(mAltitudeTelemetryBox, false);
    if (mAltitudeTelemetryBox != null)
      UiUtils.showIf(CockpitLayoutCustomizer.isVisible(requireContext(), "alt"), mAltitudeTelemetryBox);
    showButton(true, MapButtons.myPosition);
    showButton(true, MapButtons.toggle3d);
    showButton(true, MapButtons.compass);
    setActivityCompassHidden(!CockpitLayoutCustomizer.isVisible(requireContext(), "compass"));
  }

  /**
   * Does nothing if the state is unchanged. Opening the place page collapses the menu and the
   * search wheel before the isolation is recomputed.
   */
  void setPlacePageVisible(boolean visible)
  {
    if (mIsPlacePageVisible == visible)
      return;

    mIsPlacePageVisible = visible;
    if (visible)
    {
      if (mIsCockpitMenuExpanded)
        collapseCockpitMenu();
      if (mSearchWheel != null && mSearchWheel.isExpanded())
        mSearchWheel.collapse();
    }
    updateLeftControlsIsolation();
  }

  /**
   * The place page counts as visible if the routing flag says so or a map object is selected.
   */
  private void syncPlacePageVisibility()
  {
    final boolean routingPlacePage = mRoutingPlanViewModel != null
        && Boolean.TRUE.equals(mRoutingPlanViewModel.getIsPlacePageActive().getValue());
    final boolean selectedPlacePage = mPlacePageViewModel != null
        && mPlacePageViewModel.getMapObject().getValue() != null;
    setPlacePageVisible(routingPlacePage || selectedPlacePage);
  }

  /**
   * Applies to dock layouts only. It hides and disables the cockpit and column buttons under
   * whichever overlay is on top, checking the place page, then the search wheel, then the menu.
   * With none open, it restores them through showButton so that the visibility rules apply again.
   */
  private void updateLeftControlsIsolation()
  {
    if (mCockpitDockContainer == null || mButtonsMap == null)
      return;
    final View quickPoiButton = mButtonsMap.get(MapButtons.quickPoi);
    final View bottomMyPosition = mButtonsMap.get(MapButtons.myPosition);
    final View zoomButtons = mButtonsMap.get(MapButtons.zoom);
    final View toggle3d = mButtonsMap.get(MapButtons.toggle3d);
    final View rainLockButton = mButtonsMap.get(MapButtons.rainLock);
    final View compassButton = mButtonsMap.get(MapButtons.compass);
    if (mIsPlacePageVisible)
    {
      // Place page is open: hide the dock and the left column.
      setIsolatedViewHidden(mCockpitXmbRoot, true);
      setIsolatedViewHidden(mCockpitDockContainer, true);
      setIsolatedViewHidden(quickPoiButton, true);
      setIsolatedViewHidden(zoomButtons, true);
      setIsolatedViewHidden(rainLockButton, true);
      if (mSearchWheel != null)
        mSearchWheel.show(false);
      updateRightColumnIsolation(true, bottomMyPosition, toggle3d, compassButton);
      return;
    }
    if (mIsSearchWheelExpanded)
    {
      // SearchWheel expanded: hide the cockpit, quick_poi stays visible
      setIsolatedViewHidden(mCockpitXmbRoot, true);
      setIsolatedViewHidden(zoomButtons, true);
      setIsolatedViewHidden(rainLockButton, true);
      setIsolatedViewHidden(quickPoiButton, false);
      if (quickPoiButton != null)
        quickPoiButton.setVisibility(View.VISIBLE);
      updateRightColumnIsolation(true, bottomMyPosition, toggle3d, compassButton);
      return;
    }
    // With the menu open, the dock is forced visible while the left column and right portrait
    // buttons are hidden.
    if (mIsCockpitMenuExpanded)
    {
      setIsolatedViewHidden(mCockpitXmbRoot, false);
      if (mCockpitXmbRoot != null)
        mCockpitXmbRoot.setVisibility(View.VISIBLE);
      setIsolatedViewHidden(mCockpitDockContainer, false);
      mCockpitDockContainer.setVisibility(View.VISIBLE);
      setIsolatedViewHidden(quickPoiButton, true);
      setIsolatedViewHidden(zoomButtons, true);
      setIsolatedViewHidden(rainLockButton, true);
      updateRightColumnIsolation(true, bottomMyPosition, toggle3d, compassButton);
      return;
    }
    setIsolatedViewHidden(mCockpitXmbRoot, false);
    setIsolatedViewHidden(mCockpitDockContainer, false);
    // Outside navigation layout mode, the bottom-hidden flag also hides the cockpit root, matching
    // setBottomButtonsHidden.
    boolean columnAllowed = true;
    if (!isNavigationLayoutMode() && mMapButtonsViewModel != null
        && Boolean.TRUE.equals(mMapButtonsViewModel.getBottomButtonsHidden().getValue()))
      columnAllowed = false;
    if (mCockpitXmbRoot != null)
      UiUtils.showIf(columnAllowed, mCockpitXmbRoot);
    mCockpitDockContainer.setVisibility(View.VISIBLE);
    setIsolatedViewHidden(quickPoiButton, false);
    setIsolatedViewHidden(zoomButtons, false);
    setIsolatedViewHidden(rainLockButton, false);
    // setIsolatedViewHidden only re-enabled these buttons, so showButton re-derives their
    // visibility.
    showButton(true, MapButtons.quickPoi);
    showButton(true, MapButtons.zoom);
    showButton(true, MapButtons.rainLock);
    updateRightColumnIsolation(false, bottomMyPosition, toggle3d, compassButton);
    updateButtonsVisibility();
  }

  /**
   * Converts map angle radians to degrees for the view. For example, a value of pi/2 gives 90.
   */
  private void updateCompassNeedleRotation(double angleRadians)
  {
    if (mCompassNeedle == null)
      return;
    mCompassNeedle.setRotation((float) Math.toDegrees(angleRadians));
  }

  /**
   * The activity helpers below do nothing unless the host is an MwmActivity, and the navigation
   * ones also need its controller to exist.
   */
  private void setActivityCompassOnLeft(boolean left)
  {
    Activity activity = getActivity();
    if (activity instanceof MwmActivity)
      ((MwmActivity) activity).setCompassOnLeft(left);
  }

  private void setActivityCompassHidden(boolean hidden)
  {
    Activity activity = getActivity();
    if (activity instanceof MwmActivity)
      ((MwmActivity) activity).setCompassHidden(hidden);
  }

  private void setActivityTurnContainerHiddenForMenu(boolean hidden)
  {
    Activity activity = getActivity();
    if (activity instanceof MwmActivity)
    {
      app.quadetix.routing.NavigationController controller =
          ((MwmActivity) activity).getNavigationController();
      if (controller != null)
        controller.setTurnContainerHiddenForMenu(hidden);
    }
  }

  private void setActivityPortraitTelemetryHiddenForMenu(boolean hidden)
  {
    Activity activity = getActivity();
    if (activity instanceof MwmActivity)
    {
      app.quadetix.routing.NavigationController controller =
          ((MwmActivity) activity).getNavigationController();
      if (controller != null)
        controller.setPortraitTelemetryHiddenForMenu(hidden);
    }
  }

  /**
   * Sends the screen Y of the topmost visible left-column child, skipping the search frame, to
   * navigation as the telemetry bottom anchor. For example, children at 1400, 1560 and 1700 send
   * 1400. It is skipped in landscape, while the menu or wheel is open, and while the column is
   * lifted or hidden.
   */
  private void syncPortraitTelemetryAnchor()
  {
    if (isLandscape() || !(mInnerLeftButtonsFrame instanceof ViewGroup))
      return;
    final ViewGroup leftStack = (ViewGroup) mInnerLeftButtonsFrame;
    if (mIsCockpitMenuExpanded || mIsSearchWheelExpanded || mInnerLeftButtonsFrame.getTranslationY() != 0
        || mInnerLeftButtonsFrame.getVisibility() != View.VISIBLE)
    {
      return;
    }
    int minScreenTop = Integer.MAX_VALUE;
    int[] firstColumnPos = new int[2];
    for (int i = 0; i < leftStack.getChildCount(); i++)
    {
      final View child = leftStack.getChildAt(i);
      if (child.getId() == R.id.search_button_frame || child.getVisibility() != View.VISIBLE
          || child.getHeight() <= 0)
        continue;
      child.getLocationOnScreen(firstColumnPos);
      // Children at or above the screen top (Y of 0 or less) are left out.
      if (firstColumnPos[1] > 0)
        minScreenTop = Math.min(minScreenTop, firstColumnPos[1]);
    }
    if (minScreenTop == Integer.MAX_VALUE)
      return;
    Activity activity = getActivity();
    if (activity instanceof MwmActivity)
    {
      app.quadetix.routing.NavigationController controller =
          ((MwmActivity) activity).getNavigationController();
      if (controller != null)
        controller.setPortraitTelemetryBottomAnchorScreenY(minScreenTop);
    }
  }

  private void clearActivityCompassAnchor()
  {
    Activity activity = getActivity();
    if (activity instanceof MwmActivity)
      ((MwmActivity) activity).clearCompassAnchor();
  }

  /**
   * A touch counts if it lands on a rain lock whitelisted view or on the search wheel's quick POI
   * controls.
   */
  public boolean isTouchOnQuickPoiControls(float rawX, float rawY)
  {
    if (mRainLockController != null && mRainLockController.isTouchOnWhitelistedView(rawX, rawY))
      return true;
    return mSearchWheel != null && mSearchWheel.isTouchOnQuickPoiControls(rawX, rawY);
  }

  boolean isMotionLocked()
  {
    return mMotionSafetyLockController != null && mMotionSafetyLockController.isMotionLocked();
  }

  /**
   * Returns true, with a toast when a context exists, if the action must be refused because of the
   * motion lock. Otherwise it returns false.
   */
  boolean checkMotionLockOrNotify()
  {
    if (!isMotionLocked())
      return false;
    Context context = getContext();
    if (context != null)
      Toast.makeText(context, R.string.motion_safety_lock_toast, Toast.LENGTH_SHORT).show();
    return true;
  }

  /**
   * Dims the menu and gear buttons to 45% opacity while locked, and closes an open gear bar so
   * that its items cannot be used.
   */
  private void updateMenuButtonMotionLockState(boolean locked)
  {
    final float alpha = locked ? 0.45f : 1.0f;
    final View menuButton = mButtonsMap != null ? mButtonsMap.get(MapButtons.menu) : null;
    if (menuButton != null)
      menuButton.setAlpha(alpha);
    if (mCockpitGearButton != null)
      mCockpitGearButton.setAlpha(alpha);
    if (locked && mActiveCockpitCategory == CockpitCategory.GEAR)
      hideHorizontalBar();
  }

  /**
   * The static reference is cleared only if it still points here, so a newer instance that already
   * started keeps its slot. Location listeners are removed and the blinking animation is stopped.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (sActiveInstance != null && sActiveInstance.get() == this)
      sActiveInstance = null;

    if (mFreeRideSpeedController != null)
    {
      MwmApplication.from(requireContext()).getLocationHelper().removeListener(mFreeRideSpeedController);
      mFreeRideSpeedController.onStop();
    }
    if (mSharpCurveWarningController != null)
    {
      MwmApplication.from(requireContext()).getLocationHelper().removeListener(mSharpCurveWarningController);
      mSharpCurveWarningController.onStop();
    }
    if (mMotionSafetyLockController != null)
    {
      MwmApplication.from(requireContext()).getLocationHelper().removeListener(mMotionSafetyLockController);
      mMotionSafetyLockController.onStop();
    }
    if (mSpeedAdaptiveVolumeController != null)
    {
      MwmApplication.from(requireContext()).getLocationHelper().removeListener(mSpeedAdaptiveVolumeController);
      mSpeedAdaptiveVolumeController.onStop();
    }

    if (mMapAngleListener != null)
      app.quadetix.sdk.Map.setMapAngleListener(null);
    if (mBlinkingAnimator != null)
    {
      mBlinkingAnimator.cancel();
      mBlinkingAnimator = null;
    }
  }

  /**
   * Destroys the helper controllers and resets the overlay flags. It restores activity elements if
   * a menu or wheel had hidden them, and detaches the rain lock, fuel range and weather views. It
   * drops every view reference before super, so later calls find nulls and return early.
   */
  @Override
  public void onDestroyView()
  {
    if (mFreeRideSpeedController != null)
    {
      mFreeRideSpeedController.destroy();
      mFreeRideSpeedController = null;
    }
    if (mSharpCurveWarningController != null)
    {
      mSharpCurveWarningController.destroy();
      mSharpCurveWarningController = null;
    }
    if (mMotionSafetyLockController != null)
    {
      mMotionSafetyLockController.destroy();
      mMotionSafetyLockController = null;
    }
    if (mSpeedAdaptiveVolumeController != null)
    {
      mSpeedAdaptiveVolumeController.destroy();
      mSpeedAdaptiveVolumeController = null;
    }

    if (mSearchWheel != null)
      mSearchWheel.setStateListener(null);
    // The activity compass, telemetry and turn container are restored only if an open menu or wheel
    // had hidden them.
    if (mIsSearchWheelExpanded || mIsCockpitMenuExpanded)
    {
      setActivityCompassHidden(false);
      setActivityPortraitTelemetryHiddenForMenu(false);
      setActivityTurnContainerHiddenForMenu(false);
    }
    mIsSearchWheelExpanded = false;
    mIsCockpitMenuExpanded = false;
    mIsPlacePageVisible = false;

    if (mRainLockController != null)
    {
      mRainLockController.detachWhitelistedViews(mCockpitHamburgerButton, mCockpitHorizontalScroll);
      mRainLockController.detachViews(mRainLockButton, mRainLockBanner);
      mRainLockController = null;
    }
    if (mFuelRangeController != null)
    {
      mFuelRangeController.detachFullTankButton(mFullTankButton);
      mFuelRangeController = null;
    }
    if (mMapAngleListener != null)
      app.quadetix.sdk.Map.setMapAngleListener(null);
    mCompassButton = null;
    mCompassNeedle = null;
    mAltitudeTelemetryBox = null;
    mMapAngleListener = null;
    clearActivityCompassAnchor();
    mFullTankButton = null;
    if (mToggle3dButton != null && getContext() != null)
      RouteWeatherController.getInstance(requireContext()).detachWeatherWidget(mToggle3dButton);
    mToggle3dButton = null;
    mRainLockButton = null;
    mRainLockBanner = null;
    mCockpitXmbRoot = null;
    mCockpitDockContainer = null;
    if (mCockpitVerticalScroll != null)
      requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(mCockpitScrollListener);
    mCockpitVerticalScroll = null;
    mCockpitHorizontalScroll = null;
    mCockpitHorizontalItems = null;
    mCockpitHamburgerButton = null;
    mCockpitSearchButton = null;
    mCockpitStarButton = null;
    mCockpitLayersButton = null;
    mCockpitGearButton = null;
    mActiveCockpitCategory = null;
    mActiveCockpitAnchor = null;
    mParkedMotorcycleController = null;
    super.onDestroyView();
  }

  /**
   * A null option resets the wheel; other options are ignored here.
   */
  void onSearchOptionChange(SearchWheel.SearchOption option)
  {
    if (option == null)
    {
      mSearchWheel.reset();
    }
  }

  void updateNavMyPositionButton(int newMode)
  {
    if (mNavMyPosition != null)
      mNavMyPosition.update(newMode);
  }

  /**
   * The result is truncated to an int. For example, a translation of -120.6 with a top of 50 gives
   * -70.6, which becomes -70.
   */
  private int getViewTopOffset(float translation, @NonNull View button)
  {
    return (int) (translation + button.getTop());
  }

  void updateToggle3dButton()
  {
  }

  /**
   * Each category is a vertical dock button with its own horizontal bar, built by the matching
   * populate method.
   */
  private enum CockpitCategory
  {
    GEAR,
    LAYERS,
    STAR
  }
}
