/*
 * Builds the TP timeline from AGV timelines. An AGV interval is kept when it is a yard collect or
 * yard deliver interval, including the aborted, cancelled and incomplete variants, and its start
 * event's slot is a known transfer point. Each kept interval is added under a wait label taken
 * from that slot. The transfer point names are fetched once, in the constructor, for both the CLTP
 * and WSTP types, so processIntervals works from that snapshot.
 */
package com.talbero.control.timelines.model;

import com.talbero.control.timelines.model.transferzone.AscTransferPointType;
import com.talbero.control.timelines.model.transferzone.ITransferZoneManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class TpTimelineBuilder extends BasicIntervalTimelineBuilder {

    protected static final Set<IntervalType> TP_INTERVALS = EnumSet.of(
        IntervalType.AGV_AT_YARD_TO_COLLECT,
        IntervalType.AGV_AT_YARD_TO_COLLECT_ABORTED,
        IntervalType.AGV_AT_YARD_TO_COLLECT_CANCELLED,
        IntervalType.AGV_AT_YARD_TO_COLLECT_INCOMPLETE,
        IntervalType.AGV_AT_YARD_TO_DELIVER,
        IntervalType.AGV_AT_YARD_TO_DELIVER_ABORTED,
        IntervalType.AGV_AT_YARD_TO_DELIVER_CANCELLED,
        IntervalType.AGV_AT_YARD_TO_DELIVER_INCOMPLETE
    );

    protected ITransferZoneManager _tzManager;
    protected Collection<String> _tps;

    public TpTimelineBuilder(ITransferZoneManager inTransferZoneManager) {
        super(TimelineType.TP);
        _tzManager = inTransferZoneManager;
        // Merges the names for both transfer point types, and collecting them into a set removes
        // duplicates.
        _tps = Arrays.asList(AscTransferPointType.CLTP, AscTransferPointType.WSTP).stream()
            .map(type -> _tzManager.getTpNames(type, false))
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    }

    @Override
    public void processIntervals(Collection<? extends ITimeline> inTimelines) {
        // Only timelines of type AGV are read, and every other timeline passed in is ignored.
        inTimelines.stream()
            .filter(tl -> TimelineType.AGV.equals(tl.getTimelineType()))
            .forEach(this::addTimelineIntervals);
    }

    protected void addTimelineIntervals(ITimeline inTimeline) {
        StreamSupport.stream(inTimeline.spliterator(), false)
            .filter(this::isTPInterval)
            .forEach(interval -> addInterval(ITransferZoneManager.getTpAgvWaitLabel(interval.getStartEvent().getEventLocSlot()), interval));
    }

    protected boolean isTPInterval(IInterval inInterval) {
        // Both conditions must hold, and the type check runs first, so the slot lookup happens
        // only for yard collect and deliver intervals.
        return TP_INTERVALS.contains(inInterval.getIntervalType())
            && _tps.contains(inInterval.getStartEvent().getEventLocSlot());
    }
}
