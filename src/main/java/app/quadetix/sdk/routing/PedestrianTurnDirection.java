package app.quadetix.sdk.routing;

import androidx.annotation.DrawableRes;

import app.quadetix.R;

/**
 * The manoeuvre at a turn of a walking route, with its icon.
 */
public enum PedestrianTurnDirection
{
  GoStraight(R.drawable.ic_route_to),
  TurnRight(R.drawable.ic_hazard_curve_right),
  TurnLeft(R.drawable.ic_hazard_curve_left),
  ReachedYourDestination(R.drawable.route_point_finish);

  @DrawableRes
  private final int mTurnRes;

  PedestrianTurnDirection(@DrawableRes int turnRes)
  {
    mTurnRes = turnRes;
  }

  @DrawableRes
  public int getTurnRes()
  {
    return mTurnRes;
  }

  /** A walker's turn has only a side: every right (left) manoeuvre is a right (left) turn. */
  public static PedestrianTurnDirection of(CarDirection direction)
  {
    switch (direction)
    {
    case GoStraight: return GoStraight;
    case ReachedYourDestination: return ReachedYourDestination;
    case TurnSlightRight: case TurnRight: case TurnSharpRight: case UTurnRight: return TurnRight;
    default: return TurnLeft;
    }
  }
}
