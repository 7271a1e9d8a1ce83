/*
 * Part of the stand-in for the native map engine (see Framework.java): the plain map-data file (mapdata.txt in the
 * app's files folder, format in README.md "Map data file") and the lookups the engine answers from it.
 */
package app.quadetix.sdk;

import app.quadetix.sdk.widgets.lanes.LaneInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class MapData
{
  static final MapData EMPTY = new MapData();

  static final class Road
  {
    String name;
    double speedKmh;
    int sign;
    boolean tunnel;
    double[] lat;
    double[] lon;
    /** Road numbers, e.g. "A7"; empty when it has none. */
    String[] refs = new String[0];
    /** The ways of each lane, left to right; null when unknown. */
    LaneInfo.LaneWay[][] lanes;
  }

  /** A point feature: kind is poi, light, hazard, pass, camera or roundabout. */
  static final class Feature
  {
    String kind;
    String category = "";
    String name = "";
    int value;
    double lat;
    double lon;
  }

  /** A position matched to a road: the road, its segment, the point on it and the distance to it. */
  static final class RoadHit
  {
    Road road;
    int segment;
    double lat;
    double lon;
    double distance;
  }

  final List<Road> roads = new ArrayList<>();
  final List<Feature> features = new ArrayList<>();

  static MapData load(File file) throws IOException
  {
    MapData data = new MapData();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
    {
      String line;
      while ((line = in.readLine()) != null)
      {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#"))
          continue;
        try
        {
          data.parseLine(line.split("\\|", -1));
        }
        catch (RuntimeException e)
        {
          // A malformed line is skipped; the rest of the file still counts.
        }
      }
    }
    return data;
  }

  private void parseLine(String[] f)
  {
    Feature p = new Feature();
    p.kind = f[0].trim();
    switch (p.kind)
    {
    case "road":
      Road r = new Road();
      r.name = f[1].trim();
      r.speedKmh = Double.parseDouble(f[2].trim());
      r.sign = Integer.parseInt(f[3].trim());
      r.tunnel = "1".equals(f[4].trim());
      String[] pts = f[5].trim().split("\\s+");
      r.lat = new double[pts.length];
      r.lon = new double[pts.length];
      for (int i = 0; i < pts.length; i++)
      {
        String[] ll = pts[i].split(",");
        r.lat[i] = Double.parseDouble(ll[0]);
        r.lon[i] = Double.parseDouble(ll[1]);
      }
      if (f.length > 6 && !f[6].isBlank())
        r.refs = f[6].trim().split("\\s*;\\s*");
      if (f.length > 7 && !f[7].isBlank())
        r.lanes = parseLanes(f[7].trim().split("\\s*;\\s*"));
      if (pts.length >= 2)
        roads.add(r);
      return;
    case "poi":
      p.category = f[1].trim();
      p.name = f[2].trim();
      setPosition(p, f, 3);
      break;
    case "light":
    case "roundabout":
      setPosition(p, f, 1);
      break;
    case "hazard":
    case "camera":
      p.value = Integer.parseInt(f[1].trim());
      setPosition(p, f, 2);
      break;
    case "pass":
      p.name = f[1].trim();
      p.value = Integer.parseInt(f[2].trim());
      setPosition(p, f, 3);
      break;
    default:
      return;
    }
    features.add(p);
  }

  /** Lanes such as "left", "through+right": each way by its name, any case, "_" between words. */
  private static LaneInfo.LaneWay[][] parseLanes(String[] lanes)
  {
    LaneInfo.LaneWay[][] out = new LaneInfo.LaneWay[lanes.length][];
    for (int i = 0; i < lanes.length; i++)
    {
      String[] ways = lanes[i].split("\\+");
      out[i] = new LaneInfo.LaneWay[ways.length];
      for (int j = 0; j < ways.length; j++)
        for (LaneInfo.LaneWay w : LaneInfo.LaneWay.values())
          if (w.name().equalsIgnoreCase(ways[j].trim().replace("_", "")))
            out[i][j] = w;
      for (LaneInfo.LaneWay w : out[i])
        if (w == null)
          throw new IllegalArgumentException("Unknown lane way in " + lanes[i]);
    }
    return out;
  }

  /**
   * The arms of a roundabout: bearings from its centre to where the roads that reach it (a point within 40 m)
   * lead away, one bearing for arms less than 20 degrees apart.
   */
  List<Double> arms(Feature roundabout)
  {
    List<Double> arms = new ArrayList<>();
    for (Road r : roads)
      for (int i = 0; i < r.lat.length; i++)
      {
        if (Geo.distance(roundabout.lat, roundabout.lon, r.lat[i], r.lon[i]) > 40)
          continue;
        for (int j = i - 1; j <= i + 1; j += 2)
        {
          if (j < 0 || j >= r.lat.length || Geo.distance(roundabout.lat, roundabout.lon, r.lat[j], r.lon[j]) <= 40)
            continue;
          double b = Geo.bearing(roundabout.lat, roundabout.lon, r.lat[j], r.lon[j]);
          boolean known = false;
          for (double a : arms)
            known |= Math.abs(Geo.turn(a, b)) < 20;
          if (!known)
            arms.add(b);
        }
      }
    return arms;
  }

  private static void setPosition(Feature p, String[] f, int at)
  {
    p.lat = Double.parseDouble(f[at].trim());
    p.lon = Double.parseDouble(f[at + 1].trim());
  }

  /**
   * The road closest to (lat, lon) within maxDist meters. With a finite bearing only segments running along it
   * (either way, within 45 degrees) count.
   */
  RoadHit nearestRoad(double lat, double lon, double bearing, double maxDist)
  {
    RoadHit best = null;
    for (Road r : roads)
    {
      for (int i = 0; i + 1 < r.lat.length; i++)
      {
        if (!Double.isNaN(bearing)
            && !Geo.alongLine(bearing, Geo.bearing(r.lat[i], r.lon[i], r.lat[i + 1], r.lon[i + 1]), 45))
          continue;
        double[] pr = Geo.project(lat, lon, r.lat[i], r.lon[i], r.lat[i + 1], r.lon[i + 1]);
        if (pr[1] <= maxDist && (best == null || pr[1] < best.distance))
        {
          best = new RoadHit();
          best.road = r;
          best.segment = i;
          best.distance = pr[1];
          best.lat = r.lat[i] + pr[0] * (r.lat[i + 1] - r.lat[i]);
          best.lon = r.lon[i] + pr[0] * (r.lon[i + 1] - r.lon[i]);
        }
      }
    }
    return best;
  }

  /** The nearest feature of a kind ahead of a rider: within maxDist meters and 30 degrees of the bearing. */
  Feature nearestAhead(String kind, double lat, double lon, double bearing, double maxDist)
  {
    Feature best = null;
    double bestDist = maxDist;
    for (Feature p : features)
    {
      if (!p.kind.equals(kind))
        continue;
      double d = Geo.distance(lat, lon, p.lat, p.lon);
      if (d <= bestDist && Math.abs(Geo.turn(bearing, Geo.bearing(lat, lon, p.lat, p.lon))) <= 30)
      {
        best = p;
        bestDist = d;
      }
    }
    return best;
  }

  /** The nearest POI of a category (with or without the app's "category_" prefix) within maxDist meters. */
  Feature nearestPoi(String category, double lat, double lon, double maxDist)
  {
    String key = categoryKey(category);
    Feature best = null;
    double bestDist = maxDist;
    for (Feature p : features)
    {
      if (!p.kind.equals("poi") || !categoryKey(p.category).equals(key))
        continue;
      double d = Geo.distance(lat, lon, p.lat, p.lon);
      if (d <= bestDist)
      {
        best = p;
        bestDist = d;
      }
    }
    return best;
  }

  static String categoryKey(String category)
  {
    return category.startsWith("category_") ? category.substring("category_".length()) : category;
  }
}
