package app.quadetix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.util.Config;

/**
 * The app's process-wide start: what every screen and controller reaches through {@link #from(Context)}.
 */
public class MwmApplication extends Application
{
  @Override
  public void onCreate()
  {
    super.onCreate();
    Config.init(this);
    TtsPlayer.INSTANCE.init(this);
  }

  @NonNull
  public static MwmApplication from(@NonNull Context context)
  {
    return (MwmApplication) context.getApplicationContext();
  }

  @NonNull
  public static SharedPreferences prefs(@NonNull Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  // SKELETON
  public app.quadetix.sdk.maplayer.isolines.IsolinesManager getIsolinesManager() { return null; }
  public app.quadetix.sdk.location.LocationHelper getLocationHelper() { return null; }
  public QuadeTix getQuadeTix() { return null; }
  public void initQuadeTix() throws java.io.IOException {}
}
