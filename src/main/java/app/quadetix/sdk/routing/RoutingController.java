package app.quadetix.sdk.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.MapObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The route's life: planning (building, built or failed), navigating, cancelled. A route between points is the
 * straight line through them; a GPX route is its own points. Building runs on the main looper, so the state is
 * BUILDING until the next turn of the loop; an auto-started route starts navigating as soon as it is built.
 */
public class RoutingController
{
  /** What the main screen hears about the route. */
  public interface Listener
  {
    default void onRouteBuilt(@NonNull Router router) {}

    default void onNavigationStarted(@NonNull Router router) {}

    default void onNavigationCancelled() {}

    default void onRouteBuildError() {}
  }

  private enum State
  {
    NONE, BUILDING, BUILT, ERROR, NAVIGATING
  }

  private static final RoutingController INSTANCE = new RoutingController();
  private static final String PREF_ROUTER = "routing_last_router";
  @Nullable
  private static Runnable sSimulationStopHook;

  private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
  private Context mContext;
  private SharedPreferences mPrefs;
  private State mState = State.NONE;
  private Router mLastRouterType = Router.Vehicle;
  /** Start, stops and finish of a route between points; null for a GPX route. */
  @Nullable
  private List<MapObject> mPoints;
  /** A GPX route's points as lat/lon pairs; null for a route between points. */
  @Nullable
  private double[] mTrack;
  private boolean mAutoStart;
  private int mBuildId;

  @NonNull
  public static RoutingController get()
  {
    return INSTANCE;
  }

  /** Called by the simulator: runs when routing is cancelled. */
  public static void setSimulationStopHook(@Nullable Runnable hook)
  {
    sSimulationStopHook = hook;
  }

  /** The app's start: no route, the last router from the preferences, no listeners left from before. */
  public void initialize(@NonNull Context context)
  {
    mContext = context.getApplicationContext();
    mPrefs = MwmApplication.prefs(mContext);
    RoutingOptions.init(mPrefs);
    mListeners.clear();
    sSimulationStopHook = null;
    mState = State.NONE;
    mPoints = null;
    mTrack = null;
    mAutoStart = false;
    mBuildId++;
    mLastRouterType = Router.valueOf(mPrefs.getString(PREF_ROUTER, Router.Vehicle.name()));
    Framework.nativeSetActiveRoute(null, 0);
  }

  public void addListener(@NonNull Listener listener)
  {
    mListeners.add(listener);
  }

  public void removeListener(@NonNull Listener listener)
  {
    mListeners.remove(listener);
  }

  public boolean isPlanning()
  {
    return mState == State.BUILDING || mState == State.BUILT || mState == State.ERROR;
  }

  public boolean isBuilding()
  {
    return mState == State.BUILDING;
  }

  public boolean isBuilt()
  {
    return mState == State.BUILT;
  }

  public boolean isErrorEncountered()
  {
    return mState == State.ERROR;
  }

  public boolean isNavigating()
  {
    return mState == State.NAVIGATING;
  }

  public boolean isFollowingTrack()
  {
    return mTrack != null && mState != State.NONE;
  }

  public boolean isAutoStartNavigationPending()
  {
    return mAutoStart && isPlanning();
  }

  /** Never: routeToClosestPoiCategory picks the closest POI itself instead of asking for one. */
  public boolean isWaitingPoiPick()
  {
    return false;
  }

  @NonNull
  public Router getLastRouterType()
  {
    return mLastRouterType;
  }

  /** Switches the router; a route being planned is built again for it. */
  public void setRouterType(@NonNull Router router)
  {
    if (router == mLastRouterType)
      return;
    useRouter(router);
    if (isPlanning())
      build();
  }

  private void useRouter(Router router)
  {
    mLastRouterType = router;
    mPrefs.edit().putString(PREF_ROUTER, router.name()).apply();
    Router.set(router);
  }

  @Nullable
  public MapObject getStartPoint()
  {
    if (mPoints != null)
      return mPoints.get(0);
    return mTrack != null ? MapObject.createMapObject(MapObject.POI, "", "", mTrack[0], mTrack[1]) : null;
  }

  @Nullable
  public RoutingInfo getCachedRoutingInfo()
  {
    return isNavigating() ? Framework.nativeGetRouteFollowingInfo() : null;
  }

  public void buildAndAutoStart(@NonNull MapObject from, @NonNull MapObject to, @NonNull Router router)
  {
    useRouter(router);
    mPoints = new ArrayList<>();
    mPoints.add(from);
    mPoints.add(to);
    mTrack = null;
    mAutoStart = true;
    build();
  }

  /**
   * Follows a GPX track, reversed if asked; joinNearest starts it from the rider's saved location at the track
   * point nearest to it. False when there are fewer than two points.
   */
  public boolean buildGpxRouteAndAutoStart(double[] lats, double[] lons, boolean joinNearest, boolean reverse)
  {
    if (lats == null || lons == null || lats.length < 2 || lats.length != lons.length)
      return false;
    int n = lats.length;
    int from = 0;
    Location here = joinNearest ? MwmApplication.from(mContext).getLocationHelper().getSavedLocation() : null;
    if (here != null)
    {
      double best = Double.MAX_VALUE;
      for (int i = 0; i < n; i++)
      {
        int k = reverse ? n - 1 - i : i;
        double d = dist(here.getLatitude(), here.getLongitude(), lats[k], lons[k]);
        if (d < best)
        {
          best = d;
          from = i;
        }
      }
    }
    int lead = here != null ? 1 : 0;
    double[] track = new double[2 * (n - from + lead)];
    if (here != null)
    {
      track[0] = here.getLatitude();
      track[1] = here.getLongitude();
    }
    for (int i = from; i < n; i++)
    {
      int k = reverse ? n - 1 - i : i;
      track[2 * (i - from + lead)] = lats[k];
      track[2 * (i - from + lead) + 1] = lons[k];
    }
    mTrack = track;
    mPoints = null;
    mAutoStart = true;
    build();
    return true;
  }

  /**
   * Routes to the POI of a category closest to (lat, lon). While navigating, or planning without a pending
   * auto-start, the POI becomes a stop of the current route where it adds the least way; otherwise a new route to it
   * starts. Null when no such POI is known; "" when one was found (its category names it).
   */
  @Nullable
  public String routeToClosestPoiCategory(@NonNull String category, double lat, double lon)
  {
    MapObject poi = Framework.nativeFindNearestPoi(category, lat, lon);
    if (poi == null)
      return null;
    boolean navigating = isNavigating();
    if (navigating || (isPlanning() && !mAutoStart))
    {
      if (mTrack != null)
        mTrack = insertStop(mTrack, poi);
      else if (mPoints != null)
        mPoints = toPoints(insertStop(toFlat(mPoints), poi));
      mAutoStart = navigating;
    }
    else
    {
      mPoints = new ArrayList<>();
      mPoints.add(MapObject.createMapObject(MapObject.MY_POSITION, "", "", lat, lon));
      mPoints.add(poi);
      mTrack = null;
      mAutoStart = true;
    }
    build();
    return "";
  }

  /** Puts the stop between the two neighbouring points where it lengthens the way least. */
  private static double[] insertStop(double[] flat, MapObject stop)
  {
    int n = flat.length / 2;
    int at = 1;
    double best = Double.MAX_VALUE;
    for (int i = 0; i + 1 < n; i++)
    {
      double extra = dist(flat[2 * i], flat[2 * i + 1], stop.getLat(), stop.getLon())
          + dist(stop.getLat(), stop.getLon(), flat[2 * i + 2], flat[2 * i + 3])
          - dist(flat[2 * i], flat[2 * i + 1], flat[2 * i + 2], flat[2 * i + 3]);
      if (extra < best)
      {
        best = extra;
        at = i + 1;
      }
    }
    double[] out = new double[flat.length + 2];
    System.arraycopy(flat, 0, out, 0, 2 * at);
    out[2 * at] = stop.getLat();
    out[2 * at + 1] = stop.getLon();
    System.arraycopy(flat, 2 * at, out, 2 * at + 2, flat.length - 2 * at);
    return out;
  }

  private static double dist(double lat1, double lon1, double lat2, double lon2)
  {
    float[] d = new float[1];
    Location.distanceBetween(lat1, lon1, lat2, lon2, d);
    return d[0];
  }

  private static double[] toFlat(List<MapObject> points)
  {
    double[] flat = new double[points.size() * 2];
    for (int i = 0; i < points.size(); i++)
    {
      flat[2 * i] = points.get(i).getLat();
      flat[2 * i + 1] = points.get(i).getLon();
    }
    return flat;
  }

  private static List<MapObject> toPoints(double[] flat)
  {
    List<MapObject> points = new ArrayList<>();
    for (int i = 0; i + 1 < flat.length; i += 2)
      points.add(MapObject.createMapObject(MapObject.POI, "", "", flat[i], flat[i + 1]));
    return points;
  }

  /**
   * Reorders the stops of a route between points so that each leads to the nearest one left; true when the order
   * changed.
   */
  public boolean optimizeRoutePoints()
  {
    if (mPoints == null || mPoints.size() < 4)
      return false;
    List<MapObject> stops = new ArrayList<>(mPoints.subList(1, mPoints.size() - 1));
    List<MapObject> ordered = new ArrayList<>();
    ordered.add(mPoints.get(0));
    while (!stops.isEmpty())
    {
      MapObject last = ordered.get(ordered.size() - 1);
      MapObject nearest = stops.get(0);
      for (MapObject s : stops)
        if (dist(last.getLat(), last.getLon(), s.getLat(), s.getLon())
            < dist(last.getLat(), last.getLon(), nearest.getLat(), nearest.getLon()))
          nearest = s;
      stops.remove(nearest);
      ordered.add(nearest);
    }
    ordered.add(mPoints.get(mPoints.size() - 1));
    if (ordered.equals(mPoints))
      return false;
    mPoints = ordered;
    return true;
  }

  /** Avoid options, profile or point order changed: the current route is built again, navigation going on. */
  public void onRoutingOptionsChanged()
  {
    if (mState == State.NONE)
      return;
    mAutoStart |= isNavigating();
    build();
  }

  public void start()
  {
    if (mState != State.BUILT)
      return;
    mState = State.NAVIGATING;
    mAutoStart = false;
    for (Listener l : mListeners)
      l.onNavigationStarted(mLastRouterType);
  }

  /** Drops the route; the main screen hears of it, and a running ride simulation is asked to stop. */
  public void cancel()
  {
    boolean active = mState != State.NONE;
    mState = State.NONE;
    mBuildId++;
    mPoints = null;
    mTrack = null;
    mAutoStart = false;
    Framework.nativeSetActiveRoute(null, 0);
    if (active)
      for (Listener l : mListeners)
        l.onNavigationCancelled();
    Runnable hook = sSimulationStopHook;
    if (hook != null)
      hook.run();
  }

  private void build()
  {
    mState = State.BUILDING;
    final int id = ++mBuildId;
    Framework.nativeSetActiveRoute(null, 0);
    new Handler(Looper.getMainLooper()).post(() -> {
      if (id != mBuildId)
        return;
      double[] geometry = mTrack != null ? mTrack : toFlat(mPoints);
      double length = 0;
      for (int i = 2; i + 1 < geometry.length; i += 2)
        length += dist(geometry[i - 2], geometry[i - 1], geometry[i], geometry[i + 1]);
      // Points out of range or all in one place make no route.
      if (!(length > 0) || !validCoordinates(geometry))
      {
        mState = State.ERROR;
        mAutoStart = false;
        for (Listener l : mListeners)
          l.onRouteBuildError();
        return;
      }
      Framework.nativeSetActiveRoute(geometry, averageSpeedMps(mLastRouterType));
      mState = State.BUILT;
      for (Listener l : mListeners)
        l.onRouteBuilt(mLastRouterType);
      if (mAutoStart)
        start();
    });
  }

  private static boolean validCoordinates(double[] flat)
  {
    for (int i = 0; i + 1 < flat.length; i += 2)
      if (!(Math.abs(flat[i]) <= 90) || !(Math.abs(flat[i + 1]) <= 180))
        return false;
    return true;
  }

  /** The average speed the remaining time is reckoned with. */
  private static double averageSpeedMps(Router router)
  {
    switch (router)
    {
    case Pedestrian: return 5 / 3.6;
    case Bicycle: return 15 / 3.6;
    case Transit: return 25 / 3.6;
    default: return 60 / 3.6;
    }
  }
}
