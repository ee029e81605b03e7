package com.talbero.framework.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Stand-in for the host platform's test date helpers: only what this module calls. */
public final class DateTestUtils {
    private DateTestUtils() {
    }

    /** @return the date of the given year, month (0-based), day, hour and minute in the zone */
    public static Date createDate(final int inYear, final int inMonth, final int inDay, final int inHour, final int inMinute,
                                  final TimeZone inTimeZone) {
        Calendar cal = Calendar.getInstance(inTimeZone);
        cal.clear();
        cal.set(inYear, inMonth, inDay, inHour, inMinute, 0);
        return cal.getTime();
    }
}
