/*
 * Stand-in for the native map engine behind Framework's native* methods (rendering, routing, map data, search, track
 * recording), which can't be had. It keeps what the app sets through it, answers about the active route from the
 * route's geometry and the last position it was fed, and answers map-data lookups from the plain map-data file
 * mapdata.txt in the app's files folder (format in README.md, "Map data file"); with no file it knows nothing.
 */
package app.quadetix.sdk;

import android.location.Location;

import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.CarDirection;
import app.quadetix.sdk.routing.PedestrianTurnDirection;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.sdk.search.SearchResult;
import app.quadetix.sdk.settings.UnitLocale;
import app.quadetix.sdk.util.Config;
import app.quadetix.sdk.util.StringUtils;
import app.quadetix.sdk.widget.roadshield.RoadShield;
import app.quadetix.sdk.widgets.lanes.LaneInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Framework
{
  static final String MAP_DATA_FILE = "mapdata.txt";

  private static final class SavedTrack
  {
    long id;
    String name;
    String category;
    double[] points;
  }

  private static File sFilesDir;
  private static Properties sSettings = new Properties();
  private static MapData sMapData = MapData.EMPTY;
  private static long sMapDataStamp;
  private static volatile ActiveRoute sRoute;
  private static volatile double sLat = Double.NaN;
  private static volatile double sLon = Double.NaN;
  private static volatile float sSpeed;
  static double sViewLat;
  static double sViewLon;
  static int sZoom = 16;
  private static String[] sPoiCategories = new String[0];
  private static boolean sSunlightMonochrome;
  private static float sPoiIconScale = 1;
  private static int sMapStyle;
  private static final List<SavedTrack> sTracks = new ArrayList<>();
  private static boolean sTrackRecording;
  private static final List<Double> sTrackPoints = new ArrayList<>();
  private static GpxLog sGpx = new GpxLog();

  /**
   * Starts the engine on the app's files folder, forgetting all state of an earlier start; settings the app made
   * through the engine are read back from engine.properties there.
   */
  public static synchronized void nativeInit(String filesPath)
  {
    sFilesDir = new File(filesPath);
    sSettings = new Properties();
    try (FileInputStream in = new FileInputStream(new File(sFilesDir, "engine.properties")))
    {
      sSettings.load(in);
    }
    catch (IOException e)
    {
      // First start: defaults.
    }
    sMapData = MapData.EMPTY;
    sMapDataStamp = 0;
    sRoute = null;
    sLat = sLon = Double.NaN;
    sSpeed = 0;
    sViewLat = sViewLon = 0;
    sZoom = 16;
    sPoiCategories = new String[0];
    sSunlightMonochrome = false;
    sPoiIconScale = 1;
    sMapStyle = 0;
    sTracks.clear();
    sTrackRecording = false;
    sTrackPoints.clear();
    sGpx = new GpxLog();
    Map.reset();
    app.quadetix.sdk.location.LocationState.nativeSetMode(app.quadetix.sdk.location.LocationState.FOLLOW);
  }

  static boolean isInitialized()
  {
    return sFilesDir != null;
  }

  /** Feeds the engine a position fix: route following, the followed viewport, track and GPX recording. */
  public static synchronized void nativeOnLocationUpdated(Location loc)
  {
    sLat = loc.getLatitude();
    sLon = loc.getLongitude();
    sSpeed = loc.hasSpeed() ? loc.getSpeed() : 0;
    if (app.quadetix.sdk.location.LocationState.nativeGetMode() != app.quadetix.sdk.location.LocationState.NOT_FOLLOW)
    {
      sViewLat = sLat;
      sViewLon = sLon;
      boolean rotate = app.quadetix.sdk.location.LocationState.nativeGetMode()
                       == app.quadetix.sdk.location.LocationState.FOLLOW_AND_ROTATE;
      Map.setAngle(rotate && loc.hasBearing() ? -Math.toRadians(loc.getBearing()) : 0);
    }
    if (sTrackRecording)
    {
      sTrackPoints.add(sLat);
      sTrackPoints.add(sLon);
    }
    sGpx.onLocation(loc);
  }

  // ---- Settings kept by the engine ----

  private static boolean flag(String key, boolean def)
  {
    return Boolean.parseBoolean(sSettings.getProperty(key, Boolean.toString(def)));
  }

  private static synchronized void setFlag(String key, boolean value)
  {
    sSettings.setProperty(key, Boolean.toString(value));
    if (sFilesDir == null)
      return;
    try (FileOutputStream out = new FileOutputStream(new File(sFilesDir, "engine.properties")))
    {
      sSettings.store(out, null);
    }
    catch (IOException e)
    {
      // Kept for this run only.
    }
  }

  /** Map layers by name (outdoors, hiking, cycling, isolines, subway, traffic, background tiles). */
  public static boolean nativeIsLayerEnabled(String layer) { return flag("layer." + layer, false); }
  public static void nativeSetLayerEnabled(String layer, boolean enabled) { setFlag("layer." + layer, enabled); }

  public static boolean nativeIsOutdoorsLayerEnabled() { return nativeIsLayerEnabled("outdoors"); }
  public static boolean nativeIsHikingLayerEnabled() { return nativeIsLayerEnabled("hiking"); }
  public static boolean nativeIsCyclingLayerEnabled() { return nativeIsLayerEnabled("cycling"); }
  public static boolean nativeIsBackgroundTilesEnabled() { return nativeIsLayerEnabled("background"); }
  public static void nativeSetIsolinesLayerEnabled(boolean enabled) { nativeSetLayerEnabled("isolines", enabled); }

  /** The stand-in has no tile server, so there is no satellite background to offer. */
  public static String nativeGetBackgroundTilesUrl() { return ""; }

  public static boolean nativeIsFreeRide3dModeEnabled() { return flag("3d", false); }
  public static void nativeSetFreeRide3dModeEnabled(boolean enabled) { setFlag("3d", enabled); }
  public static boolean nativeIsSharpCurveWarningEnabled() { return flag("warn.curve", true); }
  public static void nativeSetSharpCurveWarningEnabled(boolean enabled) { setFlag("warn.curve", enabled); }
  public static boolean nativeIsTrafficLightWarningEnabled() { return flag("warn.light", true); }
  public static void nativeSetTrafficLightWarningEnabled(boolean enabled) { setFlag("warn.light", enabled); }
  public static boolean nativeIsRoadHazardWarningEnabled() { return flag("warn.hazard", true); }
  public static void nativeSetRoadHazardWarningEnabled(boolean enabled) { setFlag("warn.hazard", enabled); }

  public static void nativeSetSunlightMonochromeEnabled(boolean enabled) { sSunlightMonochrome = enabled; }

  public static void nativeSetMapPoiIconScale(float scale) { sPoiIconScale = scale; }

  public static synchronized void nativeUpdateVisiblePoiCategories(double lat, double lon, String[] categories)
  {
    sPoiCategories = categories.clone();
  }

  public static synchronized void nativeClearVisiblePoiCategories() { sPoiCategories = new String[0]; }

  /** The map style by its MapStyle ordinal. */
  public static int nativeGetMapStyle() { return sMapStyle; }
  public static void nativeSetMapStyle(int style) { sMapStyle = style; }

  /** The stand-in draws no place-page popup, so there is none to close. */
  public static void nativeDeactivatePopup() {}

  public static void nativeSetViewportCenter(double lat, double lon, int zoom)
  {
    sViewLat = lat;
    sViewLon = lon;
    sZoom = Math.max(Map.MIN_ZOOM, Math.min(Map.MAX_ZOOM, zoom));
    app.quadetix.sdk.location.LocationState.nativeSetMode(app.quadetix.sdk.location.LocationState.NOT_FOLLOW);
  }

  public static double[] nativeGetScreenRectCenter() { return new double[] {sViewLat, sViewLon}; }

  public static int nativeGetDrawScale() { return sZoom; }

  /** The date of the map data: the map-data file's time, 0 without one. */
  public static long getDataVersion()
  {
    File f = sFilesDir == null ? null : new File(sFilesDir, MAP_DATA_FILE);
    return f != null && f.isFile() ? f.lastModified() : 0;
  }

  public static String nativeFormatAltitude(int meters)
  {
    return UnitLocale.getUnits() == UnitLocale.IMPERIAL ? Math.round(meters / 0.3048) + " ft" : meters + " m";
  }

  // ---- Map data ----

  /** The map data, read again whenever the file changes. */
  static synchronized MapData mapData()
  {
    File f = sFilesDir == null ? null : new File(sFilesDir, MAP_DATA_FILE);
    long stamp = f != null && f.isFile() ? f.lastModified() * 31 + f.length() : 0;
    if (stamp != sMapDataStamp)
    {
      sMapDataStamp = stamp;
      try
      {
        sMapData = stamp == 0 ? MapData.EMPTY : MapData.load(f);
      }
      catch (IOException e)
      {
        sMapData = MapData.EMPTY;
      }
    }
    return sMapData;
  }

  public static String nativeGetCurrentStreetName(double lat, double lon, double bearing, boolean hasBearing)
  {
    MapData.RoadHit hit = mapData().nearestRoad(lat, lon, hasBearing ? bearing : Double.NaN, 30);
    return hit != null ? hit.road.name : "";
  }

  /** The road's limit in m/s; 0 when no road or no limit is known. */
  public static double nativeGetSpeedLimitMps(double lat, double lon, double bearing, boolean isFast)
  {
    MapData.RoadHit hit = mapData().nearestRoad(lat, lon, isFast ? bearing : Double.NaN, 30);
    return hit != null ? hit.road.speedKmh / 3.6 : 0;
  }

  /** 1 for a square speed-limit sign, 0 for a round one or when unknown. */
  public static int nativeGetSpeedLimitSignType(double lat, double lon)
  {
    MapData.RoadHit hit = mapData().nearestRoad(lat, lon, Double.NaN, 30);
    return hit != null ? hit.road.sign : 0;
  }

  /** {distance m, lat*1e6, lon*1e6} of the nearest traffic light ahead within 400 m, or null. */
  public static int[] nativeGetTrafficLightWarning(double lat, double lon, double speed, double bearing)
  {
    MapData.Feature f = mapData().nearestAhead("light", lat, lon, bearing, 400);
    return f == null ? null : new int[] {(int) Geo.distance(lat, lon, f.lat, f.lon), e6(f.lat), e6(f.lon)};
  }

  /** {type, distance m, lat*1e6, lon*1e6} of the nearest road hazard ahead within 400 m, or null. */
  public static int[] nativeGetRoadHazardWarning(double lat, double lon, double speed, double bearing)
  {
    MapData.Feature f = mapData().nearestAhead("hazard", lat, lon, bearing, 400);
    return f == null ? null : new int[] {f.value, (int) Geo.distance(lat, lon, f.lat, f.lon), e6(f.lat), e6(f.lon)};
  }

  /**
   * Moves meters along bearingDeg and, where a known road lies within 25 m, keeps to it: {lat, lon, bearing,
   * 1 on a tunnel else 0}.
   */
  public static double[] nativeProjectTunnelPosition(double lat, double lon, double bearingDeg, double meters)
  {
    double[] p = Geo.destination(lat, lon, bearingDeg, meters);
    MapData.RoadHit hit = mapData().nearestRoad(p[0], p[1], bearingDeg, 25);
    if (hit == null)
      return new double[] {p[0], p[1], bearingDeg, 0};
    MapData.Road r = hit.road;
    double b = Geo.bearing(r.lat[hit.segment], r.lon[hit.segment], r.lat[hit.segment + 1], r.lon[hit.segment + 1]);
    if (Math.abs(Geo.turn(bearingDeg, b)) > 90)
      b = (b + 180) % 360;
    return new double[] {hit.lat, hit.lon, b, r.tunnel ? 1 : 0};
  }

  public static boolean nativeIsNearFuelStation(double lat, double lon)
  {
    return mapData().nearestPoi("fuel", lat, lon, 60) != null;
  }

  /** The nearest POI of a category within 50 km as a map object (title = name, subtitle = category), or null. */
  public static MapObject nativeFindNearestPoi(String category, double lat, double lon)
  {
    MapData.Feature f = mapData().nearestPoi(category, lat, lon, 50_000);
    return f == null ? null : MapObject.createMapObject(MapObject.POI, f.name, f.category, f.lat, f.lon);
  }

  /**
   * Named features whose name contains the query (any case), nearest to (lat, lon) first when hasLocation; at most
   * 20, as pinnable results (type 2) whose feature type is the POI category or the kind of feature.
   */
  public static SearchResult[] nativeSearch(String query, boolean hasLocation, double lat, double lon)
  {
    String q = query.trim().toLowerCase(Locale.ROOT);
    List<SearchResult> found = new ArrayList<>();
    List<Double> dist = new ArrayList<>();
    MapData data = mapData();
    for (MapData.Road r : data.roads)
    {
      int mid = r.lat.length / 2;
      add(found, dist, q, r.name, "road", r.lat[mid], r.lon[mid], hasLocation, lat, lon);
    }
    for (MapData.Feature f : data.features)
      add(found, dist, q, f.name, f.kind.equals("poi") ? f.category : f.kind, f.lat, f.lon, hasLocation, lat, lon);
    List<SearchResult> sorted = new ArrayList<>();
    while (!found.isEmpty() && sorted.size() < 20)
    {
      int best = 0;
      for (int i = 1; i < found.size(); i++)
        if (dist.get(i) < dist.get(best))
          best = i;
      sorted.add(found.remove(best));
      dist.remove(best);
    }
    return sorted.toArray(new SearchResult[0]);
  }

  private static void add(List<SearchResult> found, List<Double> dist, String q, String name, String type, double la,
                          double lo, boolean hasLocation, double lat, double lon)
  {
    if (q.isEmpty() || name.isEmpty() || !name.toLowerCase(Locale.ROOT).contains(q))
      return;
    found.add(new SearchResult(2, name, type, la, lo));
    dist.add(hasLocation ? Geo.distance(lat, lon, la, lo) : found.size());
  }

  /** The POI category keys in the map data, as the app names them ("category_" + category). */
  public static String[] nativeGetPoiCategoryKeys()
  {
    TreeSet<String> keys = new TreeSet<>();
    for (MapData.Feature f : mapData().features)
      if (f.kind.equals("poi"))
        keys.add("category_" + MapData.categoryKey(f.category));
    return keys.toArray(new String[0]);
  }

  private static int e6(double deg)
  {
    return (int) Math.round(deg * 1_000_000);
  }

  // ---- Active route ----

  /** Sets the active route as flat lat/lon pairs (null or fewer than two points clears it). */
  public static void nativeSetActiveRoute(double[] latLon, double averageSpeedMps)
  {
    sRoute = latLon == null || latLon.length < 4 ? null : new ActiveRoute(latLon.clone(), averageSpeedMps);
  }

  public static double[] nativeGetActiveRoutePoints()
  {
    ActiveRoute r = sRoute;
    return r == null ? null : r.flat.clone();
  }

  private static double positionAlong(ActiveRoute r)
  {
    return Double.isNaN(sLat) ? 0 : r.locate(sLat, sLon);
  }

  public static RoutingInfo nativeGetRouteFollowingInfo()
  {
    ActiveRoute r = sRoute;
    if (r == null)
      return null;
    double s = positionAlong(r);
    double toTarget = Math.max(0, r.length() - s);
    MapData data = mapData();
    List<ActiveRoute.Turn> manoeuvres = manoeuvres(r, data);
    ActiveRoute.Turn turn = ActiveRoute.next(manoeuvres, s);
    double toTurn = turn != null ? turn.at - s : toTarget;
    CarDirection dir = turn != null ? direction(turn) : CarDirection.ReachedYourDestination;
    ActiveRoute.Turn after = turn != null ? ActiveRoute.next(manoeuvres, turn.at) : null;
    CarDirection nextDir = after != null && after.at - turn.at <= 200 ? direction(after) : null;
    double[] here = r.pointAt(s);
    double[] beyond = r.pointAt(turn != null ? turn.at + 20 : r.length());
    MapData.RoadHit cur = data.nearestRoad(here[0], here[1], Double.NaN, 30);
    MapData.RoadHit next = data.nearestRoad(beyond[0], beyond[1], Double.NaN, 30);
    double[] before = turn != null ? r.pointAt(turn.at - 20) : null;
    MapData.RoadHit approach = before != null ? data.nearestRoad(before[0], before[1], Double.NaN, 30) : null;
    // A speed camera within 250 m ahead on the route asks for the warning signal; riding faster than its limit
    // exceeds it.
    boolean camera = false;
    boolean exceeded = false;
    for (MapData.Feature f : data.features)
    {
      if (!f.kind.equals("camera"))
        continue;
      double at = r.locate(f.lat, f.lon);
      double[] p = r.pointAt(at);
      if (at > s && at - s <= 250 && Geo.distance(p[0], p[1], f.lat, f.lon) <= 30)
      {
        camera = true;
        exceeded |= sSpeed * 3.6 > f.value;
      }
    }
    RoadShield[] shields = null;
    if (next != null && next.road.refs.length > 0)
    {
      shields = new RoadShield[next.road.refs.length];
      for (int i = 0; i < shields.length; i++)
        shields[i] = new RoadShield(next.road.refs[i]);
    }
    return new RoutingInfo(StringUtils.nativeFormatDistance(toTarget), StringUtils.nativeFormatDistance(toTurn),
                           cur != null ? cur.road.name : "", next != null ? next.road.name : "", dir, nextDir,
                           PedestrianTurnDirection.of(turn != null ? CarDirection.fromBearingChange(turn.delta) : dir),
                           (int) Math.round(toTarget / r.averageSpeedMps), cur != null ? cur.road.speedKmh / 3.6 : 0,
                           exceeded, camera, shields, turn != null && turn.roundabout ? turn.exit : 0,
                           approach != null && approach.road.lanes != null ? lanes(approach.road.lanes, turn.delta) : null);
  }

  private static CarDirection direction(ActiveRoute.Turn t)
  {
    return t.roundabout ? CarDirection.EnterRoundAbout : CarDirection.fromBearingChange(t.delta);
  }

  /**
   * The route's turns in order, where a roundabout within 30 m of the route stands for the turns within 50 m of it.
   * Traffic goes round anticlockwise, so the exit taken is counted over the arms met from the entry arm on.
   */
  private static List<ActiveRoute.Turn> manoeuvres(ActiveRoute r, MapData data)
  {
    List<ActiveRoute.Turn> list = new ArrayList<>(r.turns);
    for (MapData.Feature f : data.features)
    {
      if (!f.kind.equals("roundabout"))
        continue;
      double at = r.locate(f.lat, f.lon);
      double[] p = r.pointAt(at);
      if (Geo.distance(p[0], p[1], f.lat, f.lon) > 30)
        continue;
      double[] in = r.pointAt(at - 50);
      double[] out = r.pointAt(at + 50);
      ActiveRoute.Turn t = new ActiveRoute.Turn();
      t.at = at;
      t.delta = Geo.turn(Geo.bearing(in[0], in[1], f.lat, f.lon), Geo.bearing(f.lat, f.lon, out[0], out[1]));
      t.roundabout = true;
      List<Double> arms = data.arms(f);
      if (!arms.isEmpty())
      {
        double entry = nearest(arms, Geo.bearing(f.lat, f.lon, in[0], in[1]));
        double exit = (entry - nearest(arms, Geo.bearing(f.lat, f.lon, out[0], out[1])) + 360) % 360;
        for (double arm : arms)
        {
          // The entry arm comes round last: only a U-turn leaves by it.
          double passed = (entry - arm + 360) % 360;
          if ((passed == 0 ? 360 : passed) <= (exit == 0 ? 360 : exit))
            t.exit++;
        }
      }
      list.removeIf(turn -> !turn.roundabout && Math.abs(turn.at - at) <= 50);
      list.add(t);
    }
    list.sort((a, b) -> Double.compare(a.at, b.at));
    return list;
  }

  private static double nearest(List<Double> bearings, double b)
  {
    double best = bearings.get(0);
    for (double x : bearings)
      if (Math.abs(Geo.turn(x, b)) < Math.abs(Geo.turn(best, b)))
        best = x;
    return best;
  }

  /** The lanes of the road before a turn; those leading the way nearest to the turn's bearing change are taken. */
  private static LaneInfo[] lanes(LaneInfo.LaneWay[][] ways, double delta)
  {
    LaneInfo.LaneWay best = null;
    for (LaneInfo.LaneWay[] lane : ways)
      for (LaneInfo.LaneWay w : lane)
        if (best == null || Math.abs(Geo.turn(w.angle, delta)) < Math.abs(Geo.turn(best.angle, delta)))
          best = w;
    LaneInfo[] lanes = new LaneInfo[ways.length];
    for (int i = 0; i < ways.length; i++)
      lanes[i] = new LaneInfo(ways[i], Arrays.asList(ways[i]).contains(best));
    return lanes;
  }

  /**
   * The next curve of the active route within 500 m of the given position: {direction (1 left, 2 right, 3 S-curve
   * left then right, 4 right then left), distance m, angle, hairpin 0/1, apex lat*1e6, apex lon*1e6}, or null.
   */
  public static int[] nativeGetSharpCurveWarning(double lat, double lon, double speed, double bearing)
  {
    ActiveRoute r = sRoute;
    if (r == null)
      return null;
    double s = r.locate(lat, lon);
    ActiveRoute.Turn c = ActiveRoute.next(r.curves, s);
    if (c == null || c.at - s > 500)
      return null;
    ActiveRoute.Turn then = ActiveRoute.next(r.curves, c.at);
    int dir = c.delta < 0 ? 1 : 2;
    if (then != null && then.at - c.at <= 80 && Math.signum(then.delta) != Math.signum(c.delta))
      dir = c.delta < 0 ? 3 : 4;
    double angle = Math.abs(c.delta);
    return new int[] {dir, (int) (c.at - s), (int) Math.round(angle), angle >= 120 ? 1 : 0, e6(r.lat[c.vertex]),
                      e6(r.lon[c.vertex])};
  }

  /**
   * "totalKm|maxGapKm|firstLongGapStartKm|hasStop(1/0)|stopAtKm|stationName|stationLat|stationLon" for the active
   * route, counting fuel stations within 300 m of it: a long gap is one longer than the fuel range (-1 when none),
   * and the stop is the farthest station within 90% of the range when the route is longer than the range.
   */
  public static String nativeAnalyzeActiveRouteFuel(int fuelRangeKm)
  {
    ActiveRoute r = sRoute;
    if (r == null)
      return null;
    List<double[]> along = new ArrayList<>();
    List<MapData.Feature> features = mapData().features;
    for (int i = 0; i < features.size(); i++)
    {
      MapData.Feature f = features.get(i);
      if (!f.kind.equals("poi") || !MapData.categoryKey(f.category).equals("fuel"))
        continue;
      double at = r.locate(f.lat, f.lon);
      double[] p = r.pointAt(at);
      if (Geo.distance(p[0], p[1], f.lat, f.lon) <= 300)
        along.add(new double[] {at / 1000.0, i});
    }
    along.sort((a, b) -> Double.compare(a[0], b[0]));
    double total = r.length() / 1000.0;
    double prev = 0;
    double maxGap = 0;
    double longGapAt = -1;
    MapData.Feature stop = null;
    double stopAt = 0;
    for (int i = 0; i <= along.size(); i++)
    {
      double at = i < along.size() ? along.get(i)[0] : total;
      if (at - prev > maxGap)
        maxGap = at - prev;
      if (longGapAt < 0 && at - prev > fuelRangeKm)
        longGapAt = prev;
      prev = at;
      if (i < along.size() && total > fuelRangeKm && at <= fuelRangeKm * 0.9)
      {
        stop = features.get((int) along.get(i)[1]);
        stopAt = at;
      }
    }
    return String.format(Locale.US, "%.1f|%.1f|%.1f|%d|%.1f|%s|%.6f|%.6f", total, maxGap, longGapAt, stop != null ? 1 : 0,
                         stopAt, stop != null ? stop.name.replace('|', ' ') : "", stop != null ? stop.lat : 0.0,
                         stop != null ? stop.lon : 0.0);
  }

  /**
   * The highest pass within 300 m of the active route at or above thresholdMeters:
   * "altitude|distance from start km|name|lat|lon", or null.
   */
  public static String nativeCheckActiveRouteSeasonalClosure(int thresholdMeters)
  {
    ActiveRoute r = sRoute;
    if (r == null)
      return null;
    MapData.Feature best = null;
    double bestAt = 0;
    for (MapData.Feature f : mapData().features)
    {
      if (!f.kind.equals("pass") || f.value < thresholdMeters || (best != null && f.value <= best.value))
        continue;
      double at = r.locate(f.lat, f.lon);
      double[] p = r.pointAt(at);
      if (Geo.distance(p[0], p[1], f.lat, f.lon) <= 300)
      {
        best = f;
        bestAt = at;
      }
    }
    return best == null ? null : String.format(Locale.US, "%d|%.1f|%s|%.6f|%.6f", best.value, bestAt / 1000.0,
                                               best.name.replace('|', ' '), best.lat, best.lon);
  }

  // ---- Saved tracks and recording ----

  /** Track recording (TrackRecorder): on stop the recorded points become a saved track. */
  public static synchronized void nativeSetTrackRecording(boolean on)
  {
    if (sTrackRecording && !on && sTrackPoints.size() >= 4)
    {
      double[] pts = new double[sTrackPoints.size()];
      for (int i = 0; i < pts.length; i++)
        pts[i] = sTrackPoints.get(i);
      addTrack(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()), "", pts);
    }
    sTrackPoints.clear();
    sTrackRecording = on;
  }

  public static boolean nativeIsTrackRecording() { return sTrackRecording; }

  private static long addTrack(String name, String category, double[] points)
  {
    SavedTrack t = new SavedTrack();
    t.id = sTracks.isEmpty() ? 1 : sTracks.get(sTracks.size() - 1).id + 1;
    t.name = name;
    t.category = category;
    t.points = points;
    sTracks.add(t);
    return t.id;
  }

  /** Loads a GPX file's track (or route) points as a saved track named after the file; its id, or -1. */
  public static synchronized long nativeLoadTrackFile(String path)
  {
    File f = new File(path);
    String xml;
    try
    {
      xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      return -1;
    }
    List<Double> pts = new ArrayList<>();
    Matcher m = Pattern.compile("<(?:trkpt|rtept)\\b([^>]*)>").matcher(xml);
    Pattern lat = Pattern.compile("\\blat=\"([-0-9.eE]+)\"");
    Pattern lon = Pattern.compile("\\blon=\"([-0-9.eE]+)\"");
    while (m.find())
    {
      Matcher a = lat.matcher(m.group(1));
      Matcher b = lon.matcher(m.group(1));
      if (a.find() && b.find())
      {
        pts.add(Double.parseDouble(a.group(1)));
        pts.add(Double.parseDouble(b.group(1)));
      }
    }
    if (pts.size() < 4)
      return -1;
    double[] arr = new double[pts.size()];
    for (int i = 0; i < arr.length; i++)
      arr[i] = pts.get(i);
    String name = f.getName().replaceFirst("(?i)\\.gpx$", "");
    return addTrack(name, f.getParentFile() != null ? f.getParentFile().getName() : "", arr);
  }

  /** Each saved track as "id|points|name|category|length km". */
  public static synchronized String[] nativeGetAllSavedTracksInfo()
  {
    String[] out = new String[sTracks.size()];
    for (int i = 0; i < out.length; i++)
    {
      SavedTrack t = sTracks.get(i);
      double m = 0;
      for (int k = 2; k + 1 < t.points.length; k += 2)
        m += Geo.distance(t.points[k - 2], t.points[k - 1], t.points[k], t.points[k + 1]);
      out[i] = String.format(Locale.US, "%d|%d|%s|%s|%.1f", t.id, t.points.length / 2, t.name.replace('|', ' '),
                             t.category.replace('|', ' '), m / 1000.0);
    }
    return out;
  }

  public static synchronized double[] nativeGetTrackPointsById(long id)
  {
    for (SavedTrack t : sTracks)
      if (t.id == id)
        return t.points.clone();
    return null;
  }

  public static void nativeSetSmartGpxLoggerOptions(boolean autoStart, boolean adaptiveCurve, int minTimeSec,
                                                    int minDistM, int maxAccM, int minSpeedKmh, boolean dailyFile)
  {
    sGpx.autoStart = autoStart;
    sGpx.adaptiveCurve = adaptiveCurve;
    sGpx.minTimeSec = minTimeSec;
    sGpx.minDistM = minDistM;
    sGpx.maxAccM = maxAccM;
    sGpx.minSpeedKmh = minSpeedKmh;
    sGpx.dailyFile = dailyFile;
  }

  /** Starts a GPX log in <storage path>/GPXLogs (the files folder when no storage path is set). */
  public static synchronized boolean nativeStartSmartGpxRecording()
  {
    if (sGpx.recording)
      return true;
    String storage = Config.getStoragePath();
    File base = storage == null || storage.isEmpty() ? sFilesDir : new File(storage);
    return base != null && sGpx.start(new File(base, "GPXLogs"));
  }

  public static synchronized void nativeStopSmartGpxRecording() { sGpx.recording = false; }

  public static boolean nativeIsSmartGpxRecording() { return sGpx.recording; }

  public static synchronized String nativeGetSmartGpxStats() { return sGpx.stats(); }
}
