/*
 * Formats epoch-millisecond times using the device's locale and date and time settings, read
 * through the init activity, and reports the default time zone's offset.
 */
package jp.co.cyberagent.clay;

import android.text.format.DateFormat;

import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class DateTime {
  /**
   * Returns the offset from UTC in milliseconds at the current instant, daylight saving included;
   * a zone at UTC+9 gives 32400000.
   */
  public static int getOffset() {
    TimeZone timeZone = TimeZone.getDefault();
    return timeZone.getOffset(new Date().getTime());
  }

  public static String formatDate(long time) {
    java.text.DateFormat format = DateFormat.getDateFormat(ClayHelper.getActivity());
    return format.format(time);
  }

  public static String formatMediumDate(long time) {
    java.text.DateFormat format = DateFormat.getMediumDateFormat(ClayHelper.getActivity());
    return format.format(time);
  }

  public static String formatLongDate(long time) {
    java.text.DateFormat format = DateFormat.getLongDateFormat(ClayHelper.getActivity());
    return format.format(time);
  }

  public static String formatTime(long time) {
    java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(ClayHelper.getActivity());
    return format.format(time);
  }
}
