package app.quadetix.sdk.widget.roadshield;

import androidx.annotation.NonNull;

/** A road number sign of the next street, e.g. "A7" or "E45". */
public class RoadShield
{
  @NonNull
  public final String text;

  public RoadShield(@NonNull String text)
  {
    this.text = text;
  }
}
