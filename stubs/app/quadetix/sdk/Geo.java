/*
 * Part of the stand-in for the native map engine (see Framework.java): plain geodesy on a sphere.
 */
package app.quadetix.sdk;

public final class Geo
{
  static final double EARTH_RADIUS_M = 6_371_000.0;

  private Geo() {}

  public static double distance(double lat1, double lon1, double lat2, double lon2)
  {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(Math.min(1.0, a)));
  }

  /** Initial bearing from point 1 to point 2, degrees 0..360 clockwise from north. */
  static double bearing(double lat1, double lon1, double lat2, double lon2)
  {
    double f1 = Math.toRadians(lat1);
    double f2 = Math.toRadians(lat2);
    double dl = Math.toRadians(lon2 - lon1);
    double y = Math.sin(dl) * Math.cos(f2);
    double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
    return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
  }

  /** The point reached from (lat, lon) after meters along bearingDeg: {lat, lon}. */
  static double[] destination(double lat, double lon, double bearingDeg, double meters)
  {
    double d = meters / EARTH_RADIUS_M;
    double b = Math.toRadians(bearingDeg);
    double f1 = Math.toRadians(lat);
    double f2 = Math.asin(Math.sin(f1) * Math.cos(d) + Math.cos(f1) * Math.sin(d) * Math.cos(b));
    double l2 = Math.toRadians(lon) + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(f1),
                                                 Math.cos(d) - Math.sin(f1) * Math.sin(f2));
    return new double[] {Math.toDegrees(f2), ((Math.toDegrees(l2) + 540.0) % 360.0) - 180.0};
  }

  /** Signed change from bearing a to bearing b in (-180, 180]; positive turns right. */
  static double turn(double a, double b)
  {
    double d = ((b - a) % 360.0 + 360.0) % 360.0;
    return d > 180.0 ? d - 360.0 : d;
  }

  /**
   * Projects (lat, lon) on the segment a-b in a local flat frame: {fraction 0..1 along the segment, distance in
   * meters from the segment}.
   */
  static double[] project(double lat, double lon, double latA, double lonA, double latB, double lonB)
  {
    double k = Math.cos(Math.toRadians(lat)) * EARTH_RADIUS_M * Math.PI / 180.0;
    double m = EARTH_RADIUS_M * Math.PI / 180.0;
    double bx = (lonB - lonA) * k, by = (latB - latA) * m;
    double px = (lon - lonA) * k, py = (lat - latA) * m;
    double len2 = bx * bx + by * by;
    double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
    double dx = px - t * bx, dy = py - t * by;
    return new double[] {t, Math.sqrt(dx * dx + dy * dy)};
  }

  /** Whether a direction of travel lies within maxDiff degrees of a line's bearing, either way along it. */
  static boolean alongLine(double travel, double line, double maxDiff)
  {
    double d = Math.abs(turn(travel, line));
    return d <= maxDiff || 180.0 - d <= maxDiff;
  }
}
