package app.quadetix.sdk.util;

import androidx.annotation.NonNull;

import java.text.DateFormat;

public class DateUtils
{
  /**
   * Short date in the device locale, e.g. "3/15/25"; formats a Date or epoch milliseconds.
   */
  @NonNull
  public static DateFormat getShortDateFormatter()
  {
    return DateFormat.getDateInstance(DateFormat.SHORT);
  }
}
