package app.quadetix.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

import app.quadetix.sdk.util.Distance;

public final class Utils
{
  private Utils() {}

  /** The local clock time (in the user's 12/24 h format) after secondsLeft seconds from now. */
  @NonNull
  public static String formatArrivalTime(@NonNull Context context, int secondsLeft)
  {
    final Calendar arrival = Calendar.getInstance();
    arrival.add(Calendar.SECOND, secondsLeft);
    return DateFormat.getTimeFormat(context).format(arrival.getTime());
  }

  @NonNull
  public static String formatDistance(@NonNull Context context, @NonNull Distance distance)
  {
    return distance.toString(context);
  }

  /** Whole minutes, rounded up so that time left shows at least 1 minute: 61 s gives 2. */
  public static long getRoutingMinutes(int seconds)
  {
    return (seconds + 59L) / 60L;
  }

  /** Opens the app's store page; an empty packageName means this app. Does nothing without a store. */
  public static void openAppInMarket(@NonNull Activity activity, @NonNull String packageName)
  {
    final String pkg = TextUtils.isEmpty(packageName) ? activity.getPackageName() : packageName;
    startSafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
  }

  /** Opens the url in a browser; does nothing when no app can. */
  public static void openUrl(@NonNull Activity activity, @NonNull String url)
  {
    startSafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /** Starts a mail to the address with the subject; does nothing without a mail app. */
  public static void sendTo(@NonNull Context context, @NonNull String email, @NonNull String subject)
  {
    startSafely(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        .putExtra(Intent.EXTRA_SUBJECT, subject));
  }

  /** Shares a bug report: the body followed by the app version and the device, through the launcher's chooser. */
  public static void sendBugReport(@NonNull ActivityResultLauncher<Intent> launcher, @NonNull Activity activity,
                                   @NonNull String subject, @NonNull String body)
  {
    String version;
    try
    {
      version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      version = "?";
    }
    final String report = body + "\n\n" + activity.getPackageName() + " " + version
        + "\nAndroid " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL;
    final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, report);
    launcher.launch(Intent.createChooser(send, null));
  }

  public static void showSnackbar(@NonNull Context context, @NonNull View view, @StringRes int messageResId)
  {
    showSnackbar(view, context.getString(messageResId));
  }

  public static void showSnackbar(@NonNull View view, @NonNull String message)
  {
    Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
  }

  private static void startSafely(@NonNull Context context, @NonNull Intent intent)
  {
    try
    {
      context.startActivity(intent);
    }
    catch (ActivityNotFoundException ignored)
    {
      // Nothing on the device handles it.
    }
  }
}
