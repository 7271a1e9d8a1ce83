/*
 * Holds read-only metadata for the followed track: its id, name, entry distance and direction
 * flags. Every field is final, so each value is fixed when the private constructor runs.
 */
package app.quadetix.sdk.routing;

import androidx.annotation.NonNull;

/**
 * Metadata for the track being followed.
 */
public final class FollowedTrackInfo

{
  private final long mTrackId;
  @NonNull
  private final String mName;
  private final double mEntryDistanceMeters;
  /**
   * mReversed is stored separately from mCanReverse, and the constructor sets each flag on its own
   * with no check that the two agree.
   */
  private final boolean mReversed;
  private final boolean mCanReverse;
  private final boolean mEndsAtGap;

  private FollowedTrackInfo(long trackId, @NonNull String name, double entryDistanceMeters,
                            boolean reversed, boolean canReverse, boolean endsAtGap)
  {
    mTrackId = trackId;
    // @NonNull is only a lint annotation, and the constructor does not check name for null at
    // runtime.
    mName = name;
    mEntryDistanceMeters = entryDistanceMeters;
    mReversed = reversed;
    mCanReverse = canReverse;
    mEndsAtGap = endsAtGap;
  }

  public long getTrackId()
  {
    return mTrackId;
  }

  @NonNull
  public String getName()
  {
    return mName;
  }

  public double getEntryDistanceMeters()
  {
    return mEntryDistanceMeters;
  }

  public boolean canReverse()
  {
    return mCanReverse;
  }

  public boolean endsAtGap()
  {
    return mEndsAtGap;
  }

  public boolean isReversed()
  {
    return mReversed;
  }
}
