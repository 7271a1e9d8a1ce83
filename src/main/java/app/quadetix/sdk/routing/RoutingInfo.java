package app.quadetix.sdk.routing;

import app.quadetix.sdk.util.Distance;
import app.quadetix.sdk.widget.roadshield.RoadShield;
import app.quadetix.sdk.widgets.lanes.LaneInfo;

/**
 * The road ahead on the active route as the engine reports it while navigating.
 */
public class RoutingInfo
{
  public final Distance distToTarget;
  public final Distance distToTurn;
  public final String currentStreet;
  public final String nextStreet;
  /** Road shields of the next street; null when it has none. */
  public final RoadShield[] nextStreetRoadShields;
  public final CarDirection carDirection;
  /** The turn right after the next one, when it follows closely; else null. */
  public final CarDirection nextCarDirection;
  public final PedestrianTurnDirection pedestrianDirection;
  /** Roundabout exit number of the next turn; 0 when it is no roundabout. */
  public final int exitNum;
  /** Lanes before the next turn; null when none are known. */
  public final LaneInfo[] lanes;
  public final int totalTimeInSeconds;
  public final double speedLimitMps;
  private final boolean mSpeedCamLimitExceeded;
  private final boolean mShouldPlayWarningSignal;

  public RoutingInfo(Distance distToTarget, Distance distToTurn, String currentStreet, String nextStreet,
                     CarDirection carDirection, CarDirection nextCarDirection,
                     PedestrianTurnDirection pedestrianDirection, int totalTimeInSeconds, double speedLimitMps,
                     boolean speedCamLimitExceeded, boolean shouldPlayWarningSignal, RoadShield[] nextStreetRoadShields,
                     int exitNum, LaneInfo[] lanes)
  {
    this.distToTarget = distToTarget;
    this.distToTurn = distToTurn;
    this.currentStreet = currentStreet;
    this.nextStreet = nextStreet;
    this.carDirection = carDirection;
    this.nextCarDirection = nextCarDirection;
    this.pedestrianDirection = pedestrianDirection;
    this.totalTimeInSeconds = totalTimeInSeconds;
    this.speedLimitMps = speedLimitMps;
    mSpeedCamLimitExceeded = speedCamLimitExceeded;
    mShouldPlayWarningSignal = shouldPlayWarningSignal;
    this.nextStreetRoadShields = nextStreetRoadShields;
    this.exitNum = exitNum;
    this.lanes = lanes;
  }

  public boolean hasNextNextTurn()
  {
    return nextCarDirection != null;
  }

  /** Riding faster than the limit of a speed camera ahead. */
  public boolean isSpeedCamLimitExceeded()
  {
    return mSpeedCamLimitExceeded;
  }

  /** A speed camera lies close ahead. */
  public boolean shouldPlayWarningSignal()
  {
    return mShouldPlayWarningSignal;
  }
}
