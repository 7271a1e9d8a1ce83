/*
 * Drives the quick-POI wheel on the map: a button expands or collapses a layout of five slot
 * buttons, and each slot routes to a bookmark, to a saved GPX route or to the closest place of a
 * category. The expansion state lives in mIsExpanded. toggleSearchLayout flips it and runs a zoom
 * animation; when the animation ends, refreshSearchVisibility syncs the slot and interceptor
 * visibility and schedules an auto-close after five seconds. The search layout is looked up lazily
 * by initSearchLayout, which most view methods call first. Slot icons, labels and actions come
 * from QuickPoiCustomizer, and a static weak reference lets notifyQuickPoiSlotsChanged refresh the
 * latest instance.
 */
package app.quadetix.maplayer;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.AnimatorRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.widget.ImageViewCompat;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.routing.GpxRouteController;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.util.concurrency.UiThread;
import app.quadetix.util.Graphics;
import app.quadetix.util.UiUtils;

import java.lang.ref.WeakReference;

public class SearchWheel implements View.OnClickListener
{
  /**
   * The position of an id in this array is the slot index passed to QuickPoiCustomizer and
   * onSlotClick, so the order matters. DEFAULT_SLOT_CATEGORIES holds one key per position, in the
   * same order.
   */
  public static final int[] SLOT_VIEW_IDS = {R.id.search_fuel, R.id.search_parking, R.id.search_eat, R.id.search_food,
                                             R.id.search_atm};
  public static final String[] DEFAULT_SLOT_CATEGORIES = {"fuel", "parking", "eat", "food", "atm"};
  /**
   * resolveCategoryEmoji has a case for every key in this list.
   */
  public static final String[] FALLBACK_OFFICIAL_CATEGORIES = {
      "fuel",      "parking", "eat",       "food",      "atm",           "bank",     "hotel", "tourism",
      "shopping",  "water",   "hospital",  "pharmacy",  "toilet",        "police",   "post",  "wifi",
      "transport", "rv",      "nightlife", "entertainment", "children", "secondhand", "recycling"
  };

  /**
   * A fixed slot set used for hit-testing and visibility. Each constant ties together a slot view
   * id, a category string resource, a category key and an emoji.
   */
  public enum SearchOption
  {
    FUEL(R.id.search_fuel, R.string.category_fuel, "fuel", "⛽"), PARKING(R.id.search_parking, R.string.category_parking,
                                                                          "parking", "🅿️"),
    EAT(R.id.search_eat, R.string.category_eat, "eat", "🍽️"),
    FOOD(R.id.search_food, R.string.category_food, "food", "🛒"),
    ATM(R.id.search_atm, R.string.category_atm, "atm", "🏧");

    @IdRes
    public final int mResId;
    @StringRes
    public final int mQueryId;
    @NonNull
    public final String mCategoryKey;
    @NonNull
    public final String mEmoji;

    SearchOption(@IdRes int resId, @StringRes int queryId, @NonNull String categoryKey, @NonNull String emoji)
    {
      mResId = resId;
      mQueryId = queryId;
      mCategoryKey = categoryKey;
      mEmoji = emoji;
    }
  }

  @NonNull
  public final View mFrame;
  @Nullable
  public View mSearchLayout;
  @NonNull
  public final ImageView mSearchButton;
  @Nullable
  public final View mTouchInterceptor;
  @Nullable
  public StateListener mStateListener;

  /**
   * Holds the most recently constructed wheel, and each new instance replaces it. The reference is
   * weak, so the static notifier does not keep the wheel reachable.
   */
  @Nullable
  public static WeakReference<SearchWheel> sActiveInstance;

  /**
   * The flag flips at the start of each toggle, before the animation runs, so it always shows the
   * target state.
   */
  public boolean mIsExpanded;
  /**
   * When this is set, show() leaves the search button's visibility alone.
   */
  public boolean mHideSearchButton;

  /**
   * The auto-close task, posted by refreshSearchVisibility. The early return below stops a stale
   * run from toggling a collapsed wheel open again.
   */
  public final Runnable mCloseRunnable = new Runnable() {
    @Override
    public void run()
    {
      // Do not collapse when already collapsed.
      if (!mIsExpanded)
        return;
      toggleSearchLayout();
    }
  };

  /**
   * Registers this wheel as the active instance and prefers btn_quick_poi over btn_search as the
   * button. A long press collapses the wheel first and then opens the customizer dialog, which
   * refreshes the slot buttons once the user applies changes. Calling refreshSearchVisibility here
   * also wires the slots and hides them, because mIsExpanded starts false.
   */
  public SearchWheel(@NonNull final View frame)
  {
    mFrame = frame;
    sActiveInstance = new WeakReference<>(this);
    mTouchInterceptor = frame.findViewById(R.id.touch_interceptor);
    if (mTouchInterceptor != null)
      mTouchInterceptor.setOnClickListener(this);

    ImageView btn = frame.findViewById(R.id.btn_quick_poi);
    if (btn == null)
      btn = frame.findViewById(R.id.btn_search);
    mSearchButton = btn;
    mSearchButton.setOnClickListener(this);
    mSearchButton.setOnLongClickListener(v -> {
      if (mIsExpanded)
        collapse();
      showQuickPoiCustomizerDialog(frame.getContext(), this::refreshSlotButtons);
      return true;
    });

    resetSearchButtonImage();
    refreshSearchVisibility();
  }

  /**
   * Looks up search_frame once and caches it. The method returns false while the frame lacks that
   * view, so callers bail out. Slot click listeners are wired only on the first successful lookup.
   */
  public final boolean initSearchLayout()
  {
    if (mSearchLayout != null)
      return true;
    mSearchLayout = mFrame.findViewById(R.id.search_frame);
    if (mSearchLayout == null)
      return false;

    // On short screens, pivot the layout at its left-center.
    final DisplayMetrics metrics = new DisplayMetrics();
    @SuppressWarnings("ConstantConditions")
    final WindowManager wm = (WindowManager) mFrame.getContext().getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(metrics);
    // Converts the screen height to dp. For example, 720 px at density 2.0 gives 360, which is
    // under 400, so the pivot moves to the left edge at mid-height and the zoom grows from there.
    int screenHeightAdjusted = Math.round(metrics.heightPixels / metrics.density);
    if (screenHeightAdjusted < 400)
    {
      // Waits for layout because the measured height is still zero before the view has been
      // measured.
      UiUtils.waitLayout(mSearchLayout, () -> {
        mSearchLayout.setPivotX(0);
        mSearchLayout.setPivotY(mSearchLayout.getMeasuredHeight() / 2f);
      });
    }

    for (int slotViewId : SLOT_VIEW_IDS)
      mFrame.findViewById(slotViewId).setOnClickListener(this);

    refreshSlotButtons();

    return true;
  }

  /**
   * Does nothing until the layout is found. Index i follows SLOT_VIEW_IDS order; views that are
   * not ImageView are skipped, and each icon is tinted white after it is set.
   */
  public void refreshSlotButtons()
  {
    if (mSearchLayout == null)
      return;
    final Context context = mFrame.getContext();
    for (int i = 0; i < SLOT_VIEW_IDS.length; i++)
    {
      final View child = mSearchLayout.findViewById(SLOT_VIEW_IDS[i]);
      if (!(child instanceof ImageView))
        continue;

      final ImageView imageView = (ImageView)child;
      imageView.setImageResource(QuickPoiCustomizer.resolveSlotIconRes(context, i));
      ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(Color.WHITE));
      imageView.setContentDescription(QuickPoiCustomizer.resolveSlotLabel(context, i));
    }
  }

  /**
   * Posts the refresh to the UI thread. It does nothing if no wheel was ever created or the weak
   * reference has been cleared.
   */
  public static void notifyQuickPoiSlotsChanged()
  {
    final SearchWheel wheel = sActiveInstance != null ? sActiveInstance.get() : null;
    if (wheel != null)
      UiThread.run(wheel::refreshSlotButtons);
  }

  public void setStateListener(@Nullable StateListener stateListener)
  {
    mStateListener = stateListener;
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean isExpanded()
  {
    return mIsExpanded;
  }

  /**
   * Cancels the pending auto-close before toggling, so the timer cannot act on a later state.
   */
  public void collapse()
  {
    if (!mIsExpanded)
      return;

    UiThread.cancelDelayedTasks(mCloseRunnable);
    toggleSearchLayout();
  }

  /**
   * The layout is shown only when show is true and the wheel is expanded; show set to false always
   * hides it.
   */
  public void show(boolean show)
  {
    if (!mHideSearchButton)
      UiUtils.showIf(show, mSearchButton);

    if (initSearchLayout())
      UiUtils.showIf(show && mIsExpanded, mSearchLayout);
  }

  /**
   * Collapses at once with no animation. The layout becomes invisible rather than gone, and the
   * listener is notified only if the wheel was expanded.
   */
  public void reset()
  {
    final boolean isExpanded = mIsExpanded;
    UiThread.cancelDelayedTasks(mCloseRunnable);
    mIsExpanded = false;
    if (mSearchLayout != null)
      UiUtils.invisible(mSearchLayout);
    if (mTouchInterceptor != null)
      UiUtils.hide(mTouchInterceptor);
    resetSearchButtonImage();
    if (isExpanded)
      notifyStateChanged();
  }

  public void onResume()
  {
    resetSearchButtonImage();
    refreshSlotButtons();
  }

  /**
   * Hit-tests screen coordinates. The button matches whenever it is visible; the slot views match
   * only while the wheel is expanded and the layout is visible.
   */
  public boolean isTouchOnQuickPoiControls(float x, float y)
  {
    if (isPointInsideVisibleView(mSearchButton, x, y))
      return true;

    if (!mIsExpanded || mSearchLayout == null || mSearchLayout.getVisibility() != View.VISIBLE)
      return false;

    for (SearchOption option : SearchOption.values())
    {
      if (isPointInsideVisibleView(mSearchLayout.findViewById(option.mResId), x, y))
        return true;
    }
    return false;
  }

  /**
   * Edges are inclusive: a 100x50 view located at (10,20) accepts x from 10 to 110 and y from 20
   * to 70. Views that are hidden or have no size never match.
   */
  public static boolean isPointInsideVisibleView(@Nullable View view, float x, float y)
  {
    if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0)
      return false;

    final int[] loc = new int[2];
    view.getLocationOnScreen(loc);
    return x >= loc[0] && x <= loc[0] + view.getWidth() && y >= loc[1] && y <= loc[1] + view.getHeight();
  }

  /**
   * When expanding, this refreshes the slot icons and shows the layout before the zoom-in. When
   * collapsing, the layout stays visible during the zoom-out, and refreshSearchVisibility hides it
   * when the animation ends.
   */
  public final void toggleSearchLayout()
  {
    if (!initSearchLayout())
      return;

    @AnimatorRes
    final int animId;
    if (mIsExpanded)
    {
      animId = R.animator.show_zoom_out_alpha;
    }
    else
    {
      refreshSlotButtons();
      animId = R.animator.show_zoom_in_alpha;
      UiUtils.show(mSearchLayout);
    }

    // The state flips before the animation starts, so isExpanded and the listener see the new
    // state immediately.
    final boolean wasExpanded = mIsExpanded;
    mIsExpanded = !mIsExpanded;
    if (wasExpanded)
      UiThread.cancelDelayedTasks(mCloseRunnable);

    notifyStateChanged();

    final Animator anim = AnimatorInflater.loadAnimator(mSearchLayout.getContext(), animId);
    anim.setTarget(mSearchLayout);
    anim.start();

    if (mTouchInterceptor != null)
      UiUtils.visibleIf(mIsExpanded, mTouchInterceptor);

    anim.addListener(new UiUtils.SimpleAnimatorListener() {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        refreshSearchVisibility();
      }
    });
  }

  public final void notifyStateChanged()
  {
    if (mStateListener != null)
      mStateListener.onSearchWheelStateChanged(mIsExpanded);
  }

  /**
   * Sets each slot to match mIsExpanded. The layout itself is updated here only when the touch
   * interceptor exists. While expanded, the five-second auto-close timer restarts, and cancelling
   * first leaves at most one pending run.
   */
  public final void refreshSearchVisibility()
  {
    if (!initSearchLayout())
      return;

    for (SearchOption option : SearchOption.values())
      UiUtils.visibleIf(mIsExpanded, mSearchLayout.findViewById(option.mResId));

    // Show or hide the layout together with the touch interceptor.
    if (mTouchInterceptor != null)
      UiUtils.visibleIf(mIsExpanded, mSearchLayout, mTouchInterceptor);

    // Schedule to auto-close the menu.
    if (mIsExpanded)
    {
      UiThread.cancelDelayedTasks(mCloseRunnable);
      UiThread.runLater(mCloseRunnable, 5000);
    }
  }

  /**
   * btn_quick_poi gets a white tint; any other button gets a drawable tinted by Graphics.tint.
   */
  public final void resetSearchButtonImage()
  {
    if (mSearchButton.getId() == R.id.btn_quick_poi)
    {
      mSearchButton.setImageResource(R.drawable.ic_quick_poi_drop);
      ImageViewCompat.setImageTintList(mSearchButton, ColorStateList.valueOf(Color.WHITE));
    }
    else
    {
      mSearchButton.setImageDrawable(Graphics.tint(mSearchButton.getContext(), R.drawable.ic_quick_poi_drop));
    }
  }

  /**
   * Checks the search button first and then the interceptor, which is visible only while expanded,
   * so tapping it collapses the wheel. Otherwise it looks for a slot id, whose position gives the
   * slot index; other ids are ignored.
   */
  @Override
  public void onClick(View v)
  {
    final int id = v.getId();
    if (id == mSearchButton.getId())
    {
      onSearchButtonClick();
      return;
    }

    if (id == R.id.touch_interceptor)
    {
      toggleSearchLayout();
      return;
    }

    for (int i = 0; i < SLOT_VIEW_IDS.length; i++)
    {
      if (SLOT_VIEW_IDS[i] == id)
      {
        onSlotClick(i);
        return;
      }
    }
  }

  public final void onSearchButtonClick()
  {
    toggleSearchLayout();
  }

  /**
   * Dispatches on the slot's saved type. A bookmark routes by its coordinates, and a GPX route
   * starts at once after the wheel collapses. Any other type is treated as a category search.
   */
  public final void onSlotClick(int slotIndex)
  {
    final Context context = mFrame.getContext();
    final QuickPoiCustomizer.SlotConfig slot = QuickPoiCustomizer.getSlotConfig(context, slotIndex);
    switch (slot.getType())
    {
    case BOOKMARK:
      routeToBookmark(slot.getLabel(), slot.getLat(), slot.getLon());
      break;
    case GPX_ROUTE:
      UiThread.cancelDelayedTasks(mCloseRunnable);
      if (mIsExpanded)
        toggleSearchLayout();
      GpxRouteController.startSavedRouteImmediately(context, slot.getTrackId(), slot.getFilePath(), slot.getLabel());
      break;
    default:
      routeToCategory(slot.getCategoryKey());
      break;
    }
  }

  /**
   * Collapses the wheel first, then returns silently if either coordinate is NaN. The start point
   * falls back from the current position to the last saved location, then to the screen center.
   * The route uses the motorcycle router and starts automatically.
   */
  public final void routeToBookmark(@Nullable String label, double lat, double lon)
  {
    UiThread.cancelDelayedTasks(mCloseRunnable);
    if (mIsExpanded)
      toggleSearchLayout();

    final Context context = mFrame.getContext();
    if (Double.isNaN(lat) || Double.isNaN(lon))
      return;

    MapObject startPoint = MwmApplication.from(context).getLocationHelper().getMyPosition();
    if (startPoint == null)
    {
      Location savedLocation = MwmApplication.from(context).getLocationHelper().getSavedLocation();
      double fromLat, fromLon;
      if (savedLocation != null)
      {
        fromLat = savedLocation.getLatitude();
        fromLon = savedLocation.getLongitude();
      }
      else
      {
        double[] center = Framework.nativeGetScreenRectCenter();
        fromLat = center[0];
        fromLon = center[1];
      }

      startPoint = MapObject.createMapObject(MapObject.MY_POSITION, "", "", fromLat, fromLon);
    }

    // A null or empty label falls back to a generic bookmark name string.
    String toName = TextUtils.isEmpty(label) ? context.getString(R.string.quick_poi_target_bookmark) : label;
    final MapObject endPoint = MapObject.createMapObject(MapObject.BOOKMARK, toName, "", lat, lon);

    RoutingController controller = RoutingController.get();
    controller.buildAndAutoStart(startPoint, endPoint, Router.Motorcycle);
    Toast.makeText(context, context.getString(R.string.quick_poi_routing_to, "📍", toName), Toast.LENGTH_SHORT).show();
  }

  /**
   * Searches from the saved location, or from the screen center when there is none.
   */
  public final void routeToCategory(@Nullable String categoryKey)
  {
    UiThread.cancelDelayedTasks(mCloseRunnable);
    if (mIsExpanded)
      toggleSearchLayout();

    final Context context = mFrame.getContext();

    final String category = normalizeCategoryKey(categoryKey);

    final Location location = MwmApplication.from(context).getLocationHelper().getSavedLocation();
    final double lat, lon;
    if (location != null)
    {
      lat = location.getLatitude();
      lon = location.getLongitude();
    }
    else
    {
      final double[] center = Framework.nativeGetScreenRectCenter();
      lat = center[0];
      lon = center[1];
    }

    RoutingController controller = RoutingController.get();
    // This is read before routeToClosestPoiCategory, so it reflects the routing state from before
    // this request. While navigating, or while planning with no auto-start pending, the place is
    // reported as an added stop rather than as a route target.
    boolean addAsStop = controller.isNavigating()
                        || (controller.isPlanning() && !controller.isAutoStartNavigationPending());

    // A null result means nothing was found. An empty string means a place was found but has no
    // name, so the category label stays. A non-empty string replaces the label.
    final String foundType = controller.routeToClosestPoiCategory(category, lat, lon);
    final String emoji = resolveCategoryEmoji(category);
    String label = resolveCategoryLabel(context, category);

    if (foundType != null)
    {
      if (!TextUtils.isEmpty(foundType))
        label = foundType;
      Toast.makeText(context,
                     context.getString(addAsStop ? R.string.quick_poi_added_stop : R.string.quick_poi_routing_to, emoji,
                                       label),
                     Toast.LENGTH_SHORT)
          .show();
    }
    else
    {
      Toast.makeText(context, context.getString(R.string.quick_poi_not_found, emoji, label), Toast.LENGTH_SHORT).show();
    }
  }

  @NonNull
  public static String normalizeCategoryKey(@Nullable String categoryKey)
  {
    return QuickPoiCustomizer.normalizeCategoryKey(categoryKey);
  }

  @Nullable
  public static String getQuickPoiSummary(@NonNull Context context)
  {
    return QuickPoiCustomizer.getQuickPoiSummary(context);
  }

  @NonNull
  public static String resolveCategoryLabel(@NonNull Context context, @Nullable String categoryKey)
  {
    return QuickPoiCustomizer.resolveCategoryLabel(context, categoryKey);
  }

  /**
   * Normalizes the key, then maps known keys, including aliases such as shop and camping, to an
   * emoji. Anything else gets the pin.
   */
  @NonNull
  public static String resolveCategoryEmoji(@Nullable String categoryKey)
  {
    final String category = normalizeCategoryKey(categoryKey);
    switch (category)
    {
    case "fuel": return "⛽";
    case "parking": return "🅿️";
    case "eat": return "🍽️";
    case "food": return "🛒";
    case "atm": return "🏧";
    case "bank": return "🏦";
    case "hotel": return "🏨";
    case "tourism": return "🏛️";
    case "shop":
    case "shopping": return "🛍️";
    case "water": return "💧";
    case "hospital": return "🏥";
    case "pharmacy": return "💊";
    case "toilet": return "🚻";
    case "police": return "👮";
    case "post": return "📮";
    case "wifi": return "📶";
    case "transport": return "🚌";
    case "rv":
    case "camping": return "🚐";
    case "nightlife": return "🍻";
    case "entertainment": return "🎭";
    case "children": return "🎠";
    case "secondhand":
    case "recycling": return "♻️";
    default: return "📍";
    }
  }

  public static void showQuickPoiCustomizerDialog(@NonNull Context context, @Nullable Runnable onApplied)
  {
    QuickPoiCustomizer.showCustomizerDialog(context, onApplied);
  }

  /**
   * Receives the new state on each expand or collapse, including instant collapses made by reset.
   */
  public interface StateListener
  {
    void onSearchWheelStateChanged(boolean expanded);
  }
}
