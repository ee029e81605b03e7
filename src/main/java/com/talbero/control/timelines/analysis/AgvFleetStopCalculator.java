/*
 * Builds, once per instance, the set of date ranges during which the number of unavailable AGVs
 * reaches a configurable share of the fleet, and answers window queries against that set.
 * getUnavailability turns laden and unladen unavailable AGV status intervals into a capacity
 * model. init scans that model for stretches at or above the threshold and stores them in a
 * TreeRangeSet. The query methods require init to have run first and throw IllegalStateException
 * otherwise.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.talbero.control.timelines.control.AbstractTimelineComponent;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.model.BasicCapacityModel;
import com.talbero.control.timelines.model.IAgvPoolManager;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.model.chekind.CheKind;
import com.talbero.control.timelines.model.chekind.ICheKindManager;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Determines the periods in which the count of unavailable AGVs is at least the threshold,
 * which is 75% of the size of the AGV fleet by default.
 */
public class AgvFleetStopCalculator extends AbstractTimelineComponent {
    private static final Logger LOGGER = Logger.getLogger(AgvFleetStopCalculator.class);
    /**
     * Can be overridden through the timeline properties; init falls back to 0.75 when the key has
     * no value.
     */
    public static final TypedKey<Double> FLEET_STOP_THRESHOLD = TypedKey.doubleKey("FLEET_STOP_THRESHOLD");
    /**
     * TreeRangeSet merges ranges on insertion, so overlapping or touching closed stops collapse
     * into one range.
     */
    private final RangeSet<Date> _fleetStops = TreeRangeSet.create();
    /**
     * Blocks a second init and tells the query methods whether the set has been filled.
     */
    private final AtomicBoolean _initHasBeenCalled = new AtomicBoolean();

    @Override
    protected void init() {
        // compareAndSet changes false to true only once; any later call fails the check and throws
        // IllegalStateException.
        Preconditions.checkState(_initHasBeenCalled.compareAndSet(false, true), "calculate has already been called");
        _controller.getTimelineManager();
        // gather all LADEN_UNAVAILABLE and UNLADEN_UNAVAILABLE intervals
        final ICapacityModel capacity = getUnavailability();
        final IAgvPoolManager poolManager = _controller.getInstance(IAgvPoolManager.class);
        // is the capacity too low at any point?
        int agvCount = findResource(ICheKindManager.KEY).getCheNames(CheKind.AGV).size();
        final double threshold = findResource(FLEET_STOP_THRESHOLD, 0.75);
        // The cast truncates: with 10 AGVs and 0.75, the product 7.5 becomes 7, so seven or more
        // unavailable AGVs count as a fleet stop.
        final int thresholdCount = (int) (agvCount * threshold);

        // no stops if agvCount is very small (<=3)
        if (agvCount <= 3) {
            LOGGER.warn("can't create AgvFleetStopTable, agvCount=" + agvCount);
            return;
        }
        // The two ranges split at thresholdCount and together cover every count, so each search
        // ends where the other one would begin.
        final Range<Integer> probableFleetStop = Range.atLeast(thresholdCount);
        final Range<Integer> normalOperations = Range.lessThan(thresholdCount);
        long startTime = capacity.getNextTimeWhenOccupancyMatches(0L, probableFleetStop);
        // A non-positive result ends the loop; each new search starts at the previous endTime, so
        // the scan only moves forward in time.
        while (startTime > 0) {
            final long duration = capacity.getMillisElapsedUntilOccupancyMatches(startTime, normalOperations);
            final long endTime;
            // if we've entered operational range, it ends when operational range begins
            if (duration > 0) {
                endTime = startTime + duration;
            } else {
                // never gets back to operational range; end date is end of time line
                endTime = poolManager.getEndDate().getTime();
            }
            // set is normalized if we get overlap
            _fleetStops.add(Range.closed(new Date(startTime), new Date(endTime)));
            startTime = capacity.getNextTimeWhenOccupancyMatches(endTime, probableFleetStop);
        }
    }

    public Set<Range<Date>> asRanges() {
        Preconditions.checkState(_initHasBeenCalled.get());
        return _fleetStops.asRanges();
    }

    public boolean isFleetStop(Date inStart, Date inEnd) {
        Preconditions.checkState(_initHasBeenCalled.get());
        // subRangeSet intersects the stops with the closed query window, so any overlap, even one
        // shared endpoint, makes this true.
        return !_fleetStops.subRangeSet(Range.closed(inStart, inEnd)).isEmpty();
    }

    public Date getFirstFleetStop(Date inStart, Date inEnd) {
        Preconditions.checkState(_initHasBeenCalled.get());
        final RangeSet<Date> subset = _fleetStops.subRangeSet(Range.closed(inStart, inEnd));
        if (!subset.isEmpty()) {
            // Ranges come back in ascending order, and the subset is clipped to the window, so a
            // stop that began before inStart yields inStart itself.
            return Iterables.get(subset.asRanges(), 0).lowerEndpoint();
        }
        return null;
    }

    public RangeSet<Date> getFleetStops(Date inStart, Date inEnd) {
        Preconditions.checkState(_initHasBeenCalled.get());
        // Guava returns a view restricted to the window rather than a copy, so it reflects the
        // stored set.
        return _fleetStops.subRangeSet(Range.closed(inStart, inEnd));
    }

    protected ICapacityModel getUnavailability() {
        final BasicCapacityModel capacityModel = new BasicCapacityModel();
        final EnumSet<IntervalType> set = EnumSet.of(IntervalType.AGV_STATUS_LADEN_UNAVAILABLE,
                IntervalType.AGV_STATUS_UNLADEN_UNAVAILABLE);
        final ITimelineManager manager = _controller.getTimelineManager();
        // Intervals of every AGV_STATUS timeline are visited; only the two unavailable types
        // contribute to the count.
        for (IInterval i : Iterables.concat(manager.ofType(TimelineType.AGV_STATUS))) {
            if (set.contains(i.getIntervalType())) {
                // Each counted interval adds one at its start and removes one at its end, so the
                // occupancy at a moment is the number of AGVs unavailable then; for example,
                // intervals 0–10 and 5–15 give 2 between 5 and 10.
                capacityModel.increment(i.getStartTime().getTime());
                capacityModel.decrement(i.getEndTime().getTime());
            }
        }
        // The model is built before it is returned, so that init can query it directly.
        capacityModel.build();
        return capacityModel;
    }

    @Override
    public TypedKey<?> getComponentKey() {
        return TypedKey.forClass(AgvFleetStopCalculator.class);
    }
}
