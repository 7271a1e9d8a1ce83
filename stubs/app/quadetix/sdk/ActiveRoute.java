/*
 * Part of the stand-in for the native map engine (see Framework.java): the active route's geometry, where a
 * position lies along it, and the turns and curves that its bearing changes make.
 */
package app.quadetix.sdk;

import java.util.ArrayList;
import java.util.List;

final class ActiveRoute
{
  /** A bearing change at distance `at` along the route; delta is positive to the right. */
  static final class Turn
  {
    int vertex;
    double at;
    double delta;
    /** A roundabout taken at its exit number `exit` (0 when its exits are unknown). */
    boolean roundabout;
    int exit;
  }

  final double[] flat;
  final double averageSpeedMps;
  final double[] lat;
  final double[] lon;
  /** Distance from the start to each vertex, meters. */
  final double[] at;
  /** Turns at crossings: bearing change of 30 degrees or more over 10 m either side. */
  final List<Turn> turns;
  /** Curves: bearing change of 45 degrees or more over 40 m either side. */
  final List<Turn> curves;

  ActiveRoute(double[] flat, double averageSpeedMps)
  {
    this.flat = flat;
    this.averageSpeedMps = averageSpeedMps;
    int n = flat.length / 2;
    lat = new double[n];
    lon = new double[n];
    at = new double[n];
    for (int i = 0; i < n; i++)
    {
      lat[i] = flat[2 * i];
      lon[i] = flat[2 * i + 1];
      if (i > 0)
        at[i] = at[i - 1] + Geo.distance(lat[i - 1], lon[i - 1], lat[i], lon[i]);
    }
    turns = findTurns(10, 30);
    curves = findTurns(40, 45);
  }

  double length()
  {
    return at[at.length - 1];
  }

  /** Distance along the route of the route point closest to (la, lo). */
  double locate(double la, double lo)
  {
    double bestAt = 0;
    double bestDist = Double.MAX_VALUE;
    for (int i = 0; i + 1 < lat.length; i++)
    {
      double[] pr = Geo.project(la, lo, lat[i], lon[i], lat[i + 1], lon[i + 1]);
      if (pr[1] < bestDist)
      {
        bestDist = pr[1];
        bestAt = at[i] + pr[0] * (at[i + 1] - at[i]);
      }
    }
    return bestAt;
  }

  /** The point at distance s along the route: {lat, lon}. */
  double[] pointAt(double s)
  {
    for (int i = 0; i + 1 < lat.length; i++)
    {
      if (s <= at[i + 1] || i + 2 == lat.length)
      {
        double seg = at[i + 1] - at[i];
        double t = seg == 0 ? 0 : Math.max(0, Math.min(1, (s - at[i]) / seg));
        return new double[] {lat[i] + t * (lat[i + 1] - lat[i]), lon[i] + t * (lon[i + 1] - lon[i])};
      }
    }
    return new double[] {lat[0], lon[0]};
  }

  /** The first of the turns lying more than 1 m beyond s, or null. */
  static Turn next(List<Turn> list, double s)
  {
    for (Turn t : list)
      if (t.at > s + 1)
        return t;
    return null;
  }

  private List<Turn> findTurns(double window, double minDelta)
  {
    List<Turn> found = new ArrayList<>();
    int n = lat.length;
    for (int i = 1; i + 1 < n; i++)
    {
      int a = i - 1;
      while (a > 0 && at[i] - at[a] < window)
        a--;
      int b = i + 1;
      while (b < n - 1 && at[b] - at[i] < window)
        b++;
      if (at[i] - at[a] < 0.5 || at[b] - at[i] < 0.5)
        continue;
      double delta = Geo.turn(Geo.bearing(lat[a], lon[a], lat[i], lon[i]), Geo.bearing(lat[i], lon[i], lat[b], lon[b]));
      if (Math.abs(delta) < minDelta)
        continue;
      Turn last = found.isEmpty() ? null : found.get(found.size() - 1);
      // Vertices of one corner all see its bearing change: the sharpest of them stands for the corner.
      if (last != null && at[i] - last.at < window * 2 && Math.signum(last.delta) == Math.signum(delta))
      {
        if (Math.abs(delta) > Math.abs(last.delta))
        {
          last.vertex = i;
          last.at = at[i];
          last.delta = delta;
        }
        continue;
      }
      Turn t = new Turn();
      t.vertex = i;
      t.at = at[i];
      t.delta = delta;
      found.add(t);
    }
    return found;
  }
}
