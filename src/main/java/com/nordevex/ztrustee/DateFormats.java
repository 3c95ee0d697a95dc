/*
 * Converts dates to and from ISO 8601 text in UTC, using one shared SimpleDateFormat behind the
 * class lock.
 */
package com.nordevex.ztrustee;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ZTrusteé specific formatting of dates.
 */
public final class DateFormats {

    private DateFormats() {

    }

    public static final SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    static {
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    public static synchronized Date parseDateTime(String value)
        throws ParseException {
        // The Z pattern letter needs a numeric offset, so a trailing Z becomes -0000 before
        // parsing; for example, ...T03:04:05Z is parsed as ...T03:04:05-0000.
        return iso8601.parse(value.replaceAll("Z$", "-0000"));
    }


    public static synchronized String formatDateTime(Date d) {
        // Output in UTC always carries a zero offset, which is turned back into Z.
        return iso8601.format(d).replaceAll("[+-]0000", "Z");
    }

}
