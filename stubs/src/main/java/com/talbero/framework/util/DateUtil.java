package com.talbero.framework.util;

import com.talbero.framework.util.time.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Stand-in for the host platform's date helpers: only what this module calls. */
public final class DateUtil {
    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long MILLIS_PER_MINUTE = 60L * MILLIS_PER_SECOND;
    private static final long MILLIS_PER_HOUR = 60L * MILLIS_PER_MINUTE;
    private static final long MILLIS_PER_DAY = 24L * MILLIS_PER_HOUR;

    private DateUtil() {
    }

    /** @return the time the given number of seconds from now (negative for the past) */
    public static Date getDateSecondsFromNow(final long inSeconds) {
        return new Date(TimeUtils.getCurrentTimeMillis() + inSeconds * MILLIS_PER_SECOND);
    }

    /** @return the date of a text in the form yyyy-MM-dd HH:mm:ss */
    public static Date dateStringToDate(final String inDate) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        return format.parse(inDate);
    }

    /** @return the date as yyyy-MM-dd HH:mm:ss.SSS */
    public static String getMillisecondFormattedDate(final Date inDate) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(inDate);
    }

    /** @return whether the two dates are at most the given number of seconds apart */
    public static boolean areDatesWithinSeconds(final Date inDate1, final Date inDate2, final long inSeconds) {
        if (inDate1 == null || inDate2 == null) {
            return inDate1 == inDate2;
        }
        return Math.abs(inDate1.getTime() - inDate2.getTime()) <= inSeconds * MILLIS_PER_SECOND;
    }

    /** @return the number of calendar days (in the zone) from the second date to the first */
    public static long differenceInTruncatedDays(final Date inDate1, final Date inDate2, final TimeZone inTimeZone) {
        return (truncateToDay(inDate1, inTimeZone) - truncateToDay(inDate2, inTimeZone)) / MILLIS_PER_DAY;
    }

    /** @return the whole hours from the second date to the first, less the whole days between them */
    public static long differenceInHoursMinusDays(final Date inDate1, final Date inDate2, final TimeZone inTimeZone) {
        long diff = inDate1.getTime() - inDate2.getTime();
        return diff / MILLIS_PER_HOUR - (diff / MILLIS_PER_DAY) * 24L;
    }

    /** @return the rounded minutes from the second date to the first, less the whole days and hours between them */
    public static long roundDifferenceInMinutesMinusDaysAndHours(final Date inDate1, final Date inDate2, final TimeZone inTimeZone) {
        long diff = inDate1.getTime() - inDate2.getTime();
        return Math.round((double) diff / MILLIS_PER_MINUTE) - (diff / MILLIS_PER_HOUR) * 60L;
    }

    private static long truncateToDay(final Date inDate, final TimeZone inTimeZone) {
        Calendar cal = Calendar.getInstance(inTimeZone);
        cal.setTime(inDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    }
}
