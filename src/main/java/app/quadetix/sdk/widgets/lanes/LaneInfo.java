package app.quadetix.sdk.widgets.lanes;

import androidx.annotation.NonNull;

/** One lane before a manoeuvre: the ways it leads and whether the route takes it. */
public class LaneInfo
{
  /** A way a lane leads, with its angle in degrees clockwise from straight ahead. */
  public enum LaneWay
  {
    SharpLeft(-135), Left(-90), SlightLeft(-45), Through(0), SlightRight(45), Right(90), SharpRight(135), Reverse(180);

    public final int angle;

    LaneWay(int angle)
    {
      this.angle = angle;
    }
  }

  @NonNull
  public final LaneWay[] ways;
  public final boolean isRecommended;

  public LaneInfo(@NonNull LaneWay[] ways, boolean isRecommended)
  {
    this.ways = ways;
    this.isRecommended = isRecommended;
  }
}
