/*
 * Creates the process-wide objects that screens reach through from(Context): the map engine
 * wrapper, the isolines manager and the single location helper. Config and the TTS player are set
 * up before the location helper and the engine, and the helper is started even when the engine
 * fails to start.
 */
package app.quadetix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.maplayer.isolines.IsolinesManager;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.util.Config;

import java.io.IOException;

/**
 * The app's process-wide start: what every screen and controller reaches through {@link #from(Context)}.
 */
public class MwmApplication extends Application
{
  @NonNull
  public static MwmApplication from(@NonNull Context context)
  {
    // The cast holds because every context in this process returns this application object from
    // getApplicationContext.
    return (MwmApplication) context.getApplicationContext();
  }

  @NonNull
  public static SharedPreferences prefs(@NonNull Context context)
  {
    // Uses the application context, so the preferences never hold on to an activity.
    return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  private final QuadeTix mQuadeTix = new QuadeTix();
  private final IsolinesManager mIsolinesManager = new IsolinesManager();
  private LocationHelper mLocationHelper;

  @Override
  public void onCreate()
  {
    super.onCreate();
    Config.init(this);
    TtsPlayer.INSTANCE.init(this);
    mLocationHelper = new LocationHelper(this);
    try
    {
      initQuadeTix();
    }
    catch (IOException e)
    {
      // The failure is only logged, so the app keeps running without the engine and the location
      // helper still starts.
      Log.e("MwmApplication", "The map engine could not start", e);
    }
    mLocationHelper.start();
  }

  @NonNull
  public IsolinesManager getIsolinesManager()
  {
    return mIsolinesManager;
  }

  @NonNull
  public LocationHelper getLocationHelper()
  {
    return mLocationHelper;
  }

  @NonNull
  public QuadeTix getQuadeTix()
  {
    return mQuadeTix;
  }

  /** Starts the platform and the map engine unless they already run. */
  public void initQuadeTix() throws IOException
  {
    // The guard makes repeated calls do nothing once the engine is running.
    if (!mQuadeTix.arePlatformAndCoreInitialized())
      mQuadeTix.initialize(this);
  }
}
