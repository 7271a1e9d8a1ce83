/*
 * Builds and shows a settings dialog for a native GPX track logger. It parses the logger's
 * pipe-delimited status string, saves the logger thresholds into Config and pushes them to native
 * code, starts or stops recording, and shares the newest GPX file. show() builds every view in
 * code. Two runnables then share those views: saveSettings copies the switches and number fields
 * into Config and calls applyToNative, while refreshStatus re-reads native stats to update the
 * status line, the file path and the button states. resolveLastGpxFile supplies the file used by
 * both the status line and sharing.
 */
package app.quadetix.settings;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.location.LocationUtils;
import app.quadetix.sdk.util.Config;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds only static helpers, so no instance is ever needed.
 */
public abstract class SmartGpxLoggerDialog
{
  /**
   * Immutable snapshot of the native logger's state as produced by parseStats.
   */
  public static final class Stats
  {
    public final boolean isRecording;
    public final long points;
    /**
     * Meters; refreshStatus divides by 1000 to display kilometers.
     */
    public final double distanceMeters;
    /**
     * Empty when no path was reported; parseStats never sets it to null.
     */
    public final String filePath;

    public Stats(boolean isRecording, long points, double distanceMeters, String filePath)
    {
      this.isRecording = isRecording;
      this.points = points;
      this.distanceMeters = distanceMeters;
      this.filePath = filePath;
    }
  }

  // Native stats format: "recording|points|distanceMeters|filePath".
  public static Stats parseStats(@Nullable String data)
  {
    // Null or empty input gives an idle Stats with zero counts and an empty path instead of null,
    // so callers need no null check.
    if (TextUtils.isEmpty(data))
      return new Stats(false, 0, 0, "");

    // The limit of 4 keeps any '|' inside the path in the last part, e.g. "1|120|3456.7|/a|b.gpx"
    // gives the path "/a|b.gpx".
    String[] parts = data.split("\\|", 4);
    // Only the exact text "1" counts as recording; "true" reads as idle.
    boolean isRecording = parts.length > 0 && Objects.equals(parts[0], "1");
    String filePath = parts.length > 3 ? parts[3] : "";
    long points = 0;
    if (parts.length > 1)
    {
      // A malformed count silently becomes 0, e.g. "1|abc|5" gives 0 points and a distance of 5.0.
      try { points = Long.parseLong(parts[1]); } catch (NumberFormatException ignored) {}
    }
    double distance = 0;
    if (parts.length > 2)
    {
      try { distance = Double.parseDouble(parts[2]); } catch (NumberFormatException ignored) {}
    }
    return new Stats(isRecording, points, distance, filePath);
  }

  public static Stats getCurrentStats()
  {
    // Queries native code on every call without caching, so each refresh reflects the current
    // state.
    return parseStats(Framework.nativeGetSmartGpxStats());
  }

  /**
   * onApplied may be null; when present it runs after Save and after every record toggle that gets
   * past the permission check.
   */
  public static void show(@NonNull Context context, @Nullable Runnable onApplied)
  {
    final int pad = dp(context, 20);
    final int smallPad = dp(context, 10);

    ScrollView scrollView = new ScrollView(context);
    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(pad, smallPad, pad, smallPad);
    scrollView.addView(content, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView status = new TextView(context);
    status.setTypeface(null, android.graphics.Typeface.BOLD);
    status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    content.addView(status);

    TextView filePathView = new TextView(context);
    filePathView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    filePathView.setPadding(0, dp(context, 4), 0, dp(context, 10));
    content.addView(filePathView);

    LinearLayout statusActions = new LinearLayout(context);
    statusActions.setOrientation(LinearLayout.VERTICAL);
    content.addView(statusActions);

    Button toggleRecordButton = new Button(context);
    statusActions.addView(toggleRecordButton, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    Button shareLastButton = new Button(context);
    shareLastButton.setText(R.string.smart_gpx_share_last);
    statusActions.addView(shareLastButton, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    SwitchCompat autoStart = addSwitch(context, content, R.string.smart_gpx_auto_start, Config.SmartGpxLogger.isAutoStart());
    SwitchCompat adaptiveCurve = addSwitch(context, content, R.string.smart_gpx_adaptive_curve, Config.SmartGpxLogger.isAdaptiveCurve());

    EditText minSeconds = addNumberField(context, content, R.string.smart_gpx_min_time_sec, Config.SmartGpxLogger.getMinTimeSec(), 3);
    EditText minCurves = addNumberField(context, content, R.string.smart_gpx_min_dist_curves, Config.SmartGpxLogger.getMinDistM(), 3);
    EditText accuracy = addNumberField(context, content, R.string.smart_gpx_max_accuracy, Config.SmartGpxLogger.getMaxAccM(), 3);
    EditText stillSpeed = addNumberField(context, content, R.string.smart_gpx_auto_pause_speed, Config.SmartGpxLogger.getMinSpeedKmh(), 3);

    SwitchCompat newFile = addSwitch(context, content, R.string.smart_gpx_daily_file, Config.SmartGpxLogger.isDailyFile());

    // Empty or non-numeric fields fall back to 1, 10, 40 and 4, not to the values shown when the
    // dialog opened; clearing the accuracy field saves 40. applyToNative runs after every setter
    // so native code receives the complete set.
    Runnable saveSettings = () -> {
      Config.SmartGpxLogger.setAutoStart(autoStart.isChecked());
      Config.SmartGpxLogger.setAdaptiveCurve(adaptiveCurve.isChecked());
      Config.SmartGpxLogger.setMinTimeSec(parseIntOrDefault(minSeconds.getText().toString(), 1));
      Config.SmartGpxLogger.setMinDistM(parseIntOrDefault(minCurves.getText().toString(), 10));
      Config.SmartGpxLogger.setMaxAccM(parseIntOrDefault(accuracy.getText().toString(), 40));
      Config.SmartGpxLogger.setMinSpeedKmh(parseIntOrDefault(stillSpeed.getText().toString(), 4));
      Config.SmartGpxLogger.setDailyFile(newFile.isChecked());
      Config.SmartGpxLogger.applyToNative();
    };

    // Passes points and then kilometers to the format string, e.g. 3456.7 m is passed as 3.4567;
    // the string resource decides the rounding.
    Runnable refreshStatus = () -> {
      Stats stats = getCurrentStats();
      double km = stats.distanceMeters / 1000.0;
      status.setText(context.getString(stats.isRecording ? R.string.smart_gpx_status_recording
          : R.string.smart_gpx_status_idle, stats.points, km));

      File lastFile = resolveLastGpxFile(stats.filePath);
      if (lastFile != null)
      {
        filePathView.setText(lastFile.getAbsolutePath());
        shareLastButton.setEnabled(true);
      }
      else
      {
        filePathView.setText(R.string.smart_gpx_no_file);
        shareLastButton.setEnabled(false);
      }

      toggleRecordButton.setText(stats.isRecording ? R.string.smart_gpx_stop_recording : R.string.smart_gpx_start_recording);
    };

    // Runs once before the dialog appears so the labels and buttons start filled in.
    refreshStatus.run();

    // Saving first means a new recording uses the current field values, and those values stay
    // saved even if Cancel is pressed later.
    toggleRecordButton.setOnClickListener(v -> {
      saveSettings.run();
      // Branches on the live native state rather than on the last refreshed snapshot, which may be
      // stale.
      if (Framework.nativeIsSmartGpxRecording())
      {
        Framework.nativeStopSmartGpxRecording();
        Config.setGpxRecordingSessionActive(false);
        Config.setGpxRecordingActiveFilePath("");
      }
      else
      {
        // Without fine-location permission it returns early, so neither refreshStatus nor
        // onApplied runs.
        if (!LocationUtils.checkFineLocationPermission(context))
        {
          Toast.makeText(context, R.string.enable_location_services, Toast.LENGTH_SHORT).show();
          return;
        }
        if (Framework.nativeStartSmartGpxRecording())
        {
          // Re-reads stats after a successful start so the stored active path is the file native
          // code just opened; a failed start leaves Config unchanged but the view still refreshes.
          Stats stats = getCurrentStats();
          Config.setGpxRecordingSessionActive(true);
          Config.setGpxRecordingActiveFilePath(stats.filePath);
          Config.setGpxRecordingSessionTimestampMs(System.currentTimeMillis());
        }
      }
      refreshStatus.run();
      if (onApplied != null)
        onApplied.run();
    });

    shareLastButton.setOnClickListener(v -> {
      // Re-resolves the file at click time and checks that it exists, because it may have been
      // removed since the last refresh.
      Stats stats = getCurrentStats();
      File file = resolveLastGpxFile(stats.filePath);
      if (file == null || !file.exists())
      {
        Toast.makeText(context, R.string.smart_gpx_no_file, Toast.LENGTH_SHORT).show();
        return;
      }
      shareGpxFile(context, file);
    });

    // Cancel only dismisses the dialog; settings already saved by a record toggle stay saved.
    new MaterialAlertDialogBuilder(context, R.style.MwmTheme_AlertDialog)
        .setTitle(R.string.pref_smart_gpx_logger_title)
        .setView(scrollView)
        .setPositiveButton(R.string.save, (dialog, which) -> {
          saveSettings.run();
          if (onApplied != null)
            onApplied.run();
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * Returns the given path when it names an existing regular file. Otherwise it returns the newest
   * .gpx file in GPXLogs under the storage path, or null when there is no storage path, listFiles
   * fails, or no file matches.
   */
  public static File resolveLastGpxFile(String filePath)
  {
    if (!TextUtils.isEmpty(filePath))
    {
      File f = new File(filePath);
      if (f.isFile())
        return f;
    }
    String storage = Config.getStoragePath();
    if (TextUtils.isEmpty(storage))
      return null;
    File logsDir = new File(storage, "GPXLogs");
    // Lowercasing with Locale.US makes the suffix check case-insensitive regardless of device
    // locale, so "TRACK.GPX" matches.
    File[] files = logsDir.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".gpx"));
    if (files == null || files.length == 0)
      return null;
    // A linear scan by lastModified; on a tie the earlier entry wins, and listFiles guarantees no
    // order.
    File latest = files[0];
    for (int i = 1; i < files.length; i++)
    {
      if (files[i].lastModified() > latest.lastModified())
        latest = files[i];
    }
    return latest;
  }

  public static void shareGpxFile(@NonNull Context context, @NonNull File file)
  {
    try
    {
      // The application context is used for both the provider lookup and the cache directory.
      Context appContext = context.getApplicationContext();
      Uri uri;
      try
      {
        // getUriForFile throws IllegalArgumentException for files outside the provider's
        // configured paths, which sends control to the copy below.
        uri = FileProvider.getUriForFile(appContext, "dev.srpro.motomaps.provider", file);
      }
      catch (IllegalArgumentException e)
      {
        // The file is outside the provider's paths; share a copy from the cache dir instead.
        File cached = copyToCache(appContext, file);
        uri = FileProvider.getUriForFile(appContext, "dev.srpro.motomaps.provider", cached);
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("application/gpx+xml");
      intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      // ClipData carries the same URI as EXTRA_STREAM so the read grant flag applies to it in the
      // receiving app.
      intent.setClipData(ClipData.newRawUri(file.getName(), uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.startActivity(Intent.createChooser(intent, context.getString(R.string.smart_gpx_share_last)));
    }
    catch (Exception e)
    {
      // Any failure, including a copy IOException or no app able to handle the chooser, ends in
      // this toast and nothing is rethrown.
      Toast.makeText(context, R.string.smart_gpx_share_error, Toast.LENGTH_SHORT).show();
    }
  }

  @NonNull
  public static File copyToCache(@NonNull Context context, @NonNull File source) throws IOException
  {
    // The copy keeps the source name, so an earlier cached copy with the same name is overwritten.
    File outFile = new File(context.getCacheDir(), source.getName());
    try (FileInputStream in = new FileInputStream(source);
         FileOutputStream out = new FileOutputStream(outFile))
    {
      byte[] buf = new byte[8192];
      int read;
      // read returns -1 at end of file, which ends the loop.
      while ((read = in.read(buf)) > 0)
        out.write(buf, 0, read);
    }
    return outFile;
  }

  public static SwitchCompat addSwitch(@NonNull Context context, @NonNull LinearLayout parent,
                                       int titleResId, boolean checked)
  {
    SwitchCompat switchView = new SwitchCompat(context);
    switchView.setText(titleResId);
    switchView.setChecked(checked);
    switchView.setPadding(0, dp(context, 10), 0, dp(context, 10));
    parent.addView(switchView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    return switchView;
  }

  public static EditText addNumberField(@NonNull Context context, @NonNull LinearLayout parent,
                                        int labelResId, int value, int maxLength)
  {
    TextView label = new TextView(context);
    label.setText(labelResId);
    label.setPadding(0, dp(context, 8), 0, 0);
    parent.addView(label);

    EditText edit = new EditText(context);
    // The plain number class without the signed flag requests a digits-only keyboard; the length
    // filter caps typed input, e.g. a maxLength of 3 allows up to 999.
    edit.setInputType(InputType.TYPE_CLASS_NUMBER);
    edit.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(maxLength)});
    edit.setText(String.valueOf(value));
    // Puts the cursor after the prefilled value so typing appends.
    edit.setSelection(edit.getText().length());
    parent.addView(edit, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    return edit;
  }

  /**
   * Trims before parsing, so " 12 " gives 12, while "1.5", a value beyond int range, or
   * whitespace-only text returns the fallback.
   */
  public static int parseIntOrDefault(String text, int fallback)
  {
    if (TextUtils.isEmpty(text))
      return fallback;
    try
    {
      return Integer.parseInt(text.trim());
    }
    catch (NumberFormatException ignored)
    {
      return fallback;
    }
  }

  /**
   * Converts dp to pixels and rounds to the nearest pixel, e.g. 20 dp at density 2.0 gives 40 px.
   */
  public static int dp(@NonNull Context context, int value)
  {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        context.getResources().getDisplayMetrics()));
  }
}
