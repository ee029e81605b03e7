/*
 * Derives per-ASC statistics and housekeeping overlaps from the AGV wait timelines of each ASC's
 * transfer points. On init it first groups every wait interval of an ASC by interval type and
 * stores one IntervalStatistics per ASC and type. Then, for ASCs that have a full-moves timeline,
 * it links each vessel-related wait interval to the housekeeping ASC moves returned for the wait's
 * time range, and counts those waits. Results are kept in the table, the multimap and the counter,
 * and are read through the getters after init.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.control.AbstractTimelineComponent;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.model.BasicTimeline;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.model.transferzone.ITransferZoneManager;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * An {@link ITimelineComponent} that calculates ASC-specific statistics for the AGV
 * waiting intervals.
 *
 */
public class AscAgvWaitCalculator extends AbstractTimelineComponent {

    private final Set<String> _vesselMoveKinds = Sets.newHashSet("DSCH", "LOAD");

    /**
     * Move purposes treated as unproductive; an ASC move qualifies when the purpose of its start
     * event is in this set.
     */
    private final Set<WaMovePurposeEnum> _unproductiveMovePurposes = new HashSet<>(Arrays.asList(
            WaMovePurposeEnum.HOUSEKEEPING
    ));
    private ITimelineManager _timelineManager;
    /**
     * Keyed by ASC name and interval type; a later put for the same pair replaces the earlier
     * statistics.
     */
    private final Table<String, IntervalType, IntervalStatistics> _ascAgvStatistics = HashBasedTable.create();
    /**
     * Maps each vessel AGV wait interval to the unproductive ASC moves within its range; as a
     * HashMultimap it keeps only one copy of a repeated wait/move pair.
     */
    private final Multimap<IInterval, IInterval> _agvWaitOverlappingUnproductiveAscIntervals = HashMultimap.create();
    /**
     * Counts only waits that pass the move-kind check at ASCs that have a full-moves timeline.
     */
    private int _numAgvWaitingIntervalsForVessel;

    /**
     * Statistics are built before overlaps, and both read the same per-transfer-point wait
     * timelines.
     */
    @Override
    protected void init() {
        _timelineManager = _controller.getTimelineManager();
        buildAscAgvWaitStats();
        buildAgvWaitOverlappingUnproductiveIntervals();
    }

    public Table<String, IntervalType, IntervalStatistics> getAscAgvStatistics() {
        return _ascAgvStatistics;
    }

    protected void buildAscAgvWaitStats() {
        _timelineManager.getAscNames().forEach(this::buildAgvWaitStatsForAsc);
    }

    protected void buildAgvWaitStatsForAsc(String inAsc) {
        // Enum keys with list values keep duplicate intervals and visit the types in enum order
        // when the statistics are computed.
        Multimap<IntervalType, IInterval> intervalMap = MultimapBuilder
                .enumKeys(IntervalType.class)
                .arrayListValues()
                .build();

        // A transfer point with no timeline under its wait label is skipped instead of failing.
        _timelineManager.getTpNames(inAsc).forEach(tp ->
            Optional.ofNullable(_timelineManager.getTimeline(ITransferZoneManager.getTpAgvWaitLabel(tp)))
                    .ifPresent(timeline -> timeline.forEach(interval -> intervalMap.put(interval.getIntervalType(), interval)))
        );

        intervalMap.asMap().forEach((inType,inIntervals) -> {
            IntervalStatistics statistics = _ascAgvStatistics.put(inAsc, inType, new IntervalStatistics().compute(inIntervals));
        });
    }

    protected void buildAgvWaitOverlappingUnproductiveIntervals() {
        // Restarts the count before the ASCs are walked, so a rebuild does not add to a previous
        // total.
        _numAgvWaitingIntervalsForVessel = 0;
        _timelineManager.getAscNames().forEach(this::buildAgvWaitOverlappingUnproductiveIntervals);
    }

    public Multimap<IInterval, IInterval> getAgvWaitOverlappingUnproductiveAscIntervals() {
        return _agvWaitOverlappingUnproductiveAscIntervals;
    }

    protected void buildAgvWaitOverlappingUnproductiveIntervals(String inAsc) {
        ITimeline ascTimeline = _timelineManager.findTimelineMaybeNull(inAsc, TimelineType.ASC_FULL_MOVES);
        // Without a full-moves timeline, this ASC's wait intervals are neither counted nor mapped.
        if (ascTimeline == null) {
            return;
        }
        // Local timeline holding only housekeeping moves, so sub-timeline lookups return only
        // unproductive intervals.
        ITimeline unproductiveMoveTimeline = new BasicTimeline(inAsc + "Unproductive", TimelineType.ASC_FULL_MOVES);
        ascTimeline.forEach(interval -> {
           if (_unproductiveMovePurposes.contains(interval.getStartEvent().getWaMovePurpose())) {
               unproductiveMoveTimeline.addInterval(interval);
           }
        });

        _timelineManager.getTpNames(inAsc).forEach(tp ->
            Optional.ofNullable(_timelineManager.getTimeline(ITransferZoneManager.getTpAgvWaitLabel(tp)))
                    .ifPresent(tpTimeline -> tpTimeline.forEach(interval -> updateAgvWaits(unproductiveMoveTimeline, interval)))
        );
    }

    private void updateAgvWaits(ITimeline inUnproductiveMoveTimeline, IInterval inAgvWaitInterval) {
        // Only waits whose start event has a DSCH or LOAD move kind go on; all other waits are
        // neither counted nor mapped.
        if (!_vesselMoveKinds.contains(inAgvWaitInterval.getStartEvent().getEventMoveKind())) {
            return;
        }
        _numAgvWaitingIntervalsForVessel++;
        // Each wait is counted even when no unproductive move falls in its range, so the count can
        // exceed the number of multimap keys.
        inUnproductiveMoveTimeline.getSubTimeline(inAgvWaitInterval.getRange()).forEach(unproductiveInterval ->
                _agvWaitOverlappingUnproductiveAscIntervals.put(inAgvWaitInterval, unproductiveInterval));
    }

    public int getNumAgvWaitingIntervalsForVessel() {
        return _numAgvWaitingIntervalsForVessel;
    }

    @Override
    public TypedKey<?> getComponentKey() {
        return TypedKey.forClass(AscAgvWaitCalculator.class);
    }

}
