/*
 * Keeps running totals for a track fed one fix at a time in recorded order: the constructor takes
 * the first fix, add takes each next one, and the getters may be read between calls.
 */
package app.quadetix.sdk.bookmarks.data;

import android.location.Location;

import androidx.annotation.NonNull;

/**
 * A track's length, time and elevation, taken from its recorded fixes in order.
 */
public class TrackStatistics
{
  @NonNull
  private final Location mFirst;
  @NonNull
  private Location mLast;
  // metres
  private double mLength;
  // seconds from the first fix to the last
  private double mDuration;
  private double mAscent;
  private double mDescent;
  private int mMaxElevation;
  private int mMinElevation;
  private boolean mHasElevation;
  private double mLastAltitude;

  public TrackStatistics(@NonNull Location first)
  {
    mFirst = mLast = first;
    addAltitude(first);
  }

  /** Adds the next recorded fix. */
  public void add(@NonNull Location fix)
  {
    mLength += mLast.distanceTo(fix);
    // Duration spans the first fix to the newest rather than summing gaps: fixes 90e9 ns of
    // elapsed realtime apart give 90 s.
    mDuration = (fix.getElapsedRealtimeNanos() - mFirst.getElapsedRealtimeNanos()) / 1e9;
    mLast = fix;
    addAltitude(fix);
  }

  private void addAltitude(@NonNull Location fix)
  {
    if (!fix.hasAltitude())
      return;
    double altitude = fix.getAltitude();
    int rounded = (int) Math.round(altitude);
    // The first fix with an altitude only seeds max and min; fixes without one are skipped, so the
    // next climb counts from the last known altitude. Altitudes 100, 103.5, 101 give ascent 3.5,
    // descent 2.5, max 104, min 100.
    if (!mHasElevation)
      mMaxElevation = mMinElevation = rounded;
    else if (altitude > mLastAltitude)
      mAscent += altitude - mLastAltitude;
    else
      mDescent += mLastAltitude - altitude;
    mMaxElevation = Math.max(mMaxElevation, rounded);
    mMinElevation = Math.min(mMinElevation, rounded);
    mLastAltitude = altitude;
    mHasElevation = true;
  }

  public double getAscent() { return mAscent; }

  public double getDescent() { return mDescent; }

  public double getDuration() { return mDuration; }

  public double getLength() { return mLength; }

  public int getMaxElevation() { return mMaxElevation; }

  public int getMinElevation() { return mMinElevation; }

  public boolean hasElevationInfo() { return mHasElevation; }
}
