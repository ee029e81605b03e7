package com.talbero.control.timelines.model;

import com.google.common.base.Predicate;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;

import java.util.SortedMap;

/**
 * Occupancy over time, held as a sorted map from millisecond time to value.
 */
public interface ICapacityModel {

    int getMaxCapacity();

    int getMaxOccupancy();

    /**
     * Adjust the time series at time t by +/- increment.
     *
     */
    void increment(long t);

    void decrement(long t);

    void adjustValue(long t, int count);


    /**
     * Return number of total milliseconds in which the time series in [start, end) matches (Boolean) inFunction
     */
    long getTotalMillis(long startT, long endT, Predicate<Integer> inFunction);

    double getPercentUtilization(long startT, long endT);

    int getOccupancyAtTime(long t);


    /**
     * Predict how many milliseconds elapse from inStartT until the series first matches inQuery.
     */
    long getMillisElapsedUntilOccupancyMatches(long inStartT, Predicate<Integer> inQuery);


    /**
     * Return first time at which inQuery matches, starting at inStartT.
     * A negative elapsed result is returned unchanged.
     */
    default long getNextTimeWhenOccupancyMatches(long inStartT, Predicate<Integer> inQuery) {
        final long offset = getMillisElapsedUntilOccupancyMatches(inStartT, inQuery);
        // A negative offset is passed through unchanged as a no-match result. Otherwise, start
        // 1000 with offset 250 gives 1250.
        return (offset < 0) ? offset : offset + inStartT;
    }

    long getMillisElapsedUntilSpaceAvailable(long inStartTime);


    SortedMap<Long, Double> getTimeSeries();

    double integrate(final long startTime, final long endTime);

    /** Combine with another capacity model.
     */
    void mergeInto(final ICapacityModel that);

    /*
        Ranges within inRange where the occupancy matches the predicate.
     */
    RangeSet<Long> getRangesMatching(Range<Long> inRange, Predicate<Integer> predicate);


}
