package app.quadetix.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.quadetix.R;
import app.quadetix.backup.BackupRestoreController;
import app.quadetix.maplayer.CockpitLayoutCustomizer;
import app.quadetix.maplayer.QuickPoiCustomizer;
import app.quadetix.maplayer.SearchWheel;
import app.quadetix.routing.NavigationController;
import app.quadetix.updater.OtaUpdateController;

/**
 * The settings list: the driving options and the cockpit's dialogs that have their rows here (the smart GPX
 * logger, the cockpit layout and Quick-POI customizers, the full backup, the trip reset, the update check).
 */
public class SettingsFragment extends PreferenceFragmentCompat
{
  private final ActivityResultLauncher<String[]> mBackupPicker = registerForActivityResult(
      new ActivityResultContracts.OpenDocument(), uri -> {
        if (uri != null)
          BackupRestoreController.importFullBackup(requireActivity(), uri);
      });

  @Override
  public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
  {
    Context context = requireContext();
    PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
    add(screen, R.string.driving_options_title, null, () -> getParentFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, new DrivingOptionsFragment()).addToBackStack(null).commit());
    add(screen, R.string.pref_smart_gpx_logger_title, getString(R.string.pref_smart_gpx_logger_summary),
        () -> SmartGpxLoggerDialog.show(requireActivity(), null));
    Preference cockpit = add(screen, R.string.pref_customize_cockpit_layout_title,
                             CockpitLayoutCustomizer.getSummary(context), null);
    cockpit.setOnPreferenceClickListener(p -> {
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

  private Preference add(PreferenceScreen screen, @StringRes int title, @Nullable String summary,
                         @Nullable Runnable action)
  {
    Preference preference = new Preference(screen.getContext());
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
