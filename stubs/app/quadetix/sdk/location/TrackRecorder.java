/*
 * Stand-in for the native engine's track recorder (see app/quadetix/sdk/Framework.java): while on, the fixes the
 * engine is fed are recorded, and on stop they become a saved track.
 */
package app.quadetix.sdk.location;

import app.quadetix.sdk.Framework;

public class TrackRecorder
{
  public static boolean nativeIsTrackRecordingEnabled()
  {
    return Framework.nativeIsTrackRecording();
  }

  public static void nativeStartTrackRecording()
  {
    Framework.nativeSetTrackRecording(true);
  }

  public static void nativeStopTrackRecording()
  {
    Framework.nativeSetTrackRecording(false);
  }
}
