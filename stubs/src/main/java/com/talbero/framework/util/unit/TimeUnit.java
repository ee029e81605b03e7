package com.talbero.framework.util.unit;

/** Stand-in for the host platform's time units: only the ones this module uses. */
public enum TimeUnit {
    /** Milliseconds. */
    MILLISECONDS(1L),
    /** Hours. */
    HOURS(3_600_000L);

    private final long _millis;

    TimeUnit(final long inMillis) {
        _millis = inMillis;
    }

    /** @return the length of one unit in milliseconds */
    public long getMillis() {
        return _millis;
    }
}
