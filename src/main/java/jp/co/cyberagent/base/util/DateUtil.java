/*
 * Builds a new SimpleDateFormat per call, since that class is not thread-safe; XXX writes the
 * offset with a colon, or Z for UTC.
 */
package jp.co.cyberagent.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log time stamps: ISO 8601 with milliseconds and the zone offset, e.g. 2024-05-01T12:34:56.789+09:00.
 */
public final class DateUtil {

    private DateUtil() {
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(date);
    }
}
