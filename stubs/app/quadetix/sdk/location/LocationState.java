/*
 * Stand-in for the native engine's my-position mode (see app/quadetix/sdk/Framework.java): whether the map follows
 * the rider's position, and whether it also turns with the rider's bearing.
 */
package app.quadetix.sdk.location;

public class LocationState
{
  // the numbers of the app's position modes (MyPositionButton)
  public static final int NOT_FOLLOW = 2;
  public static final int FOLLOW = 3;
  public static final int FOLLOW_AND_ROTATE = 4;

  private static int sMode = FOLLOW;

  /** Not following, then following, then following with rotation, then not following again. */
  public static void nativeSwitchToNextMode()
  {
    sMode = sMode == FOLLOW_AND_ROTATE ? NOT_FOLLOW : sMode + 1;
  }

  /** The engine's own reads and writes (a drag stops following; the engine's start follows). */
  public static int nativeGetMode()
  {
    return sMode;
  }

  public static void nativeSetMode(int mode)
  {
    sMode = mode;
  }
}
