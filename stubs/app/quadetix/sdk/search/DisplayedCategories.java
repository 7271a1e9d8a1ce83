package app.quadetix.sdk.search;

// SKELETON
public class DisplayedCategories {
  public static String[] nativeGetKeys() { return null; }
}
