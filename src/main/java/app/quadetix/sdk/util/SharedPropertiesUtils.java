package app.quadetix.sdk.util;

// SKELETON
public class SharedPropertiesUtils {
  public static void setLayerMarkerShownForLayerMode(app.quadetix.sdk.maplayer.Mode p0) { }
}
