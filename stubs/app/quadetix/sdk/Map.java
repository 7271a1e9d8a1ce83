/*
 * Stand-in for the native map engine's map surface controls (see Framework.java): zoom, panning by touch and the
 * map's rotation angle, kept as plain state of the viewport the engine would draw.
 */
package app.quadetix.sdk;

import android.view.MotionEvent;

public class Map
{
  static final int MIN_ZOOM = 2;
  static final int MAX_ZOOM = 20;

  public interface MapAngleListener
  {
    void onMapAngleChanged(double angleRadians);
  }

  private static double sAngle;
  private static MapAngleListener sAngleListener;
  private static float sTouchX = Float.NaN;
  private static float sTouchY = Float.NaN;

  static void reset()
  {
    sAngle = 0;
    sAngleListener = null;
    sTouchX = sTouchY = Float.NaN;
  }

  /** The engine exists once the app's start has initialised it. */
  public static boolean isEngineCreated()
  {
    return Framework.isInitialized();
  }

  /** The map's rotation in radians: minus the rider's bearing while following with rotation, else 0. */
  public static double getMapAngle()
  {
    return sAngle;
  }

  static void setAngle(double angle)
  {
    if (angle == sAngle)
      return;
    sAngle = angle;
    if (sAngleListener != null)
      sAngleListener.onMapAngleChanged(angle);
  }

  public static void setMapAngleListener(MapAngleListener listener)
  {
    sAngleListener = listener;
  }

  public static void zoomIn()
  {
    Framework.sZoom = Math.min(MAX_ZOOM, Framework.sZoom + 1);
  }

  public static void zoomOut()
  {
    Framework.sZoom = Math.max(MIN_ZOOM, Framework.sZoom - 1);
  }

  /**
   * Drags the map: action 2 = down, 3 = move, 1 = up. The content follows the finger, so the viewport centre moves
   * the other way, by the ground size of a pixel at the current zoom; dragging stops following the position.
   */
  public static void onTouch(int action, MotionEvent event, int pointerId)
  {
    float x = event.getX();
    float y = event.getY();
    if (action == 3 && !Float.isNaN(sTouchX))
    {
      double metersPerPixel = 156_543.03 * Math.cos(Math.toRadians(Framework.sViewLat)) / Math.pow(2, Framework.sZoom);
      double[] moved = Geo.destination(Framework.sViewLat, Framework.sViewLon, 270, (x - sTouchX) * metersPerPixel);
      moved = Geo.destination(moved[0], moved[1], 0, (y - sTouchY) * metersPerPixel);
      Framework.nativeSetViewportCenter(moved[0], moved[1], Framework.sZoom);
    }
    sTouchX = action == 1 ? Float.NaN : x;
    sTouchY = action == 1 ? Float.NaN : y;
  }
}
