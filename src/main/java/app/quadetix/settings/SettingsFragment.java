/*
 * Builds the settings list in code: add makes a plain row per action, addSwitch a switch per
 * boolean setting, and the sunlight list is wired by hand because its value is stored as an int.
 * Rows whose summary must change after their dialog closes keep the Preference that add returns
 * and set their own click listener on it. The backup picker is a field, so it is registered when
 * the fragment is constructed, and its result hands the chosen file to the backup import.
 */
package app.quadetix.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.quadetix.R;
import app.quadetix.backup.BackupRestoreController;
import app.quadetix.maplayer.CockpitLayoutCustomizer;
import app.quadetix.maplayer.QuickPoiCustomizer;
import app.quadetix.maplayer.SearchWheel;
import app.quadetix.routing.NavigationController;
import app.quadetix.sdk.util.Config;
import app.quadetix.updater.OtaUpdateController;

/**
 * The settings list: the driving options, the riding switches that have no other way in (speed-adaptive volume,
 * sunlight mode, weather and updates while roaming) and the cockpit's dialogs that have their rows here (the smart
 * GPX logger, the cockpit layout and Quick-POI customizers, the full backup, the trip reset, the update check).
 */
public class SettingsFragment extends PreferenceFragmentCompat
{
  /**
   * Registering in a field initializer meets the rule that activity result launchers be registered
   * before the fragment is created; registering later, for example from a click handler, throws.
   */
  private final ActivityResultLauncher<String[]> mBackupPicker = registerForActivityResult(
      new ActivityResultContracts.OpenDocument(), uri -> {
        // The uri is null when the picker is closed without a choice, and then nothing is
        // imported.
        if (uri != null)
          BackupRestoreController.importFullBackup(requireActivity(), uri);
      });

  @Override
  public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
  {
    Context context = requireContext();
    PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
    // addToBackStack makes the back stack non-empty, which the settings activity's listener takes
    // as the cue to hide its toolbar; Back pops the transaction, and the list and toolbar return.
    add(screen, R.string.driving_options_title, null, () -> getParentFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, new DrivingOptionsFragment()).addToBackStack(null).commit());
    addSwitch(screen, "speed_adaptive_volume", R.string.pref_speed_adaptive_volume);
    // Config reads the sunlight mode as a number: 0 off, 1 always on, 2 by the light sensor.
    ListPreference sunlight = new ListPreference(context);
    sunlight.setKey(Config.KEY_SUNLIGHT_MONOCHROME_MODE);
    // With persisting off, the list writes no string under this key; the change listener below
    // stores the int that Config reads instead.
    sunlight.setPersistent(false);
    sunlight.setTitle(R.string.pref_sunlight_mono_mode_title);
    sunlight.setDialogTitle(R.string.pref_sunlight_mono_mode);
    sunlight.setEntries(new CharSequence[] {getString(R.string.pref_sunlight_mono_mode_off),
        getString(R.string.pref_sunlight_mono_mode_always_on), getString(R.string.pref_sunlight_mono_mode_auto_lux)});
    sunlight.setEntryValues(new CharSequence[] {"0", "1", "2"});
    // Because nothing is persisted, this default is what the list shows as selected; it is read
    // from Config each time the screen is built.
    sunlight.setDefaultValue(String.valueOf(Config.getSunlightMonochromeMode()));
    sunlight.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
    sunlight.setIconSpaceReserved(false);
    sunlight.setOnPreferenceChangeListener((p, mode) -> {
      // Entry values are strings, so the chosen one is parsed back to 0, 1 or 2; returning true
      // lets the list take the new value and show it in its summary.
      Config.prefs().edit().putInt(Config.KEY_SUNLIGHT_MONOCHROME_MODE, Integer.parseInt((String) mode)).apply();
      return true;
    });
    screen.addPreference(sunlight);
    addSwitch(screen, "route_weather_allow_roaming", R.string.pref_route_weather_roaming);
    add(screen, R.string.pref_smart_gpx_logger_title, getString(R.string.pref_smart_gpx_logger_summary),
        () -> SmartGpxLoggerDialog.show(requireActivity(), null));
    // Passing no action leaves the click listener to the caller, which needs the returned row to
    // refresh its summary.
    Preference cockpit = add(screen, R.string.pref_customize_cockpit_layout_title,
                             CockpitLayoutCustomizer.getSummary(context), null);
    cockpit.setOnPreferenceClickListener(p -> {
      // The callback tells the navigation side that the layout changed, then recomputes the row's
      // summary.
      CockpitLayoutCustomizer.showCustomizerDialog(requireContext(), () -> {
        NavigationController.notifyCockpitLayoutChanged();
        cockpit.setSummary(CockpitLayoutCustomizer.getSummary(requireContext()));
      });
      return true;
    });
    Preference quickPoi = add(screen, R.string.pref_customize_quick_poi_drop_title,
                              SearchWheel.getQuickPoiSummary(context), null);
    quickPoi.setOnPreferenceClickListener(p -> {
      QuickPoiCustomizer.showCustomizerDialog(requireContext(),
          () -> quickPoi.setSummary(SearchWheel.getQuickPoiSummary(requireContext())));
      return true;
    });
    add(screen, R.string.pref_full_cockpit_backup_title, getString(R.string.pref_full_cockpit_backup_summary),
        () -> BackupRestoreController.showBackupRestoreDialog(requireActivity(),
            () -> mBackupPicker.launch(new String[] {"application/zip"})));
    add(screen, R.string.pref_trip_reset_now, null, () -> NavigationController.resetAllTripStats(requireContext()));
    add(screen, R.string.pref_check_ota_update, null, () -> OtaUpdateController.checkForUpdates(requireActivity(), true));
    setPreferenceScreen(screen);
  }

  /** A switch of a setting in the default preferences, where Config reads it; off by default. */
  private void addSwitch(PreferenceScreen screen, String key, @StringRes int title)
  {
    SwitchPreferenceCompat preference = new SwitchPreferenceCompat(screen.getContext());
    preference.setKey(key);
    preference.setTitle(title);
    preference.setDefaultValue(false);
    preference.setIconSpaceReserved(false);
    screen.addPreference(preference);
  }

  private Preference add(PreferenceScreen screen, @StringRes int title, @Nullable String summary,
                         @Nullable Runnable action)
  {
    Preference preference = new Preference(screen.getContext());
    // The key is the title's resource entry name, so rows are told apart by title; two rows with
    // the same title would share a key.
    preference.setKey(getResources().getResourceEntryName(title));
    preference.setTitle(title);
    preference.setSummary(summary);
    preference.setIconSpaceReserved(false);
    if (action != null)
      preference.setOnPreferenceClickListener(p -> {
        action.run();
        return true;
      });
    screen.addPreference(preference);
    return preference;
  }
}
