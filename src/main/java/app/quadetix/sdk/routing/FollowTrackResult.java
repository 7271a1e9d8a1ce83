/*
 * Names the outcomes of a track-following command and decodes integer result codes by their
 * position.
 */
package app.quadetix.sdk.routing;

/**
 * Result of a track-following command.
 */
public enum FollowTrackResult

{
  Ok,
  NoTrack,
  Busy,
  InvalidSelection,
  NoRemainingGeometry;


  public static app.quadetix.sdk.routing.FollowTrackResult valueOf(int result)
  {
    // The code is the ordinal. For example, 0 gives Ok and 4 gives NoRemainingGeometry; any other
    // code throws.
    return app.quadetix.sdk.routing.FollowTrackResult.values()[result];
  }
}
