package app.quadetix.maplayer;

// SKELETON
public class QuickPoiCustomizer {
  public static String getQuickPoiSummary(android.content.Context p0) { return null; }
  public static app.quadetix.maplayer.QuickPoiCustomizer.SlotConfig getSlotConfig(android.content.Context p0, int p1) { return null; }
  public static String normalizeCategoryKey(String p0) { return null; }
  public static String resolveCategoryLabel(android.content.Context p0, String p1) { return null; }
  public static int resolveSlotIconRes(android.content.Context p0, int p1) { return 0; }
  public static CharSequence resolveSlotLabel(android.content.Context p0, int p1) { return null; }
  public static void showCustomizerDialog(android.content.Context p0, Runnable p1) { }
  public static class SlotConfig {
    public String getCategoryKey() { return null; }
    public String getFilePath() { return null; }
    public String getLabel() { return null; }
    public double getLat() { return 0; }
    public double getLon() { return 0; }
    public long getTrackId() { return 0; }
    public app.quadetix.maplayer.QuickPoiCustomizer.SlotType getType() { return null; }
  }
  public static enum SlotType {
    BOOKMARK, GPX_ROUTE;
  }
}
