package app.quadetix.sdk.util;

// SKELETON
public class DateUtils {
  public static java.text.DateFormat getShortDateFormatter() { return null; }
}
