package com.talbero.optimization.portal.queueing;

import java.util.Date;

/** Stand-in for the optimisation library's queue time window (a start and an optional end): only what this module calls. */
public class QueueTimeWindow {

    /** How far a time window is validated. */
    public enum ValidationOption {
        /** No validation. */
        NONE,
        /** Sanity checks only. */
        SANITY,
        /** All checks. */
        ALL
    }

    private final Date _start;
    private final Date _end;

    /** Creates the window; the end may be null. */
    public QueueTimeWindow(final Date inStart, final Date inEnd) {
        _start = inStart;
        _end = inEnd;
    }

    /** @return the start */
    public Date getStart() {
        return _start;
    }

    /** @return the end, or null */
    public Date getEnd() {
        return _end;
    }

    /** @return the duration in milliseconds, or null when the start or end is missing */
    public Long getDuration() {
        if (_start == null || _end == null) {
            return null;
        }
        return _end.getTime() - _start.getTime();
    }

    /** @return whether the other window has the same start and end */
    public boolean isSameAs(final QueueTimeWindow inOther) {
        return inOther != null && sameDate(_start, inOther._start) && sameDate(_end, inOther._end);
    }

    private static boolean sameDate(final Date inA, final Date inB) {
        return inA == null ? inB == null : inB != null && inA.getTime() == inB.getTime();
    }

    @Override
    public String toString() {
        return "[" + _start + " - " + _end + "]";
    }
}
