package app.quadetix.sdk.routing;

import androidx.annotation.DrawableRes;

import app.quadetix.R;

/**
 * The manoeuvre at a turn of a vehicle route, with its icon.
 */
public enum CarDirection
{
  GoStraight(R.drawable.ic_route_to),
  TurnSlightRight(R.drawable.ic_hazard_curve_right),
  TurnRight(R.drawable.ic_hazard_curve_right),
  TurnSharpRight(R.drawable.ic_hazard_curve_right),
  UTurnRight(R.drawable.ic_hazard_curve_right),
  TurnSlightLeft(R.drawable.ic_hazard_curve_left),
  TurnLeft(R.drawable.ic_hazard_curve_left),
  TurnSharpLeft(R.drawable.ic_hazard_curve_left),
  UTurnLeft(R.drawable.ic_hazard_curve_left),
  EnterRoundAbout(R.drawable.ic_hazard_roundabout),
  ReachedYourDestination(R.drawable.route_point_finish);

  @DrawableRes
  private final int mTurnRes;

  CarDirection(@DrawableRes int turnRes)
  {
    mTurnRes = turnRes;
  }

  @DrawableRes
  public int getTurnRes()
  {
    return mTurnRes;
  }

  /** The icon for a manoeuvre with a roundabout exit number; one icon stands for every exit. */
  @DrawableRes
  public int getTurnRes(int exitNum)
  {
    return mTurnRes;
  }

  public static boolean isRoundAbout(CarDirection direction)
  {
    return direction == EnterRoundAbout;
  }

  /**
   * The manoeuvre for a bearing change in degrees (positive = right): under 30 straight on, under 50 slight, under
   * 120 a turn, under 165 sharp, beyond that a U-turn.
   */
  public static CarDirection fromBearingChange(double delta)
  {
    double a = Math.abs(delta);
    if (a < 30)
      return GoStraight;
    boolean right = delta > 0;
    if (a < 50)
      return right ? TurnSlightRight : TurnSlightLeft;
    if (a < 120)
      return right ? TurnRight : TurnLeft;
    if (a < 165)
      return right ? TurnSharpRight : TurnSharpLeft;
    return right ? UTurnRight : UTurnLeft;
  }
}
