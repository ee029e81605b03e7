package com.talbero.control.timelines.analysis;

import com.google.common.base.Splitter;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Table;
import com.google.common.collect.TreeRangeSet;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.AbstractTimelineComponent;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.BasicCapacityModel;
import com.talbero.control.timelines.model.CapacityTimelineBuilder;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * An {@link ITimelineComponent} that calculates QC-specific capacity model
 * of the number of AGVs traveling to or waiting at a QC for a given move
 * kind (DSCH or LOAD).
 *
 */
public class AgvToQcCounter extends AbstractTimelineComponent {
    public static final TypedKey<AgvToQcCounter> KEY = TypedKey.forClass(AgvToQcCounter.class);

    /**
     * Threshold value used to determine acceptable number of AGVs traveling to QC for
     * discharge moves. If number of traveling AGVs exceeds the ceiling, then the QC will
     * appear in imbalance-related calculations.
     */
    public static final TypedKey<Integer> AGV_QC_IMBALANCE_DISCHARGE_THRESHOLD = TypedKey.integerKey("AGV_QC_IMBALANCE_DISCHARGE_THRESHOLD");

    /**
     * Threshold value used to determine acceptable number of AGVs traveling to QC for
     * load moves. If number of traveling AGVs exceeds the ceiling, then the QC will
     * appear in imbalance-related calculations.
     */
    public static final TypedKey<Integer> AGV_QC_IMBALANCE_LOAD_THRESHOLD = TypedKey.integerKey("AGV_QC_IMBALANCE_LOAD_THRESHOLD");

    /**
     * If the calculated imbalance interval is too short, it can be removed. Any imbalance interval
     * less than the threshold value will not be included in the calculated rangeset returned
     * by the {@link #getDischargeImbalanceIntervals()} or the {@link #getLoadImbalanceIntervals()}
     * method.
     */
    public static final TypedKey<Integer> AGV_QC_IMBALANCE_MIN_DURATION_MS = TypedKey.integerKey("AGV_QC_IMBALANCE_MIN_DURATION_MS");


    private static final Logger LOGGER = Logger.getLogger(AgvToQcCounter.class);

    /**
     * Synchronized because createTimelines runs as parallel tasks in init and each task adds its
     * timelines to this list.
     */
    private final List<ITimeline> _localTimelines = Collections.synchronizedList(new ArrayList<>());

    private ITimelineManager _timelineManager;
    private Range<Date> _dateRange;
    /**
     * Row key is the move kind ("DSCH" or "LOAD") and column key is the QC name. The table is
     * filled before any parallel task runs and is only read afterwards. The DSCH and LOAD counting
     * tasks update different rows, so they never share a capacity model.
     */
    private final Table<String,String,QcCounts> _qcCounts = HashBasedTable.create();

    private static final Set<IntervalType> DSCH_TRAVEL_INTERVALS = IntervalType.getRelated(IntervalType.AGV_TO_VESSEL_TO_COLLECT);
    private static final Set<IntervalType> DSCH_AT_QC_INTERVALS = IntervalType.getRelated(IntervalType.AGV_AT_VESSEL_TO_COLLECT);
    private static final Set<IntervalType> LOAD_TRAVEL_INTERVALS = IntervalType.getRelated(IntervalType.AGV_TO_VESSEL_TO_DELIVER);
    private static final Set<IntervalType> LOAD_AT_QC_INTERVALS = IntervalType.getRelated(IntervalType.AGV_AT_VESSEL_TO_DROP);

    private static final Set<IntervalType> LOAD_AT_ASC_INTERVALS = IntervalType.getRelated(IntervalType.AGV_AT_YARD_TO_COLLECT);
    private static final Set<IntervalType> LOAD_TO_ASC_INTERVALS = IntervalType.getRelated(IntervalType.AGV_TO_YARD_TO_COLLECT);
    private static final Set<IntervalType> DSCH_AT_ASC_INTERVALS = IntervalType.getRelated(IntervalType.AGV_AT_YARD_TO_DELIVER);
    private static final Set<IntervalType> DSCH_TO_ASC_INTERVALS = IntervalType.getRelated(IntervalType.AGV_TO_YARD_TO_DELIVER);

    // --------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    protected void init() {
        _timelineManager = _controller.getTimelineManager();
        _dateRange = _timelineManager.getDateRange();

        // Must run before counting. processIntervals and processTravelInterval skip QCs without a
        // table entry, and getQcString only accepts a POW that is already a column.
        initQcCounts();

        // The two counting tasks run in parallel, each filling only its own move-kind row.
        _controller.invokeAll(Lists.<Runnable>newArrayList(
                () -> countDischargeIntervals(),
                () -> countLoadIntervals()
        ), 60L, TimeUnit.SECONDS);

        // one timeline build task per QC
        List<Runnable> buildTasks = _qcCounts.columnKeySet().stream()
                .map(qc -> (Runnable)(() -> createTimelines(qc)))
                .collect(Collectors.toList());

        // Runs after counting, because createTimeline builds each model. Each task touches only
        // its own QC's counts.
        _controller.invokeAll(buildTasks, 60L, TimeUnit.SECONDS);

        // add timelines to manager
        _localTimelines.forEach(_timelineManager::addTimeline);
        // Cleared once handed to the manager, so the timelines are not held here as well.
        _localTimelines.clear();

    }

    // --------------------------------------------------------------------------
    /**
     * Traversal of data to counts events representing AGVs traveling to discharge
     * QCs.
     */
    protected void countDischargeIntervals() {
        // Must equal the row key used in initQcCounts, or every lookup returns null and all
        // intervals are skipped.
        final String moveKind = "DSCH";
        // count AGV's a) traveling to b) unable to enter c) in d) exiting
        processAgvsTravelingToQc(moveKind, DSCH_TRAVEL_INTERVALS);

        // count AGV's that are currently at a QC
        processIntervals(
                moveKind,
                i -> DSCH_AT_QC_INTERVALS.contains(i.getIntervalType()),
                QcCounts::getAtQc);

        // count AGV's that are traveling to, or are currently at, an ASC
        processIntervals(
                moveKind,
                intervalMatches(moveKind, DSCH_AT_ASC_INTERVALS),
                QcCounts::getAtAsc);


        processIntervals(
                moveKind,
                intervalMatches(moveKind, DSCH_TO_ASC_INTERVALS),
                QcCounts::getToAsc);
    }

    // --------------------------------------------------------------------------
    /**
     * Traversal of data to counts events representing AGVs traveling to load
     * QCs.
     */
    protected void countLoadIntervals() {
        final String moveKind = "LOAD";
        // count AGV's a) traveling to b) unable to enter c) in d) exiting
        processAgvsTravelingToQc(moveKind, LOAD_TRAVEL_INTERVALS);

        // count AGV's that are currently at a QC
        processIntervals(
                moveKind,
                i -> LOAD_AT_QC_INTERVALS.contains(i.getIntervalType()),
                QcCounts::getAtQc);

        // count AGV's picking up a load
        processIntervals(
                moveKind,
                intervalMatches(moveKind,LOAD_AT_ASC_INTERVALS),
                QcCounts::getAtAsc);

        // count AGV's traveling to pick up a load
        processIntervals(
                moveKind,
                intervalMatches(moveKind,LOAD_TO_ASC_INTERVALS),
                QcCounts::getToAsc);
    }

    // --------------------------------------------------------------------------
    /**
     * Helper method that will create a predicate for filtering intervals.
     * @param inMoveKind the move kind for filtering
     * @param inTypes the interval types to match
     * @return the predicate
     */
    private static Predicate<IInterval> intervalMatches(String inMoveKind, Set<IntervalType> inTypes) {
        // Both the interval type and the move kind must match.
        return i -> inTypes.contains(i.getIntervalType()) && isMoveKind(inMoveKind, i);
    }

    // --------------------------------------------------------------------------
    /**
     * Utility method to determine if an interval matches a move kind
     * @param inMoveKind the given move kind
     * @param inInterval the interval
     * @return true if interval matches
     */
    private static boolean isMoveKind(String inMoveKind, IInterval inInterval) {
        // True if any event carries the move kind, so an interval with mixed events can match both
        // DSCH and LOAD.
        return inInterval.getEvents().stream()
                .map(IEvent::getEventMoveKind)
                .anyMatch(inMoveKind::equals);

    }

    // --------------------------------------------------------------------------
    /**
     * Iterate over AGV timeline intervals and process those which are either traveling 
     * to-chute, are unable to enter-pool, are currently in-pool, or are exiting-pool 
     * for the purpose of updating AGV counts of each QC.
     * @param inMoveKind the move kind to include in the counts
     */
    protected void processAgvsTravelingToQc(String inMoveKind, Set<IntervalType> inIntervals) {
        // Selection is by interval type only; the move kind only picks which row is updated.
        Timelines.asIntervals(_timelineManager.ofType(TimelineType.AGV)).forEach(interval -> {
            if (inIntervals.contains(interval.getIntervalType())) {
                processTravelInterval(inMoveKind, interval);
            }
        });
    }

    // --------------------------------------------------------------------------
    /**
     * Process AGV intervals which match the given predicate in order to update a particular
     * QC-specific capacity model based on the interval start/end times.
     * @param inMoveKind one of "DSCH" or "LOAD" indicating the moveKind
     * @param inPredicate the predicate which matches intervals of interest
     * @param inFunction the function which computes a particular capacity model from a {@link QcCounts}
     */
    protected void processIntervals(
            String inMoveKind,
            Predicate<IInterval> inPredicate,
            Function<QcCounts,ICapacityModel> inFunction) {
        Timelines.asIntervals(_timelineManager.ofType(TimelineType.AGV)).forEach(interval -> {
            if (inPredicate.test(interval)) {
                String qc = findQc(interval);
                if (qc == null) {
                    LOGGER.debug("cannot find qc for interval: " + interval);
                } else {
                    QcCounts counts = _qcCounts.get(inMoveKind, qc);
                    if (counts != null) {
                        ICapacityModel capacityModel = inFunction.apply(counts);
                        // Each interval raises the count at its start time and lowers it at its
                        // end time.
                        capacityModel.increment(interval.getStartTime().getTime());
                        capacityModel.decrement(interval.getEndTime().getTime());
                    }
                }
            }
        });
    }

    // --------------------------------------------------------------------------
    /**
     * Initializes the mappings of {@link QcCounts} objects for all QC's associated with the
     * given {@link ITimelineManager}.
     */
    protected void initQcCounts() {
        // Both rows are created for every QC, so every QC appears for both move kinds even with no
        // moves.
        for(String qc : _timelineManager.getQcNames()) {
            _qcCounts.put("DSCH", qc, new QcCounts());
            _qcCounts.put("LOAD", qc, new QcCounts());
        }
    }

    // --------------------------------------------------------------------------
    /**
     * Extract the QC position from a given move interval.
     * @param inInterval the move interval in an AGV timeline
     * @return the position, such as QC23
     */
    protected String findQc(IInterval inInterval) {
        // The first event that yields a QC wins. Null when no event yields one.
        return inInterval.getEvents().stream()
                .map(this::getQcString)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    // --------------------------------------------------------------------------
    /**
     * Helper method used to derive QC string from event
     * @param inEvent the event
     * @return the QC if found
     */
    @Nullable
    protected String getQcString(IEvent inEvent) {
        String pos = inEvent.getEventOperationalPosId();
        if (pos != null && pos.startsWith("QCTP")) {
            // Returns the second dot-separated token, so "QCTP.QC23.1" gives "QC23". A position
            // without a dot gives null. This name is not checked against the known QCs, unlike the
            // POW path.
            return Iterables.get(Splitter.on('.').split(pos), 1, null);
        } else {
            // try POW field
            String pow = inEvent.getEventPow();
            // The POW is only accepted when it is already a known QC column.
            if (_qcCounts.containsColumn(pow)) {
                return pow;

            } else {
                // QC not found
                return null;
            }
        }
    }


    // --------------------------------------------------------------------------
    /**
     * Create the timelines needed to keep track of counts for the given QC
     * @param inQc the QC for which timelines will be created
     */
    protected void createTimelines(String inQc) {
        // what is the timerange?
        final Range<Long> timeRange = _timelineManager.getTimeRangeForQc(inQc);
        // Discharge and load timelines of one QC share the same time range.
        createDischargeTimelines(inQc, timeRange);
        createLoadTimelines(inQc, timeRange);
    }

    // --------------------------------------------------------------------------
    /**
     * Create discharge timelines for the given QC and timerange.
     * @param inQc the QC
     * @param inRange the time range
     */
    protected void createDischargeTimelines(String inQc, Range<Long> inRange) {

        // Never null here, since createTimelines is only called for QCs that have both rows.
        QcCounts counts = _qcCounts.get("DSCH", inQc);
        // create a timeline for each chute showing how many traveling
        createTimeline(inQc, counts._beforePb, TimelineType.DSCH_AGVS_ENROUTE_TO_PB, inRange);
        // create a timeline for each chute showing how many in transit
        createTimeline(inQc, counts._inPb, TimelineType.DSCH_AGVS_IN_PB, inRange);
        // create a timeline for each chute showing how many exiting
        createTimeline(inQc, counts._afterPb, TimelineType.DSCH_AGVS_ENROUTE_TO_QC, inRange);

        createTimeline(inQc, counts._atQc, TimelineType.DSCH_AGVS_AT_QC, inRange);

        // create timeline for AGVs currently traveling to discharge yard
        createTimeline(inQc, counts._toAsc, TimelineType.DSCH_AGVS_ENROUTE_TO_ASC, inRange);

        // create timeline for AGVs currently delivering container at discharge yard
        createTimeline(inQc, counts._atAsc, TimelineType.DSCH_AGVS_AT_ASC, inRange);


        // SUMMARY CAPACITY MODEL INVOLVING ALL TRAVEL RELATED TIMELINES
        counts._travelingToQc = Timelines.mergeCounts(Arrays.asList(
                counts._beforePb,
                counts._inPb,
                counts._afterPb,
                counts._atQc
        ));

    }

    // --------------------------------------------------------------------------
    /**
     * Create load timelines for the given QC and timerange.
     * @param inQc the QC
     * @param inRange the time range
     */
    protected void createLoadTimelines(String inQc, Range<Long> inRange) {
        // Unlike DSCH, the LOAD summary below also merges _toAsc and _atAsc. All models are built
        // by createTimeline before they are merged.
        QcCounts counts = _qcCounts.get("LOAD", inQc);
        // create a timeline for each chute showing how many traveling
        createTimeline(inQc, counts._beforePb, TimelineType.LOAD_AGVS_ENROUTE_TO_PB, inRange);
        // create a timeline for each chute showing how many in transit
        createTimeline(inQc, counts._inPb, TimelineType.LOAD_AGVS_IN_PB, inRange);
        // create a timeline for each chute showing how many exiting
        createTimeline(inQc, counts._afterPb, TimelineType.LOAD_AGVS_ENROUTE_TO_QC, inRange);
        // create a timeline for each QC showing how many are currently waiting at QC
        createTimeline(inQc, counts._atQc, TimelineType.LOAD_AGVS_AT_QC, inRange);
        // create a timeline for the given QC showing how many are traveling to pick up a load
        createTimeline(inQc, counts._toAsc, TimelineType.LOAD_AGVS_ENROUTE_TO_ASC, inRange);
        // create a timeline for the given QC showing how many are currently picking up a load
        createTimeline(inQc, counts._atAsc, TimelineType.LOAD_AGVS_AT_ASC, inRange);

        // SUMMARY CAPACITY MODEL INCLUDING ALL TRAVEL RELATED TIMELINES
        counts._travelingToQc = Timelines.mergeCounts(Arrays.asList(
                counts._toAsc,
                counts._atAsc,
                counts._beforePb,
                counts._inPb,
                counts._afterPb,
                counts._atQc
        ));

    }

    // --------------------------------------------------------------------------
    /**
     * Utility method to create a timeline and queue it for adding to the manager
     */
    protected void createTimeline(String inQc, BasicCapacityModel inModel, TimelineType inType, Range<Long> inRange) {
        inModel.build();
        // For example "QC23_DSCH_AGVS_AT_QC".
        String label = inQc + "_" + inType.name();
        ITimeline myTimeline = new CapacityTimelineBuilder(label, inType).buildFrom(inModel, inRange);
        _localTimelines.add(myTimeline);
    }

    // --------------------------------------------------------------------------
    /**
     * Process an interval from an AGV timeline and update the travel counts for the 
     * related QC.
     * @param inInterval the AGV interval
     */
    protected void processTravelInterval(String inMoveKind, IInterval inInterval) {

        String qc = findQc(inInterval);
        if (qc == null) {
            LOGGER.debug("cannot find qc for interval: " + inInterval);
            return;
        }
        QcCounts counts = _qcCounts.get(inMoveKind, qc);
        if (counts == null) {
            // A QCTP position can yield a QC name that was never registered, and such intervals
            // end up here. An interval with no QC at all is only logged at debug level.
            LOGGER.error("cannot locate qc counts for " + qc);
            return;
        }

        // BeforePbCounts
        ICapacityModel currentState = counts._beforePb;
        // Every travel interval starts in _beforePb. Whichever model is current at the end is
        // decremented at the interval end time, so each interval adds exactly one AGV across the
        // four travel models.
        currentState.increment(inInterval.getStartTime().getTime());

        // parse all events in the interval, and process state changes for capacity model
        List<IEvent> events = inInterval.getEvents();

        // Takes the first ENPB in event order.
        IEvent enterPb = events.stream()
            .filter(e -> "ENPB".equals(e.getEventCode()))
            .findFirst().orElse(null);
        if (enterPb != null) {
            currentState = transition(currentState, counts._inPb, enterPb);

            // Takes the last EXPB in event order, not the first.
            IEvent exitPb = Iterables.getLast(
                    Iterables.filter(events, Timelines.predEventIs("EXPB")),
                    null);

            if (exitPb != null) {
                // If ENPB is not later than the last EXPB, the AGV moves to _afterPb at the EXPB
                // time. For an interval 0-100 with ENPB at 20 and EXPB at 60, that gives _beforePb
                // 0-20, _inPb 20-60 and _afterPb 60-100.
                if (!enterPb.getEventTimestamp().after(exitPb.getEventTimestamp())) {
                    // the pool exit event represents the last one for the interval
                    // therefore this counts as an exit from the pool
                    currentState = transition(currentState, counts._afterPb, exitPb);

                } else {
                    // when the ENPB occurs without an EXPB, then in most cases this means
                    // the AGV is exiting the pool
                    // if there are more ENPB's without EXPB's,
                    // then this technically won't work
                    long enterCount = events.stream()
                            .filter(e -> "ENPB".equals(e.getEventCode()))
                            .count();
                    // With a single ENPB and only an earlier EXPB, the AGV moves straight to
                    // _afterPb at the ENPB time, so it spends no time in _inPb. With several ENPBs
                    // it stays in _inPb until the interval ends.
                    if (enterCount == 1) {
                        currentState = transition(currentState, counts._afterPb, enterPb);
                    }
                }
            } else {
                // With no EXPB the AGV stays in _inPb until the interval end.
                LOGGER.warn("ENPB does not have corresponding EXPB: " + enterPb);
            }



        }
        // finally, decrement time range based on interval end time for remaining capacity models
        currentState.decrement(inInterval.getEndTime().getTime());

    }

    // --------------------------------------------------------------------------
    /**
     * Utility method for transitioning between capacity models
     * @param inFrom the current state
     * @param inTo the new state
     * @param inEvent the event that causes the transition
     * @return the new current state
     */
    protected ICapacityModel transition(ICapacityModel inFrom, ICapacityModel inTo, IEvent inEvent) {
        // A transition to the current model changes nothing.
        if (inFrom == inTo) {
            return inFrom;
        }
        // Decrement and increment share one timestamp, so the AGV is never counted twice or
        // dropped at the handover.
        inFrom.decrement(inEvent.getEventTimestamp().getTime());
        inTo.increment(inEvent.getEventTimestamp().getTime());
        return inTo;
    }

    // --------------------------------------------------------------------------
    /**
     * @return the {@link Date} range associated with this calculation
     */
    public Range<Date> getDateRange() {
        return _dateRange;
    }

    // --------------------------------------------------------------------------
    /**
     * @return the current QC mapping of {@link ICapacityModel} objects which summarize the number
     * of traveling AGVs to a discharge QC.
     */
    public Map<String,ICapacityModel> getDischargeAgvsTravelingToQc() {
        // A TreeMap orders QCs by name. A new map is returned on each call, and its values stay
        // null until init has built the timelines.
        Map<String, ICapacityModel> map = new TreeMap<>();
        for (Map.Entry<String,QcCounts> e : _qcCounts.row("DSCH").entrySet()) {
            map.put(e.getKey(), e.getValue()._travelingToQc);
        }
        return map;
    }
    
    // --------------------------------------------------------------------------
    /**
     * @return the current QC mapping of {@link ICapacityModel} objects which summarize the number
     * of traveling AGVs to a load QC.
     */
    public Map<String,ICapacityModel> getLoadAgvsTravelingToQc() {
        Map<String, ICapacityModel> map = new TreeMap<>();
        for (Map.Entry<String,QcCounts> e : _qcCounts.row("LOAD").entrySet()) {
            map.put(e.getKey(), e.getValue()._travelingToQc);
        }
        return map;
    }

    // --------------------------------------------------------------------------
    /**
     * RangeSet returned indicates the time intervals during which the number of AGVs
     * traveling to a discharge QC exceeds the desired max.
     * @return the range set
     */
    public RangeSet<Long> getDischargeImbalanceIntervals() {
        final Range<Long> bounds = Timelines.convertRangeToLong(_dateRange);
        // Strictly greater than, so with a threshold of 3 only counts of 4 or more match.
        final Range<Integer> matching = Range.greaterThan(findResource(AGV_QC_IMBALANCE_DISCHARGE_THRESHOLD));
        RangeSet<Long> ranges = TreeRangeSet.create();
        for (ICapacityModel m : getDischargeAgvsTravelingToQc().values()) {
            // Ranges from all QCs are unioned, so touching or overlapping periods from different
            // QCs merge. The result tells when some QC was over the threshold, not which one.
            ranges.addAll(m.getRangesMatching(bounds, matching));
        }
        // Short ranges are dropped after the union, so two short adjacent ranges from different
        // QCs can survive as one longer range.
        removeShortIntervals(ranges);

        return ranges;

    }

    // --------------------------------------------------------------------------
    /**
     * RangeSet returned indicates the time intervals during which the number of AGVs
     * traveling to a load QC exceeds the desired max.
     * @return the range set
     */
    public RangeSet<Long> getLoadImbalanceIntervals() {
        final Range<Long> bounds = Timelines.convertRangeToLong(_dateRange);
        final Range<Integer> matching = Range.greaterThan(findResource(AGV_QC_IMBALANCE_LOAD_THRESHOLD));
        RangeSet<Long> ranges = TreeRangeSet.create();
        for (ICapacityModel m : getLoadAgvsTravelingToQc().values()) {
            ranges.addAll(m.getRangesMatching(bounds, matching));
        }
        removeShortIntervals(ranges);

        return ranges;

    }

    // --------------------------------------------------------------------------
    /**
     * Utility method that iterates over the given {@link RangeSet} and removes any
     * ranges which are shorter than a certain time duration.
     * @param inRanges the range set
     */
    protected void removeShortIntervals(RangeSet<Long> inRanges) {
        long minSize = findResource(AGV_QC_IMBALANCE_MIN_DURATION_MS).longValue();
        // A range exactly as long as the minimum is kept. With a minimum of 5000, a range
        // 1000-5500 lasts 4500 and is removed.
        Iterables.removeIf(inRanges.asRanges(), r -> duration(r) < minSize);
    }

    // --------------------------------------------------------------------------
    /**
     * Utility method for computing the length of a time interval
     * @param inRange the time interval
     * @return the length
     */
    protected static long duration(Range<Long> inRange) {
        // Both ends must be bounded, since Range.upperEndpoint and lowerEndpoint throw on an
        // unbounded side. Open and closed ends give the same result.
        return inRange.upperEndpoint() - inRange.lowerEndpoint();
    }


    @Override
    public TypedKey<?> getComponentKey() {
        return KEY;
    }


    /**
     * Essentially a collection of {@link ICapacityModel} objects which keep
     * track of AGV's traveling to a QC, waiting at a QC etc.
     */
    private static final class QcCounts {
        /**
         * Tracks AGVs currently traveling to a chute (after being dispatched)
         */
        final BasicCapacityModel _beforePb = new BasicCapacityModel(Integer.MAX_VALUE);

        /**
         * Tracks AGVs within the vicinity of a chute but cannot enter because other
         * AGVs already inside the DZ
         */
        final BasicCapacityModel _inPb = new BasicCapacityModel(Integer.MAX_VALUE);

        /**
         * Tracks AGVs that have exited the drivezone, with the intention of dropping
         * (or picking up) at a QC.
         */
        final BasicCapacityModel _afterPb = new BasicCapacityModel(Integer.MAX_VALUE);

        /**
         * Tracks AGVs that have arrived at a QC
         */
        final BasicCapacityModel _atQc = new BasicCapacityModel(Integer.MAX_VALUE);

        /**
         * Tracks AGVs that are traveling to the yard.
         */
        final BasicCapacityModel _toAsc = new BasicCapacityModel(Integer.MAX_VALUE);


        /**
         * Tracks AGVs currently at the yard
         */
        final BasicCapacityModel _atAsc = new BasicCapacityModel(Integer.MAX_VALUE);

        /**
         * Contains the combined traveling and waiting counts
         */
        ICapacityModel _travelingToQc;


        /**
         * All capacities are Integer.MAX_VALUE, so no count is ever capped. The getters serve as
         * method references in the count methods.
         */
        BasicCapacityModel getBeforePb() {
            return _beforePb;
        }

        BasicCapacityModel getInPb() {
            return _inPb;
        }

        BasicCapacityModel getAfterPb() {
            return _afterPb;
        }

        BasicCapacityModel getAtQc() {
            return _atQc;
        }

        BasicCapacityModel getToAsc() {
            return _toAsc;
        }

        BasicCapacityModel getAtAsc() {
            return _atAsc;
        }


    }






}
