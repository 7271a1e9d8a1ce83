package app.quadetix.sdk.settings;

import androidx.annotation.NonNull;

/**
 * Road types that routing can avoid; nativeValue is the engine's bit for the type.
 */
public enum RoadType
{
  Toll(1), Motorway(1 << 1), Ferry(1 << 2), Dirty(1 << 3), Steps(1 << 4), DifficultTrail(1 << 5);

  public final int nativeValue;

  RoadType(int nativeValue)
  {
    this.nativeValue = nativeValue;
  }

  @NonNull
  public static RoadType fromNativeValue(int value)
  {
    for (RoadType type : values())
    {
      if (type.nativeValue == value)
        return type;
    }
    throw new IllegalArgumentException("Unknown road type " + value);
  }
}
