/*
 * Settings screen where the user picks a transport mode, a routing sub-profile for it, which road
 * types to avoid, route optimization and, for the two motor modes, fuel-range and warning
 * switches. onCreateView restores or loads the selected router and snapshots each router's active
 * road types, the motorcycle profile and the optimization flag. initViews wires every control, and
 * refreshForSelectedTransportMode redraws the tabs, sub-profile buttons and avoid-switches for
 * mRouter. Switches write their settings at once, while onStop compares the live settings with the
 * snapshot, asks the routing controller to rebuild only when something changed, and then takes a
 * fresh snapshot.
 */
package app.quadetix.settings;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.R;
import app.quadetix.base.BaseMwmToolbarFragment;
import app.quadetix.maplayer.FuelRangeController;
import app.quadetix.maplayer.PoiLayerController;
import app.quadetix.routing.NavigationController;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingOptions;
import app.quadetix.sdk.settings.RoadType;
import app.quadetix.sdk.util.Config;
import app.quadetix.util.UiUtils;
import app.quadetix.util.WindowInsetUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Fields are public and mutable; the view fields stay null until initViews runs, so methods that
 * touch views check for null or an unattached fragment first.
 */
public class DrivingOptionsFragment extends BaseMwmToolbarFragment
{
  /**
   * Shared accent for the selected tab's outline, icon and label, and for checked switch thumbs.
   */
  public static final int COLOR_ACCENT_ORANGE = Color.parseColor("#FF6D00");

  /**
   * Immutable value that pairs a routing sub-profile index with its label and description string
   * resources; equality and hashing cover all three fields.
   */
  public static final class SubProfileOption
  {
    /**
     * Index handed to the sub-profile store and compared with the stored selection; it is not the
     * button position, as CAR_SUB_PROFILES shows.
     */
    public final int subProfileIndex;
    
    public final int labelRes;
    public final int descRes;

    public SubProfileOption(int subProfileIndex, int labelRes, int descRes)
    {
      this.subProfileIndex = subProfileIndex;
      this.labelRes = labelRes;
      this.descRes = descRes;
    }

    public int subProfileIndex()
    {
      return subProfileIndex;
    }

    public int labelRes()
    {
      return labelRes;
    }

    public int descRes()
    {
      return descRes;
    }

    @Override
    public final boolean equals(Object o)
    {
      return equalsFields(o);
    }

    @Override
    public final int hashCode()
    {
      return hashFields();
    }

    @Override
    public final String toString()
    {
      return toStringFields();
    }

    /**
     * Values must be in the same order as the names split in toStringFields, because both arrays
     * are walked with one shared index.
     */
    private Object[] fieldsAsObjects()
    {
      return new Object[] {
        this.subProfileIndex,
        this.labelRes,
        this.descRes
      };
    }

    private boolean equalsFields(Object o)
    {
      if (!(o instanceof SubProfileOption)) return false;
      SubProfileOption other = (SubProfileOption) o;
      return this.subProfileIndex == other.subProfileIndex
        && this.labelRes == other.labelRes
        && this.descRes == other.descRes
      ;
    }

    /**
     * Folds the fields with the usual 31 multiplier and lets int overflow wrap; for fields 1, 2, 3
     * it gives (1*31+2)*31+3 = 1026.
     */
    private int hashFields()
    {
      int result = 0;
      result = (31 * result) + this.subProfileIndex;
      result = (31 * result) + this.labelRes;
      result = (31 * result) + this.descRes;
      return result;
    }

    // Record-style text: "SubProfileOption[subProfileIndex=.., labelRes=.., descRes=..]".
    private String toStringFields()
    {
      final String[] names = "subProfileIndex;labelRes;descRes".split(";");
      final Object[] values = fieldsAsObjects();
      final StringBuilder sb = new StringBuilder(SubProfileOption.class.getSimpleName()).append('[');
      for (int i = 0; i < names.length; i++)
      {
        if (i > 0)
          sb.append(", ");
        sb.append(names[i]).append('=').append(values[i]);
      }
      return sb.append(']').toString();
    }
  }

  /**
   * Six entries, the most of any mode, which is why mSubProfileButtons has six slots; indices 4
   * and 5 trigger the dirt-road reset in onSubProfileSelected.
   */
  public static final SubProfileOption[] MOTO_SUB_PROFILES = {
      new SubProfileOption(0, R.string.motorcycle_profile_fast, R.string.moto_profile_desc_fast),
      new SubProfileOption(1, R.string.motorcycle_profile_touring, R.string.moto_profile_desc_touring),
      new SubProfileOption(2, R.string.motorcycle_profile_curvy, R.string.moto_profile_desc_curvy),
      new SubProfileOption(3, R.string.motorcycle_profile_short, R.string.moto_profile_desc_short),
      new SubProfileOption(4, R.string.motorcycle_profile_offroad, R.string.moto_profile_desc_offroad),
      new SubProfileOption(5, R.string.motorcycle_profile_hard_enduro, R.string.moto_profile_desc_hard_enduro),
  };

  /**
   * Array order is display order, not index order: the button at position 2 carries index 3 and
   * position 3 carries index 2, so selection is matched on subProfileIndex and never on position.
   */
  public static final SubProfileOption[] CAR_SUB_PROFILES = {
      new SubProfileOption(0, R.string.car_profile_fast, R.string.car_profile_desc_fast),
      new SubProfileOption(1, R.string.car_profile_standard, R.string.car_profile_desc_standard),
      new SubProfileOption(3, R.string.car_profile_short, R.string.car_profile_desc_short),
      new SubProfileOption(2, R.string.car_profile_eco, R.string.car_profile_desc_eco),
      new SubProfileOption(4, R.string.car_profile_4x4_offroad, R.string.car_profile_desc_4x4_offroad),
  };

  /**
   * Its four entries take the grid path in bindSubProfilesForCurrentMode, so buttons 2 and 5 stay
   * hidden.
   */
  public static final SubProfileOption[] BICYCLE_SUB_PROFILES = {
      new SubProfileOption(0, R.string.bicycle_profile_road, R.string.bicycle_profile_desc_road),
      new SubProfileOption(1, R.string.bicycle_profile_trekking, R.string.bicycle_profile_desc_trekking),
      new SubProfileOption(2, R.string.bicycle_profile_gravel, R.string.bicycle_profile_desc_gravel),
      new SubProfileOption(3, R.string.bicycle_profile_mtb, R.string.bicycle_profile_desc_mtb),
  };

  /**
   * Three entries fill the first row only, and the second row is hidden.
   */
  public static final SubProfileOption[] PEDESTRIAN_SUB_PROFILES = {
      new SubProfileOption(0, R.string.pedestrian_profile_walking, R.string.pedestrian_profile_desc_walking),
      new SubProfileOption(1, R.string.pedestrian_profile_hiking, R.string.pedestrian_profile_desc_hiking),
      new SubProfileOption(2, R.string.pedestrian_profile_trail, R.string.pedestrian_profile_desc_trail),
  };

  /**
   * Per-router snapshot of active road types, taken or restored on load and retaken in onStop,
   * which compares the live options against it to detect a change.
   */
  public final Map<Router, Set<RoadType>> mRoadTypes = new EnumMap<>(Router.class);
  public View mRootView;
  public View mContent;

  public TextView mSubProfileDescription;
  public View mSubProfileRow2;
  public View mEnpEncRow;
  public View mSeasonalPassRow;
  public View mFuelSectionCard;
  public TextView mFuelRangeTitle;
  public TextView mFuelRangeSummary;

  /**
   * Motorcycle profile as of the last snapshot; onStop compares it with the current one.
   */
  public Router.MotorcycleProfile mInitialMotorcycleProfile = Router.MotorcycleProfile.Fast;
  /**
   * Optimization flag as of the last snapshot; only a change from false to true can trigger a
   * rebuild.
   */
  public boolean mOptimizationEnabledOnLoad;

  public Router mRouter = Router.Motorcycle;
  /**
   * Six slots because the longest profile list has six entries; slots without a profile are
   * hidden.
   */
  public final TextView[] mSubProfileButtons = new TextView[6];

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState)
  {
    mRootView = inflater.inflate(R.layout.fragment_driving_options, container, false);

    // Saved state wins, so rotation keeps the shown mode; otherwise the stored master profile is
    // used if it is one of the four supported modes, else initialRouter picks one.
    if (savedInstanceState != null)
      mRouter = Router.valueOf(savedInstanceState.getInt("router_type"));
    else
    {
      final Router master = PoiLayerController.getActiveMasterProfile(requireContext());
      mRouter = isSupportedTransportMode(master) ? master : initialRouter();
    }
    // Both keys are written by onSaveInstanceState as enum ordinals and read back with valueOf on
    // the same int.
    mInitialMotorcycleProfile = savedInstanceState != null
        ? Router.MotorcycleProfile.valueOf(savedInstanceState.getInt("moto_profile"))
        : Router.getMotorcycleProfile();

    // initViews already refreshes the UI straight from RoutingOptions, so it does not depend on
    // mRoadTypes, which is filled afterwards.
    initViews(mRootView);
    ViewCompat.setOnApplyWindowInsetsListener(mContent, new WindowInsetUtils.PaddingInsetsListener(
        false, true, true, true));

    // Every router gets an entry; a saved list is used only when its key exists, otherwise the
    // current active types are read, so onStop never compares against a missing set.
    for (Router router : Router.values())
    {
      final String key = roadTypesKey(router);
      mRoadTypes.put(router, savedInstanceState != null && savedInstanceState.containsKey(key)
          ? makeRouteTypes(savedInstanceState, key)
          : RoutingOptions.getActiveRoadTypes(router));
    }

    // A restored flag keeps the load-time value from before rotation rather than rereading the
    // live setting.
    mOptimizationEnabledOnLoad = savedInstanceState != null
        ? savedInstanceState.getBoolean("route_optimization")
        : RoutingOptions.isRouteOptimizationEnabled();

    return mRootView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    final Toolbar tb = getToolbarController().getToolbar();
    getToolbarController().setTitle(R.string.driving_options_title);
    tb.setTitleTextColor(Color.WHITE);
    final Drawable navIcon = tb.getNavigationIcon();
    if (navIcon != null)
    {
      final Drawable tinted = DrawableCompat.wrap(navIcon.mutate());
      DrawableCompat.setTint(tinted, Color.WHITE);
      tb.setNavigationIcon(tinted);
    }
    // Standard 56dp toolbar height in pixels; at density 2.75 this is 154 px, and with a 66 px top
    // inset the listener sets the height to 220 px.
    final int toolbarBaseHeightPx = Math.round(56f * getResources().getDisplayMetrics().density);
    ViewCompat.setOnApplyWindowInsetsListener(tb, (v, windowInsets) -> {
      final Insets bars = windowInsets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      // Bottom padding stays 0, so the toolbar grows only upwards into the status bar and cutout
      // area.
      v.setPadding(bars.left, bars.top, bars.right, 0);
      final ViewGroup.LayoutParams lp = v.getLayoutParams();
      final int targetHeight = toolbarBaseHeightPx + bars.top;
      // Layout params are reassigned only when the height differs, so repeated inset dispatches do
      // not keep requesting layout.
      if (lp.height != targetHeight)
      {
        lp.height = targetHeight;
        v.setLayoutParams(lp);
      }
      return windowInsets;
    });
    // Fires the listener now instead of waiting for the next inset dispatch.
    ViewCompat.requestApplyInsets(tb);
  }

  /**
   * Falls back to Vehicle when the last used router is not one of the four modes this screen
   * shows.
   */
  public static Router initialRouter()
  {
    final Router last = RoutingController.get().getLastRouterType();
    return isSupportedTransportMode(last) ? last : Router.Vehicle;
  }

  public static boolean isSupportedTransportMode(Router router)
  {
    return router == Router.Motorcycle
           || router == Router.Vehicle
           || router == Router.Bicycle
           || router == Router.Pedestrian;
  }

  public static boolean isMotorizedMode(Router router)
  {
    return router == Router.Motorcycle || router == Router.Vehicle;
  }

  /**
   * One bundle key per router, built from the enum name, e.g. road_type_ids_Vehicle; saving and
   * restoring use the same key.
   */
  public static String roadTypesKey(Router router)
  {
    return "road_type_ids_" + router.name();
  }

  /**
   * Turns saved native ids back into RoadType values; requireNonNull throws if the key holds no
   * integer list, which onCreateView avoids by checking containsKey first.
   */
  public final Set<RoadType> makeRouteTypes(Bundle savedInstanceState, String key)
  {
    Set<RoadType> types = new HashSet<>();
    final ArrayList<Integer> activeTypeIds = Objects.requireNonNull(savedInstanceState.getIntegerArrayList(key));
    for (int typeId : activeTypeIds)
      types.add(RoadType.fromNativeValue(typeId));
    return types;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Stored as ordinals to match the valueOf calls in onCreateView.
    outState.putInt("router_type", mRouter.ordinal());
    outState.putInt("moto_profile", mInitialMotorcycleProfile.ordinal());
    // Road types are saved as their native values, one integer list per router.
    for (Map.Entry<Router, Set<RoadType>> entry : mRoadTypes.entrySet())
    {
      ArrayList<Integer> types = new ArrayList<>();
      for (RoadType roadType : entry.getValue())
        types.add(roadType.nativeValue);
      outState.putIntegerArrayList(roadTypesKey(entry.getKey()), types);
    }
    // The load-time flag is saved, not the live one, so a change made before rotation is still
    // detected by onStop afterwards.
    outState.putBoolean("route_optimization", mOptimizationEnabledOnLoad);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Do not rebuild on configuration change.
    if (requireActivity().isChangingConfigurations())
      return;

    // Road types are compared only for the router returned by getLastRouterType; edits made for
    // other routers do not trigger a rebuild here.
    final Router lastRouterType = RoutingController.get().getLastRouterType();
    final boolean routeTypesChanged = !RoutingOptions.getActiveRoadTypes(lastRouterType).equals(mRoadTypes.get(lastRouterType));
    final Router.MotorcycleProfile currentMotorcycleProfile = Router.getMotorcycleProfile();
    final boolean motorcycleProfileChanged = currentMotorcycleProfile != mInitialMotorcycleProfile;
    final boolean routeOptimizationEnabledNow = RoutingOptions.isRouteOptimizationEnabled();
    // Counts only a change from false to true; because of short-circuit evaluation,
    // optimizeRoutePoints is called only when both flags allow it, and its result must also be
    // true.
    final boolean routeOptimizationChanged = routeOptimizationEnabledNow
        && !mOptimizationEnabledOnLoad
        && RoutingController.get().optimizeRoutePoints();
    // A single onRoutingOptionsChanged call covers any combination of the three changes.
    if (routeTypesChanged || motorcycleProfileChanged || routeOptimizationChanged)
      RoutingController.get().onRoutingOptionsChanged();

    // Retaking the snapshot means a second onStop without new edits finds no difference and does
    // not rebuild again.
    for (Router r : Router.values())
      mRoadTypes.put(r, RoutingOptions.getActiveRoadTypes(r));
    mInitialMotorcycleProfile = currentMotorcycleProfile;
    mOptimizationEnabledOnLoad = routeOptimizationEnabledNow;
  }

  private void initViews(@NonNull View view)
  {
    mContent = view.findViewById(R.id.content);
    mSubProfileDescription = view.findViewById(R.id.moto_profile_description);
    mSubProfileRow2 = view.findViewById(R.id.sub_profile_row_2);
    mEnpEncRow = view.findViewById(R.id.enp_enc_row);
    mSeasonalPassRow = view.findViewById(R.id.seasonal_pass_row);
    mFuelSectionCard = view.findViewById(R.id.fuel_section_card);
    mFuelRangeTitle = view.findViewById(R.id.fuel_range_title);
    mFuelRangeSummary = view.findViewById(R.id.moto_fuel_range_summary);

    final int[] subProfButtonIds = {
        R.id.sub_profile_btn_0, R.id.sub_profile_btn_1, R.id.sub_profile_btn_2,
        R.id.sub_profile_btn_3, R.id.sub_profile_btn_4, R.id.sub_profile_btn_5,
    };
    // Ids and slots line up by index: slot i always holds sub_profile_btn_i.
    for (int i = 0; i < mSubProfileButtons.length; i++)
      mSubProfileButtons[i] = view.findViewById(subProfButtonIds[i]);

    initTransportModeTab(view, R.id.motorcycle, Router.Motorcycle);
    initTransportModeTab(view, R.id.vehicle, Router.Vehicle);
    initTransportModeTab(view, R.id.bicycle, Router.Bicycle);
    initTransportModeTab(view, R.id.pedestrian, Router.Pedestrian);

    SwitchCompat optimizationSwitch = view.findViewById(R.id.route_optimization_btn);
    applyDarkSwitchColors(optimizationSwitch);
    optimizationSwitch.setChecked(RoutingOptions.isRouteOptimizationEnabled());
    // Written at once; onStop later decides whether this change needs a rebuild.
    optimizationSwitch.setOnCheckedChangeListener((v, checked) -> RoutingOptions.setRouteOptimizationEnabled(checked));

    initMotorizedAndFuelControls(view);
    // Must run after the view fields and buttons are looked up, because the refresh reads them.
    refreshForSelectedTransportMode();
  }

  /**
   * Tabs that are absent from the layout are skipped.
   */
  public final void initTransportModeTab(@NonNull View root, int tabId, @NonNull Router router)
  {
    final View tab = root.findViewById(tabId);
    if (tab == null)
      return;
    tab.setOnClickListener(v -> onTransportModeSelected(router));
  }

  /**
   * Stores the new master profile and notifies navigation before redrawing, so the redraw reads
   * the stored sub-profile selection for the new mode.
   */
  public final void onTransportModeSelected(@NonNull Router router)
  {
    mRouter = router;
    PoiLayerController.setActiveMasterProfile(requireContext(), router);
    NavigationController.notifyMasterProfileChanged(requireContext());
    refreshForSelectedTransportMode();
  }

  /**
   * Skips the redraw before the view exists or once the fragment is detached, since the calls
   * below use requireContext, which throws when detached.
   */
  public final void refreshForSelectedTransportMode()
  {
    if (mRootView == null || !isAdded())
      return;
    updateTransportModeTabUi(R.id.motorcycle, R.id.motorcycle_icon, R.id.motorcycle_label, mRouter == Router.Motorcycle);
    updateTransportModeTabUi(R.id.vehicle, R.id.vehicle_icon, R.id.vehicle_label, mRouter == Router.Vehicle);
    updateTransportModeTabUi(R.id.bicycle, R.id.bicycle_icon, R.id.bicycle_label, mRouter == Router.Bicycle);
    updateTransportModeTabUi(R.id.pedestrian, R.id.pedestrian_icon, R.id.pedestrian_label, mRouter == Router.Pedestrian);
    bindSubProfilesForCurrentMode();
    bindOptions(mRootView);
    final boolean motorized = isMotorizedMode(mRouter);
    // Motor-only rows show only for Motorcycle and Vehicle, and the fuel summary is refreshed only
    // when it is visible.
    UiUtils.showIf(motorized, mEnpEncRow, mSeasonalPassRow, mFuelSectionCard);
    if (motorized)
      updateFuelRangeSectionUi();
  }

  /**
   * A selected tab gets a filled background with 10dp rounded corners and a 1.5dp accent outline
   * (4 px at density 2.75, 4.125 rounded); an unselected tab loses its background. Icon and label
   * turn the accent colour when selected and white otherwise.
   */
  public final void updateTransportModeTabUi(int tabId, int iconId, int labelId, boolean selected)
  {
    if (mRootView == null)
      return;
    final View tab = mRootView.findViewById(tabId);
    final ImageView icon = mRootView.findViewById(iconId);
    final TextView label = mRootView.findViewById(labelId);
    if (tab != null)
    {
      if (selected)
      {
        final float density = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#2E3440"));
        bg.setCornerRadius(10f * density);
        bg.setStroke(Math.round(1.5f * density), COLOR_ACCENT_ORANGE);
        tab.setBackground(bg);
      }
      else
        tab.setBackground(null);
    }
    final int accent = selected ? COLOR_ACCENT_ORANGE : Color.WHITE;
    if (icon != null)
      ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(accent));
    if (label != null)
      label.setTextColor(accent);
  }

  @NonNull
  public final SubProfileOption[] getSubProfilesForRouter(@NonNull Router router)
  {
    // Unsupported routers fall back to the motorcycle list, so callers always get a non-empty
    // array.
    switch (router)
    {
      case Motorcycle: return MOTO_SUB_PROFILES;
      case Vehicle:    return CAR_SUB_PROFILES;
      case Bicycle:    return BICYCLE_SUB_PROFILES;
      case Pedestrian: return PEDESTRIAN_SUB_PROFILES;
      default:         return MOTO_SUB_PROFILES;
    }
  }

  public final void bindSubProfilesForCurrentMode()
  {
    final var profiles = getSubProfilesForRouter(mRouter);
    // Selection is read per router, so each mode shows its own stored choice.
    final int selectedIndex = PoiLayerController.getSelectedSubProfileIndex(requireContext(), mRouter);
    // Four profiles are shown as a 2x2 grid on buttons 0, 1, 3 and 4.
    final boolean twoByTwo = profiles.length == 4;
    // The second row holds buttons 3 to 5 and is needed only for more than three profiles.
    if (mSubProfileRow2 != null)
      mSubProfileRow2.setVisibility(profiles.length > 3 ? View.VISIBLE : View.GONE);

    // If no profile's index matches the stored selection, no button is marked selected and the
    // first profile's description is shown.
    SubProfileOption selectedOpt = profiles[0];
    for (int btnIdx = 0; btnIdx < mSubProfileButtons.length; btnIdx++)
    {
      final TextView btn = mSubProfileButtons[btnIdx];
      if (btn == null)
        continue;
      SubProfileOption spOpt;
      // Example: the bicycle list puts road and trekking on buttons 0 and 1 and gravel and mtb on
      // buttons 3 and 4, leaving 2 and 5 hidden.
      if (twoByTwo)
      {
        spOpt = switch (btnIdx) {
          case 0 -> profiles[0]; case 1 -> profiles[1];
          case 3 -> profiles[2]; case 4 -> profiles[3];
          default -> null;
        };
      }
      else
        spOpt = btnIdx < profiles.length ? profiles[btnIdx] : null;
      // Lists of other lengths fill the buttons in order; with five car profiles only button 5 is
      // hidden, with three pedestrian ones buttons 3 to 5 are.
      if (spOpt == null)
      {
        btn.setVisibility(View.GONE);
        // Clearing the listener stops a hidden button from still pointing at a profile from the
        // previous mode.
        btn.setOnClickListener(null);
      }
      else
      {
        btn.setVisibility(View.VISIBLE);
        btn.setText(spOpt.labelRes());
        final boolean sel = spOpt.subProfileIndex() == selectedIndex;
        btn.setSelected(sel);
        if (sel)
          selectedOpt = spOpt;
        final SubProfileOption capturedOpt = spOpt;
        btn.setOnClickListener(v -> onSubProfileSelected(capturedOpt));
      }
    }

    if (mSubProfileDescription != null)
      mSubProfileDescription.setText(selectedOpt.descRes());
  }

  public final void onSubProfileSelected(@NonNull SubProfileOption option)
  {
    // Stores the chosen index for the current mode before the rebind below reads it back.
    PoiLayerController.applySubProfileEnvironment(requireContext(), mRouter, option.subProfileIndex());
    // Off-road motorcycle profiles must not avoid dirt roads.
    if (mRouter == Router.Motorcycle
        && (option.subProfileIndex() == 4 || option.subProfileIndex() == 5))
    {
      // Both routers are cleared because bindOption shows Vehicle options for the motorcycle while
      // the motorcycle has no settings of its own.
      RoutingOptions.removeOption(Router.Vehicle, RoadType.Dirty);
      RoutingOptions.removeOption(Router.Motorcycle, RoadType.Dirty);
    }
    NavigationController.notifyMasterProfileChanged(requireContext());
    // Rebinding the options makes the dirt-road switch show the removal at once.
    bindSubProfilesForCurrentMode();
    if (mRootView != null)
      bindOptions(mRootView);
  }

  public final void initMotorizedAndFuelControls(@NonNull View root)
  {
    // Each switch here saves its value as soon as it is toggled; the enp_enc and smart-fuel
    // switches use the default shared preferences, defaulting to false and true.
    final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(
        requireContext().getApplicationContext());

    SwitchCompat enpEncSwitch = root.findViewById(R.id.enp_enc_switch);
    if (enpEncSwitch != null)
    {
      applyDarkSwitchColors(enpEncSwitch);
      enpEncSwitch.setChecked(defaultPrefs.getBoolean("srpro_use_enp_enc_tag", false));
      enpEncSwitch.setOnCheckedChangeListener((btn, checked) ->
          defaultPrefs.edit().putBoolean("srpro_use_enp_enc_tag", checked).apply());
    }

    SwitchCompat seasonalSwitch = root.findViewById(R.id.moto_seasonal_pass_switch);
    if (seasonalSwitch != null)
    {
      applyDarkSwitchColors(seasonalSwitch);
      seasonalSwitch.setChecked(Config.isSeasonalPassWarningEnabled());
      seasonalSwitch.setOnCheckedChangeListener((btn, checked) ->
          Config.setSeasonalPassWarningEnabled(checked));
    }

    SwitchCompat smartFuelSwitch = root.findViewById(R.id.smart_fuel_warning_switch);
    if (smartFuelSwitch != null)
    {
      applyDarkSwitchColors(smartFuelSwitch);
      smartFuelSwitch.setChecked(defaultPrefs.getBoolean("srpro_smart_fuel_warning", true));
      smartFuelSwitch.setOnCheckedChangeListener((btn, checked) ->
          defaultPrefs.edit().putBoolean("srpro_smart_fuel_warning", checked).apply());
    }

    View fuelRow = root.findViewById(R.id.moto_fuel_range_row);
    if (fuelRow != null)
      fuelRow.setOnClickListener(v -> showFuelRangeEditDialog());

    View fuelFullBtn = root.findViewById(R.id.moto_fuel_full_btn);
    if (fuelFullBtn != null)
    {
      // Resets the tank for the current fuel router, then refreshes the summary twice: at once and
      // again 300 ms later through the button's message queue.
      fuelFullBtn.setOnClickListener(v -> {
        final Router fuelRouter = getActiveFuelRouter();
        FuelRangeController.resetFuelTankForRouter(requireContext(), fuelRouter);
        updateFuelRangeSectionUi();
        v.postDelayed(() -> updateFuelRangeSectionUi(), 300);
      });
    }
  }

  @NonNull
  public final Router getActiveFuelRouter()
  {
    // Every mode other than Vehicle maps to the motorcycle fuel settings; the section is visible
    // only for the two motor modes.
    return mRouter == Router.Vehicle ? Router.Vehicle : Router.Motorcycle;
  }

  public final void updateFuelRangeSectionUi()
  {
    if (mFuelRangeSummary == null || !isAdded())
      return;
    final Router fuelRouter = getActiveFuelRouter();
    if (mFuelRangeTitle != null)
    {
      mFuelRangeTitle.setText(fuelRouter == Router.Vehicle
          ? R.string.pref_car_fuel_range_title
          : R.string.pref_moto_fuel_range_title);
    }
    final int rangeKm = FuelRangeController.getFuelRangeKmForRouter(requireContext(), fuelRouter);
    // A range of 0 or less means off. Otherwise, with range 250 and remaining 90 the status string
    // shows both numbers, while a negative remaining value shows only the 250.
    if (rangeKm <= 0)
    {
      mFuelRangeSummary.setText(R.string.moto_fuel_range_off);
      return;
    }
    final int remainingKm = FuelRangeController.getRemainingFuelKm(requireContext());
    if (remainingKm >= 0)
      mFuelRangeSummary.setText(getString(R.string.moto_fuel_range_status, rangeKm, remainingKm));
    else
      mFuelRangeSummary.setText(getString(R.string.pref_fuel_range_km_value_summary, rangeKm));
  }

  public final void showFuelRangeEditDialog()
  {
    final Router fuelRouter = getActiveFuelRouter();
    final int currentKm = FuelRangeController.getFuelRangeKmForRouter(requireContext(), fuelRouter);
    final EditText input = new EditText(requireContext());
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setHint(R.string.pref_fuel_range_km_hint);
    // Prefilled with the stored range, with the cursor placed at the end of it.
    input.setText(String.valueOf(currentKm));
    input.setSelection(input.getText().length());

    // 24dp at the sides and 8dp above and below the field, e.g. 66 px and 22 px at density 2.75.
    final int pad = Math.round(24f * getResources().getDisplayMetrics().density);
    final int vPad = Math.round(8f * getResources().getDisplayMetrics().density);
    final FrameLayout container = new FrameLayout(requireContext());
    container.setPadding(pad, vPad, pad, vPad);
    container.addView(input);

    final int titleRes = fuelRouter == Router.Vehicle
        ? R.string.pref_car_fuel_range_title
        : R.string.pref_moto_fuel_range_title;
    final int messageRes = fuelRouter == Router.Vehicle
        ? R.string.pref_car_fuel_range_km_dialog_message
        : R.string.pref_fuel_range_km_dialog_message;
    new MaterialAlertDialogBuilder(requireActivity(), R.style.MwmTheme_AlertDialog)
        .setTitle(titleRes)
        .setMessage(messageRes)
        .setView(container)
        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
          // Empty input saves 0, which turns the range off; numbers are clamped to 0..1000, so
          // 1500 saves 1000. Text that does not parse as an int, such as a value beyond int range,
          // closes the dialog without saving.
          final String raw = input.getText() != null ? input.getText().toString().trim() : "";
          int km = 0;
          try
          {
            if (!raw.isEmpty())
              km = Math.max(0, Math.min(1000, Integer.parseInt(raw)));
          }
          catch (NumberFormatException ignored)
          {
            return;
          }
          FuelRangeController.setFuelRangeKmForRouter(requireContext(), fuelRouter, km);
          // Notifies navigation the same way a mode or sub-profile change does, then redraws the
          // summary.
          NavigationController.notifyMasterProfileChanged(requireContext());
          updateFuelRangeSectionUi();
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * In each ColorStateList the checked state is listed first and the empty state set last, since
   * the first matching entry wins; swapped, every switch would show the unchecked colour.
   */
  public static void applyDarkSwitchColors(@NonNull SwitchCompat sw)
  {
    final ColorStateList thumbColors = new ColorStateList(
        new int[][]{ new int[]{ android.R.attr.state_checked }, new int[]{} },
        new int[]{ COLOR_ACCENT_ORANGE, Color.parseColor("#E0E4EA") }
    );
    sw.setThumbTintList(thumbColors);
    final ColorStateList trackColors = new ColorStateList(
        new int[][]{ new int[]{ android.R.attr.state_checked }, new int[]{} },
        new int[]{ Color.parseColor("#80FF6D00"), Color.parseColor("#4A5260") }
    );
    sw.setTrackTintList(trackColors);
  }

  /**
   * Rerun after every mode or sub-profile change, because bindOption captures the router in each
   * switch listener.
   */
  public final void bindOptions(View view)
  {
    bindOption(view, R.id.avoid_tolls_btn, RoadType.Toll);
    bindOption(view, R.id.avoid_motorways_btn, RoadType.Motorway);
    bindOption(view, R.id.avoid_ferries_btn, RoadType.Ferry);
    bindOption(view, R.id.avoid_dirty_roads_btn, RoadType.Dirty);
    bindOption(view, R.id.avoid_steps_btn, RoadType.Steps);
    bindOption(view, R.id.avoid_difficult_trails_btn, RoadType.DifficultTrail);
  }

  /**
   * Example of the fallback below: with mRouter Motorcycle and no motorcycle settings stored,
   * every switch reads and writes the Vehicle options.
   */
  public final void bindOption(@NonNull View view, int buttonId, @NonNull RoadType roadType)
  {
    // Motorcycle falls back to the vehicle options until it has its own settings.
    var router = !(mRouter == Router.Motorcycle) || RoutingOptions.hasSettings(Router.Motorcycle)
        ? mRouter
        : Router.Vehicle;

    SwitchCompat button = view.findViewById(buttonId);
    applyDarkSwitchColors(button);
    // The switch's parent row is hidden when this router does not support the road type.
    UiUtils.showIf(RoutingOptions.supportsOption(router, roadType), (View) button.getParent());
    // Detaching the listener first keeps setChecked from writing the current value back as a
    // change.
    button.setOnCheckedChangeListener(null);
    button.setChecked(RoutingOptions.hasOption(router, roadType));
    // Skips the toggle animation, so a rebind after a mode change shows the new state at once.
    button.jumpDrawablesToCurrentState();
    button.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked)
        RoutingOptions.addOption(router, roadType);
      else
        RoutingOptions.removeOption(router, roadType);
    });
  }
}
