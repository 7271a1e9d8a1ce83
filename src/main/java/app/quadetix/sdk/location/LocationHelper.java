package app.quadetix.sdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.MapObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The rider's position: fixes from the GPS and network providers, fixes injected by the ride simulator and the
 * dead-reckoned fixes of tunnel navigation. Each fix that counts is saved, fed to the engine and handed to the
 * listeners, on the main thread.
 */
public class LocationHelper
{
  /** While dead reckoning feeds fixes, real fixes less accurate than this are not handed on. */
  private static final float DEAD_RECKONING_MAX_ACCURACY_M = 40;
  /** Dead reckoning counts as running this long after its last fix. */
  private static final long DEAD_RECKONING_ACTIVE_MS = 1000;
  private static final long UPDATE_TIMEOUT_MS = 30_000;
  private static final long UPDATE_INTERVAL_MS = 1000;

  private final Context mContext;
  @Nullable
  private final LocationManager mManager;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final List<LocationListener> mListeners = new CopyOnWriteArrayList<>();
  private final Runnable mTimeout = () -> {
    for (LocationListener l : mListeners)
      l.onLocationUpdateTimeout();
  };
  private final android.location.LocationListener mProviderListener = new android.location.LocationListener()
  {
    @Override
    public void onLocationChanged(@NonNull Location location)
    {
      // A ride simulation owns the position: real fixes wait until it ends.
      if (!mRideSimulating)
        onLocationUpdated(location);
    }

    @Override
    public void onProviderDisabled(@NonNull String provider)
    {
      if (!LocationUtils.areLocationServicesTurnedOn(mContext))
        notifyDisabled();
    }
  };

  @Nullable
  private Location mSavedLocation;
  @Nullable
  private Location mMyPosition;
  @Nullable
  private Consumer<Location> mRealLocationHook;
  private boolean mRideSimulating;
  private boolean mStarted;
  private long mLastSyntheticMs = -DEAD_RECKONING_ACTIVE_MS;

  public LocationHelper(@NonNull Context context)
  {
    mContext = context.getApplicationContext();
    mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * Asks the providers for fixes every second (GPS only with the fine-location permission) and takes the newest
   * last known fix as the saved location. Without any location permission the listeners hear it is disabled.
   */
  public void start()
  {
    if (mStarted)
      return;
    boolean fine = LocationUtils.checkFineLocationPermission(mContext);
    boolean coarse = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                     == PackageManager.PERMISSION_GRANTED;
    if (mManager == null)
    {
      for (LocationListener l : mListeners)
        l.onLocationUnavailable();
      return;
    }
    if (!fine && !coarse)
    {
      notifyDisabled();
      return;
    }
    mStarted = true;
    List<String> providers = mManager.getAllProviders();
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
    {
      if (!providers.contains(provider) || (provider.equals(LocationManager.GPS_PROVIDER) && !fine))
        continue;
      Location last = mManager.getLastKnownLocation(provider);
      if (last != null && (mSavedLocation == null || last.getTime() > mSavedLocation.getTime()))
        mSavedLocation = last;
      mManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, mProviderListener, Looper.getMainLooper());
    }
    if (!LocationUtils.areLocationServicesTurnedOn(mContext))
      notifyDisabled();
    mHandler.postDelayed(mTimeout, UPDATE_TIMEOUT_MS);
  }

  public void stop()
  {
    if (!mStarted)
      return;
    mStarted = false;
    mHandler.removeCallbacks(mTimeout);
    if (mManager != null)
      mManager.removeUpdates(mProviderListener);
  }

  private void notifyDisabled()
  {
    for (LocationListener l : mListeners)
      l.onLocationDisabled();
  }

  public void addListener(@NonNull LocationListener listener)
  {
    if (!mListeners.contains(listener))
      mListeners.add(listener);
  }

  public void removeListener(@NonNull LocationListener listener)
  {
    mListeners.remove(listener);
  }

  /** The last fix that counted, else the providers' last known fix; null when there is none. */
  @Nullable
  public Location getSavedLocation()
  {
    return mSavedLocation;
  }

  /** The rider's position from a fix of this run, or null before the first one. */
  @Nullable
  public MapObject getMyPosition()
  {
    return mMyPosition == null ? null
        : MapObject.createMapObject(MapObject.MY_POSITION, "", "", mMyPosition.getLatitude(), mMyPosition.getLongitude());
  }

  /** Tunnel navigation's hook: it sees every real fix, also the poor ones that are not handed on. */
  public void setRealLocationHook(@Nullable Consumer<Location> hook)
  {
    mRealLocationHook = hook;
  }

  /** While a ride is simulated, only the fixes it injects through onLocationUpdated count. */
  public void setRideSimulating(boolean simulating)
  {
    mRideSimulating = simulating;
  }

  /** A real fix, or one the ride simulator injects. */
  public void onLocationUpdated(@NonNull Location location)
  {
    Consumer<Location> hook = mRealLocationHook;
    if (hook != null)
      hook.accept(location);
    boolean deadReckoning = SystemClock.elapsedRealtime() - mLastSyntheticMs < DEAD_RECKONING_ACTIVE_MS;
    if (deadReckoning && location.hasAccuracy() && location.getAccuracy() > DEAD_RECKONING_MAX_ACCURACY_M)
      return;
    dispatch(location);
  }

  /** A dead-reckoned fix (tunnel navigation): it counts like a real one but does not reach the real-fix hook. */
  public void onSyntheticLocationUpdated(@NonNull Location location)
  {
    mLastSyntheticMs = SystemClock.elapsedRealtime();
    dispatch(location);
  }

  private void dispatch(Location location)
  {
    mSavedLocation = location;
    mMyPosition = location;
    Framework.nativeOnLocationUpdated(location);
    mHandler.removeCallbacks(mTimeout);
    if (mStarted)
      mHandler.postDelayed(mTimeout, UPDATE_TIMEOUT_MS);
    for (LocationListener l : mListeners)
      l.onLocationUpdated(location);
  }
}
