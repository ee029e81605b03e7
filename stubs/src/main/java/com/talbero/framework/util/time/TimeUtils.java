package com.talbero.framework.util.time;

import java.util.Date;

/** Stand-in for the host platform's clock: only what this module calls. */
public final class TimeUtils {
    private TimeUtils() {
    }

    /** @return the current time */
    public static Date getCurrentTime() {
        return new Date(getCurrentTimeMillis());
    }

    /** @return the current time in milliseconds */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
