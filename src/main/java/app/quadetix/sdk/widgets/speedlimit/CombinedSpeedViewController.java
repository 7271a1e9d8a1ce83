package app.quadetix.sdk.widgets.speedlimit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Drives a CombinedSpeedView and picks its mode: Warning once the speed is above the limit, Alert
 * from 10% above it or while the alert is forced (e.g. a speed camera's limit is exceeded).
 */
public class CombinedSpeedViewController
{
  private static final float ALERT_RATIO = 1.1f;

  @NonNull
  private final CombinedSpeedView mView;
  private int mSpeed;
  @Nullable
  private Integer mSpeedLimit;
  private boolean mAlertForced;

  public CombinedSpeedViewController(@NonNull CombinedSpeedView view)
  {
    mView = view;
  }

  public void setSpeed(int speed)
  {
    mSpeed = speed;
    mView.setSpeed(speed);
    updateMode();
  }

  public void setUnits(@NonNull String units)
  {
    mView.setUnits(units);
  }

  /** Null hides the limit sign. */
  public void setSpeedLimit(@Nullable Integer speedLimit)
  {
    mSpeedLimit = speedLimit;
    mView.setSpeedLimit(speedLimit);
    updateMode();
  }

  public void setShape(@NonNull Shape shape)
  {
    mView.setShape(shape);
  }

  public void setAlertForced(boolean alertForced)
  {
    mAlertForced = alertForced;
    updateMode();
  }

  private void updateMode()
  {
    if (mAlertForced)
      mView.setMode(Mode.Alert);
    else if (mSpeedLimit == null || mSpeed <= mSpeedLimit)
      mView.setMode(Mode.Normal);
    else if (mSpeed >= mSpeedLimit * ALERT_RATIO)
      mView.setMode(Mode.Alert);
    else
      mView.setMode(Mode.Warning);
  }
}
