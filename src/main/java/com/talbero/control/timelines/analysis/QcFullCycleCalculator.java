/*
 * Builds full-cycle timelines from crane half-cycle timelines: each unladen interval directly
 * followed by a matching laden interval becomes one interval spanning both. calculate visits every
 * main and portal crane timeline in the manager. For each one it registers a new full-cycle
 * timeline of the matching type and then walks the crane intervals in neighbouring pairs. A pair
 * yields a cycle only when getFullCycleTypeMaybeNull finds a type and the first interval ends
 * exactly when the second starts.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.BasicTimeline;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.model.TwoEventInterval;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class QcFullCycleCalculator {
    /**
     * Used both to read the crane timelines and to register the new full-cycle timelines.
     */
    private final ITimelineManager _timelineManager;

    public QcFullCycleCalculator(TimelineController inController) {
        _timelineManager = inController.getTimelineManager();
    }

    public void calculate() {
        // The TimelineType constants act as predicates here, so only main and portal crane
        // timelines are visited, and each one gets its own new cycle timeline.
        for (ITimeline t : Iterables.filter(_timelineManager, Predicates.or(
                TimelineType.QC_MAIN_CRANE, TimelineType.QC_PORTAL_CRANE))) {
            parseTimeline(t, createFullCycleTimeline(t));
        }
    }

    /**
     * Create a new full cycle timeline and add it to the timeline manager.
     *
     * @return The created timeline.
     */
    protected BasicTimeline createFullCycleTimeline(ITimeline inCraneTimeline) {
        final boolean isMainCrane = inCraneTimeline.getTimelineType() == TimelineType.QC_MAIN_CRANE;
        final TimelineType type = isMainCrane ? TimelineType.QC_MAIN_FULL_CYCLES : TimelineType.QC_PORTAL_FULL_CYCLES;

        // The label is the equipment id plus a suffix, for example "QC1" on a main crane gives
        // "QC1_MAIN_FULL_CYCLES".
        String label = inCraneTimeline.getEquipmentId() + (isMainCrane ? "_MAIN_FULL_CYCLES" : "_PORTAL_FULL_CYCLES");

        BasicTimeline timeline = new BasicTimeline(label, type);
        timeline.setEquipmentId(inCraneTimeline.getEquipmentId());
        // The timeline is registered before any interval is added, so a crane with no valid pairs
        // still leaves an empty cycle timeline in the manager.
        _timelineManager.addTimeline(timeline);
        return timeline;
    }

    protected void parseTimeline(ITimeline inCraneTimeline, ITimeline inCycleTimeline) {
        Iterator<IInterval> it = inCraneTimeline.iterator();
        if (!it.hasNext()) {
            return;
        }

        IInterval prev = it.next();
        // This slides over each neighbouring pair. The second interval of a matched pair is a
        // platform or direct type, which never starts a cycle, so cycles never overlap.
        while (it.hasNext()) {
            IInterval next = it.next();
            IInterval cycleInterval = createFullCycleIntervalMaybeNull(prev, next);
            if (cycleInterval != null) {
                inCycleTimeline.addInterval(cycleInterval);
            }
            prev = next;
        }

    }

    /**
     * Precondition: prev and next return a valid QC interval in this order.
     *
     * @return The newly created full cycle interval if the inputs return a valid interval, <tt>null</tt> otherwise
     */
    protected IInterval createFullCycleIntervalMaybeNull(IInterval inPrev, IInterval inNext) {
        final IntervalType type = getFullCycleTypeMaybeNull(inPrev, inNext);
        if (type == null) {
            return null;
        }
        // The times must be exactly equal: an unladen interval ending at 10:02:00.000 pairs with a
        // laden one starting then, but not with one starting a millisecond later.
        if (isContinuous(inPrev, inNext)) {
            return createInterval(inPrev, inNext, type);
        }
        return null;
    }


    /**
     * Both halves must share a direction, so a QCDSCH_UNLADEN followed by QCLOAD_DIRECT gives
     * null.
     */
    protected IntervalType getFullCycleTypeMaybeNull(@NotNull IInterval inPrev, @NotNull IInterval inNext) {
        if (inPrev.getIntervalType() == IntervalType.QCDSCH_UNLADEN) {
            if (inNext.getIntervalType() == IntervalType.QCDSCH_PLATFORM) {
                return IntervalType.FULL_CYCLE_DSCH_PLATFORM;
            }
            if (inNext.getIntervalType() == IntervalType.QCDSCH_DIRECT) {
                return IntervalType.FULL_CYCLE_DSCH_DIRECT;
            }
        }
        if (inPrev.getIntervalType() == IntervalType.QCLOAD_UNLADEN) {
            if (inNext.getIntervalType() == IntervalType.QCLOAD_PLATFORM) {
                return IntervalType.FULL_CYCLE_LOAD_PLATFORM;
            }
            if (inNext.getIntervalType() == IntervalType.QCLOAD_DIRECT) {
                return IntervalType.FULL_CYCLE_LOAD_DIRECT;
            }
        }
        return null;
    }

    protected static IInterval createInterval(@NotNull IInterval inPrev, @NotNull IInterval inNext, IntervalType inType) {
        // The cycle runs from the unladen half's start event to the laden half's end event and is
        // labelled with the type name.
        return new TwoEventInterval(inType.name(), inType, inPrev.getStartEvent(), inNext.getEndEvent());
    }

    protected static boolean isContinuous(IInterval inPrev, IInterval inNext) {
        return inPrev.getEndTime().equals(inNext.getStartTime());
    }

}
