package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.control.business.atoms.LaneChangePlanTimeFrameEnum;

import org.jetbrains.annotations.NotNull;

/**
 * Container usage demand is spread across this many time frames. Each time frame represents
 * a span of time (local to the current demand window).
 * <p/>
 * Note: This is an internal enum (ie the persistent enum is not accessible from optimization);
 * it maps to the persistent enum by name. Therefore this enum isn't wrapped.
 * <p/>
 * <b>todo:</b> please avoid implicitly converting time frame to index.
 */
public enum DemandTimeFrame {
    /**
     * Frames are ordered by ordinal, and much code here relies on that: isBefore, isAfter, next,
     * prev, forIndex and the AND_LATER rows. Add or reorder constants only together with those
     * rows.
     */
    T0,

    T1,

    T2,

    T3,

    T4,

    T5;

    /**
     * The array is shared and indexed by ordinal, so callers must not write to it.
     */
    public static final DemandTimeFrame[] VALUES = values();

    /**
     * Returns the first time frame in the demand window
     *
     * @return first time frame
     */
    public static DemandTimeFrame firstTimeFrame() {
        return T0;
    }

    /**
     * Returns the last time frame in the demand window
     *
     * @return last time frame
     */
    public static DemandTimeFrame lastTimeFrame() {
        return T5;
    }

    public static int count() {
        return VALUES.length;
    }

    /**
     * Returns how long (in milliseconds) each time frame lasts; ten minutes.
     *
     * @return length of the time frame in milliseconds
     */
    public static long durationMillis() {
        // 10 * 60 * 1000 = 600,000 ms, so the six frames cover one hour.
        return 10 * 60 * 1000;
    }

    /**
     * Row i holds frame i and every later frame, so the rows must follow the constant order.
     * Callers get the shared row itself and must not modify it.
     */
    private static final DemandTimeFrame[][] AND_LATER = {
            VALUES,
            {T1, T2, T3, T4, T5},
            {T2, T3, T4, T5},
            {T3, T4, T5},
            {T4, T5},
            {T5}
    };

    /**
     * Return the time frames that occur at the same time, or later than this one.
     *
     * @return time frames that are the same as, or after the given one.
     */
    public DemandTimeFrame[] andLater() {
        return AND_LATER[ordinal()];
    }

    /**
     * @param inOther the other time frame to compare to
     * @return true if this time frame occurs before the other one
     */
    public boolean isBefore(final DemandTimeFrame inOther) {
        // A frame is neither before nor after itself. A null argument throws NullPointerException.
        return this.ordinal() < inOther.ordinal();
    }

    /**
     * @param inOther the other time frame to compare to
     * @return true if this time frame occurs after the other one
     */
    public boolean isAfter(final DemandTimeFrame inOther) {
        return this.ordinal() > inOther.ordinal();
    }

    @NotNull
    public static DemandTimeFrame forIndexSafe(final int inIndex) {
        // Out-of-range indexes are clamped to the ends, never rejected: -1 gives T0 and 6 gives
        // T5.
        if (inIndex < 0) return T0;
        if (inIndex >= count()) return T5;
        return forIndex(inIndex);
    }

    @NotNull
    public static DemandTimeFrame forIndex(final int inIndex) {
        // No bounds handling here, so an index outside 0..count()-1 throws
        // ArrayIndexOutOfBoundsException.
        return VALUES[inIndex];
    }

    /**
     * Returns the time frame after the given one, or the given one if it's the last. Never null.
     *
     * @return next time frame
     */
    public DemandTimeFrame next() {
        return forIndexSafe(this.ordinal() + 1);
    }

    /**
     * Mirrors next(): T0.prev() returns T0 itself.
     */
    public DemandTimeFrame prev() {
        return forIndexSafe(this.ordinal() - 1);
    }

    /**
     * Returns the equivalent persistent enum value
     *
     * @return persistent enum or null if no equivalent enum exists
     */
    public LaneChangePlanTimeFrameEnum asPersistentEnum() {
        // The mapping is by constant name, so renaming a constant here or in the persistent enum
        // breaks it.
        return LaneChangePlanTimeFrameEnum.getEnum(this.name());
    }

}
