package com.talbero.vessel.business.util;

import org.jetbrains.annotations.NotNull;

import java.util.Date;

/** Stand-in for the host platform's vessel date helpers: only what this module calls. */
public final class DateUtil {

    private static final long MILLIS_PER_MINUTE = 60_000L;

    private DateUtil() {
    }

    /** @return the date the given number of minutes after the given one (before it when negative) */
    @NotNull
    public static Date incrementByMinute(@NotNull final Date inDate, final int inMinutes) {
        return new Date(inDate.getTime() + inMinutes * MILLIS_PER_MINUTE);
    }
}
