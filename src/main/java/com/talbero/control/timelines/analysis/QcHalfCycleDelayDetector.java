/*
 * Derives delay intervals from quay crane half-cycle timelines. For each crane, every half-cycle
 * interval of a given type that runs longer than a configured threshold yields one delay interval
 * covering the excess, and that delay goes to the crane's matching delay timeline. init reads the
 * enable flag and outlier cap, then findDelays runs one task per crane. processCrane picks the
 * main-plus-portal or the single-crane set of threshold keys, and each set calls recordDelays once
 * per half-cycle type. Unladen delays take the tail of their interval and laden delays take the
 * head, and the manager and cap set by init are only read by the tasks.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.AbstractTimelineComponent;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.model.BasicInterval;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.model.TwoDateInterval;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

/**
 * This detector finds delay intervals for crane moves which exceed calibrated thresholds.
 */
public class QcHalfCycleDelayDetector extends AbstractTimelineComponent {
    public static final TypedKey<Boolean> ENABLED = TypedKey.booleanKey(QcHalfCycleDelayDetector.class.getName() + "ENABLED");

    /**
     * Thresholds are read with findResource each time a process method runs, one key per crane
     * kind and half-cycle type; the main crane has separate direct and platform laden keys, while
     * portal and single cranes have one laden key per direction, used for platform and direct
     * moves respectively.
     */
    public static final TypedKey<Long> MAIN_CRANE_UNLADEN_DSCH_THRESHOLD_MS = TypedKey.longKey("MAIN_CRANE_UNLADEN_DSCH_THRESHOLD_MS");
    public static final TypedKey<Long> MAIN_CRANE_UNLADEN_LOAD_THRESHOLD_MS = TypedKey.longKey("MAIN_CRANE_UNLADEN_LOAD_THRESHOLD_MS");
    public static final TypedKey<Long> MAIN_CRANE_LADEN_DSCH_DIRECT_THRESHOLD_MS = TypedKey.longKey("MAIN_CRANE_LADEN_DSCH_DIRECT_THRESHOLD_MS");
    public static final TypedKey<Long> MAIN_CRANE_LADEN_LOAD_DIRECT_THRESHOLD_MS = TypedKey.longKey("MAIN_CRANE_LADEN_LOAD_DIRECT_THRESHOLD_MS");
    public static final TypedKey<Long> MAIN_CRANE_LADEN_DSCH_PLATFORM_THRESHOLD_MS = TypedKey.longKey("MAIN_CRANE_LADEN_DSCH_PLATFORM_THRESHOLD_MS");
    public static final TypedKey<Long> MAIN_CRANE_LADEN_LOAD_PLATFORM_THRESHOLD_MS = TypedKey.longKey("MAIN_CRANE_LADEN_LOAD_PLATFORM_THRESHOLD_MS");

    public static final TypedKey<Long> PORTAL_CRANE_UNLADEN_DSCH_THRESHOLD_MS = TypedKey.longKey("PORTAL_CRANE_UNLADEN_DSCH_THRESHOLD_MS");
    public static final TypedKey<Long> PORTAL_CRANE_UNLADEN_LOAD_THRESHOLD_MS = TypedKey.longKey("PORTAL_CRANE_UNLADEN_LOAD_THRESHOLD_MS");
    public static final TypedKey<Long> PORTAL_CRANE_LADEN_DSCH_THRESHOLD_MS = TypedKey.longKey("PORTAL_CRANE_LADEN_DSCH_THRESHOLD_MS");
    public static final TypedKey<Long> PORTAL_CRANE_LADEN_LOAD_THRESHOLD_MS = TypedKey.longKey("PORTAL_CRANE_LADEN_LOAD_THRESHOLD_MS");

    public static final TypedKey<Long> SINGLE_CRANE_UNLADEN_DSCH_THRESHOLD_MS = TypedKey.longKey("SINGLE_CRANE_UNLADEN_DSCH_THRESHOLD_MS");
    public static final TypedKey<Long> SINGLE_CRANE_UNLADEN_LOAD_THRESHOLD_MS = TypedKey.longKey("SINGLE_CRANE_UNLADEN_LOAD_THRESHOLD_MS");
    public static final TypedKey<Long> SINGLE_CRANE_LADEN_DSCH_THRESHOLD_MS = TypedKey.longKey("SINGLE_CRANE_LADEN_DSCH_THRESHOLD_MS");
    public static final TypedKey<Long> SINGLE_CRANE_LADEN_LOAD_THRESHOLD_MS = TypedKey.longKey("SINGLE_CRANE_LADEN_LOAD_THRESHOLD_MS");

    /**
     * Upper bound on the whole half-cycle duration; a longer interval is dropped as an outlier
     * instead of producing a delay.
     */
    public static final TypedKey<Long> MAX_DELAY_DURATION_MS = TypedKey.longKey("MAX_DELAY_DURATION_MS");

    /**
     * Delay types whose delay is placed at the end of the source interval; every other delay type
     * is placed at its start.
     */
    static final EnumSet<IntervalType> UNLADEN_DELAYS = EnumSet.of(IntervalType.QC_DELAY_UNLADEN_DSCH, IntervalType.QC_DELAY_UNLADEN_LOAD);

    /**
     * Both fields are set only by init when the detector is enabled, before any crane task is
     * created.
     */
    protected ITimelineManager _timelineManager;
    protected long _maxDelayMs;

    @Override
    public void init() {

        // When disabled, init returns before fetching the timeline manager, so no delays are
        // searched for or written.
        if (!findResource(ENABLED)) {
            return;
        }

        _timelineManager = _controller.getTimelineManager();
        _maxDelayMs = findResource(MAX_DELAY_DURATION_MS);

        findDelays();
    }

    /**
     * Collects delays for all cranes.
     */
    protected void findDelays() {
        Collection<String> qcNames = _timelineManager.getQcNames();
        Collection<Runnable> tasks = new ArrayList<>(qcNames.size());

        // parallelize around cranes
        for (String s : qcNames) {
            // Each task handles one crane name and writes only to timelines looked up under that
            // name.
            tasks.add(() -> processCrane(s));
        }

        // Hands all crane tasks to the controller at once with a one-minute limit.
        _controller.invokeAll(tasks, 1, TimeUnit.MINUTES);
    }

    /**
     * Collects delays for one crane.
     */
    protected void processCrane(String inQcName) {
        // A crane with a portal crane gets both the main-crane pass (six half-cycle types) and the
        // portal pass (four); a crane without one gets only the four-type single-crane pass on its
        // main timelines.
        if (hasPortalCrane(inQcName)) {
            processMainCrane(inQcName);
            processPortalCrane(inQcName);
        } else {
            processSingleCrane(inQcName);
        }
    }

    private void processMainCrane(String inQcName) {

        recordDelays(inQcName, TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_DELAY,
                IntervalType.QCDSCH_UNLADEN, findResource(MAIN_CRANE_UNLADEN_DSCH_THRESHOLD_MS), IntervalType.QC_DELAY_UNLADEN_DSCH);

        recordDelays(inQcName, TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_DELAY,
                IntervalType.QCLOAD_UNLADEN, findResource(MAIN_CRANE_UNLADEN_LOAD_THRESHOLD_MS), IntervalType.QC_DELAY_UNLADEN_LOAD);

        recordDelays(inQcName, TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_DELAY,
                IntervalType.QCLOAD_DIRECT, findResource(MAIN_CRANE_LADEN_LOAD_DIRECT_THRESHOLD_MS), IntervalType.QC_DELAY_LADEN_LOAD_DIRECT);

        recordDelays(inQcName, TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_DELAY,
                IntervalType.QCDSCH_DIRECT, findResource(MAIN_CRANE_LADEN_DSCH_DIRECT_THRESHOLD_MS), IntervalType.QC_DELAY_LADEN_DSCH_DIRECT);

        recordDelays(inQcName, TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_DELAY,
                IntervalType.QCLOAD_PLATFORM, findResource(MAIN_CRANE_LADEN_LOAD_PLATFORM_THRESHOLD_MS), IntervalType.QC_DELAY_LADEN_LOAD_PLATFORM);

        recordDelays(inQcName, TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_DELAY,
                IntervalType.QCDSCH_PLATFORM, findResource(MAIN_CRANE_LADEN_DSCH_PLATFORM_THRESHOLD_MS), IntervalType.QC_DELAY_LADEN_DSCH_PLATFORM);
    }

    /**
     * Only unladen and platform half-cycles are checked for the portal crane, searched on the
     * portal timeline and written to the portal delay timeline.
     */
    protected void processPortalCrane(String inQcName) {

        recordDelays(inQcName, TimelineType.QC_PORTAL_CRANE, TimelineType.QC_PORTAL_DELAY,
                IntervalType.QCDSCH_UNLADEN, findResource(PORTAL_CRANE_UNLADEN_DSCH_THRESHOLD_MS), IntervalType.QC_DELAY_UNLADEN_DSCH);

        recordDelays(inQcName, TimelineType.QC_PORTAL_CRANE, TimelineType.QC_PORTAL_DELAY,
                IntervalType.QCLOAD_UNLADEN, findResource(PORTAL_CRANE_UNLADEN_LOAD_THRESHOLD_MS), IntervalType.QC_DELAY_UNLADEN_LOAD);

        recordDelays(inQcName, TimelineType.QC_PORTAL_CRANE, TimelineType.QC_PORTAL_DELAY,
                IntervalType.QCLOAD_PLATFORM, findResource(PORTAL_CRANE_LADEN_LOAD_THRESHOLD_MS), IntervalType.QC_DELAY_LADEN_LOAD_PLATFORM);

        recordDelays(inQcName, TimelineType.QC_PORTAL_CRANE, TimelineType.QC_PORTAL_DELAY,
                IntervalType.QCDSCH_PLATFORM, findResource(PORTAL_CRANE_LADEN_DSCH_THRESHOLD_MS), IntervalType.QC_DELAY_LADEN_DSCH_PLATFORM);
    }

    /**
     * Single cranes reuse the main-crane timelines with their own thresholds and check direct
     * laden moves only, with no platform types.
     */
    protected void processSingleCrane(String inQcName) {

        recordDelays(inQcName, TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_DELAY,
                IntervalType.QCDSCH_UNLADEN, findResource(SINGLE_CRANE_UNLADEN_DSCH_THRESHOLD_MS), IntervalType.QC_DELAY_UNLADEN_DSCH);

        recordDelays(inQcName, TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_DELAY,
                IntervalType.QCLOAD_UNLADEN, findResource(SINGLE_CRANE_UNLADEN_LOAD_THRESHOLD_MS), IntervalType.QC_DELAY_UNLADEN_LOAD);

        recordDelays(inQcName, TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_DELAY,
                IntervalType.QCLOAD_DIRECT, findResource(SINGLE_CRANE_LADEN_LOAD_THRESHOLD_MS), IntervalType.QC_DELAY_LADEN_LOAD_DIRECT);

        recordDelays(inQcName, TimelineType.QC_MAIN_CRANE, TimelineType.QC_MAIN_DELAY,
                IntervalType.QCDSCH_DIRECT, findResource(SINGLE_CRANE_LADEN_DSCH_THRESHOLD_MS), IntervalType.QC_DELAY_LADEN_DSCH_DIRECT);
    }

    /**
     * Every delay interval produced by recordDelays is added through this method.
     */
    protected void addIntervalToTimeline(ITimeline inTimeline, IInterval inInterval) {
        inTimeline.addInterval(inInterval);
    }

    protected boolean hasPortalCrane(String inQcName) {
        return _timelineManager.hasPortalCrane(inQcName);
    }

    protected void updateDelayInterval(BasicInterval inInterval, long inStartTime, long inEndTime, IInterval inOtherInterval) {
        inInterval.setStartTime(new Date(inStartTime));
        inInterval.setEndTime(new Date(inEndTime));
        inInterval.setStartEvent(inOtherInterval.getStartEvent());
        inInterval.setEndEvent(inOtherInterval.getEndEvent());
    }

    protected ITimeline getTimeline(String inCheName, TimelineType inTimelineType) {
        return _timelineManager.findTimelineMaybeNull(inCheName, inTimelineType);
    }

    /**
     * Scans one search timeline for one half-cycle type and turns each qualifying interval into
     * one delay interval; in both branches the delay's length is the interval duration minus
     * inThreshold.
     */
    protected void recordDelays(String inQcName, TimelineType inSearchTimeline, TimelineType inDelayTimeline,
                             IntervalType inIntervalType, long inThreshold, IntervalType inDelayIntervalType) {
        ITimeline qcTimeline = getTimeline(inQcName, inSearchTimeline);
        ITimeline delayTimeline = getTimeline(inQcName, inDelayTimeline);

        // The interval type acts as a predicate alongside a strict greater-than on duration, so an
        // interval exactly at the threshold yields no delay and every delay produced has a
        // positive length.
        for (IInterval i : Iterables.filter(qcTimeline, Predicates.and(inIntervalType, Timelines.predIntervalDurationGreaterThan(inThreshold)))) {

            // Discard suspicious outliers.
            if (i.getDurationMillis() > _maxDelayMs) {
                // The cap is compared with the whole interval, not its excess, so a half-cycle
                // longer than the cap yields no delay however small its excess over the threshold.
                continue;
            }

            IInterval delayInterval;

            // Unladen delays are the tail: for a 60,000 ms unladen load half-cycle and a 49,506 ms
            // threshold, the delay starts 49,506 ms in and lasts 10,494 ms to the interval's end.
            if (isUnladenDelay(inDelayIntervalType)) {
                Date delayStartTime = new Date(i.getStartTime().getTime() + inThreshold);
                Date delayEndTime = i.getEndTime();
                delayInterval = new TwoDateInterval(inDelayIntervalType, delayStartTime, delayEndTime);
            } else {
                // Laden delays are the head: a 60,000 ms laden move with a 47,524 ms threshold
                // gives a delay from the interval start lasting 12,476 ms.
                Date delayStartTime = i.getStartTime();
                Date delayEndTime = new Date(i.getEndTime().getTime() - inThreshold);
                delayInterval = new TwoDateInterval(inDelayIntervalType, delayStartTime, delayEndTime);
            }

            addIntervalToTimeline(delayTimeline, delayInterval);
        }
    }

    /**
     * Placement is decided from the delay type alone, so an unladen delay type only goes at the
     * interval's end if it is in UNLADEN_DELAYS.
     */
    protected boolean isUnladenDelay(IntervalType inIntervalType) {
        return UNLADEN_DELAYS.contains(inIntervalType);
    }
}
