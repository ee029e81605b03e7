/*
 * Builds one platform-occupancy timeline per QC by replaying the main and portal crane intervals
 * as increments and decrements on a capacity model. calculate() creates one task per QC name and
 * hands the tasks to the controller. The timelines the tasks produce are registered with the
 * manager only after invokeAll returns. A QC without a portal crane gets an empty model. Otherwise
 * the model is corrected wherever occupancy leaves the range 0 to max capacity, then checked once
 * more before it becomes a timeline.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.BasicCapacityModel;
import com.talbero.control.timelines.model.BasicTimeline;
import com.talbero.control.timelines.model.CapacityTimelineBuilder;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Process QC main crane timelines to construct the QC platform capacity timeline
 */
public class QcPlatformCapacityTimelineBuilder {

    private static final Logger LOGGER = Logger.getLogger(QcPlatformCapacityTimelineBuilder.class);

    private final TimelineController _controller;
    private final ITimelineManager _timelineManager;

    /**
     * Collects the timelines built by the crane tasks; a concurrent list lets tasks add from
     * different threads.
     */
    private final Collection<ITimeline> _addedTimelines = new CopyOnWriteArrayList<>();

    public QcPlatformCapacityTimelineBuilder(TimelineController inController) {
        _controller = inController;
        _timelineManager = inController.getTimelineManager();
    }

    public void calculate() {
        Collection<String> qcNames = _timelineManager.getQcNames();
        Collection<Runnable> tasks = new ArrayList<>(qcNames.size());
        for (final String qcName : qcNames) {
            Runnable processTask = () -> processCrane(qcName);
            tasks.add(processTask);
        }

        _controller.invokeAll(tasks, 1L, TimeUnit.MINUTES);
        // Registration happens here rather than inside each task, so the manager's timelines only
        // change after the tasks have stopped reading them.
        _addedTimelines.forEach(_timelineManager::addTimeline);
    }

    private void processCrane(String inQcName) {

        // For example, QC107 yields the label QC107_PLATFORM.
        final String timelineLabel = inQcName + "_PLATFORM";

        if (!hasPortalCrane(inQcName)) {

            // Create an empty timeline, as there is no platform capacity to utilize.
            BasicCapacityModel capacityModel = new BasicCapacityModel();
            capacityModel.build();
            BasicTimeline timeline = new BasicTimeline(timelineLabel, TimelineType.QC_PLATFORM_CAPACITY);
            timeline.setEquipmentId(inQcName);
            timeline.setCapacityModel(capacityModel);
            _addedTimelines.add(timeline);
            return;
        }

        ITimeline qcMainTimeline = getTimeline(inQcName, TimelineType.QC_MAIN_CRANE);
        ITimeline qcPortalTimeline = getTimeline(inQcName, TimelineType.QC_PORTAL_CRANE);

        BasicCapacityModel capacityModel = new BasicCapacityModel(getPlatformCapacity());

        // Add increments for units placed on the platform by the main crane
        for (IInterval i : Iterables.filter(qcMainTimeline,
                Predicates.or(IntervalType.QCDSCH_PLATFORM, IntervalType.PLACED_ON_PLATFORM))) {
            // A unit arrives on the platform when the main-crane interval ends; a tandem interval
            // adds two units at once.
            if (isTandem(i)) {
                capacityModel.adjustValue(i.getEndTime().getTime(), 2); // Tandem unloads add two capacity units.
            }
            else {
                capacityModel.increment(i.getEndTime().getTime());
            }
        }

        // Add decrements for units taken from the platform by the main crane
        for (IInterval i : Iterables.filter(qcMainTimeline,
                Predicates.or(IntervalType.QCLOAD_PLATFORM, IntervalType.REMOVED_FROM_PLATFORM))) {
            // A unit leaves the platform when the main-crane load interval starts, so the slot is
            // freed before the move completes.
            if (isTandem(i)) {
                capacityModel.adjustValue(i.getStartTime().getTime(), -2); // Tandem loads remove two capacity units.
            }
            else {
                capacityModel.decrement(i.getStartTime().getTime());
            }
        }

        // Units discharged by the portal crane leave the platform at the start of the portal move.
        for (IInterval i : Iterables.filter(qcPortalTimeline, IntervalType.QCDSCH_PLATFORM)) {
            // Example: a main-crane discharge ending at t=100 adds 1, and a portal discharge
            // starting at t=130 removes it. Occupancy is therefore 1 between 100 and 130.
            capacityModel.decrement(i.getStartTime().getTime());
        }

        // Units loaded by the portal crane arrive on the platform at the end of the portal move.
        for (IInterval i : Iterables.filter(qcPortalTimeline, IntervalType.QCLOAD_PLATFORM)) {
            capacityModel.increment(i.getEndTime().getTime());
        }

        // The model must be built before it is revised, because revision reads its time series and
        // occupancies.
        capacityModel.build();
        capacityModel = revisePlatformCapacityModel(inQcName, capacityModel);

        final int maxOccupancy = capacityModel.getMaxOccupancy();
        // Checked after revision, so this only throws if the corrections still leave occupancy
        // above capacity. The message gives the max occupancy first, then the capacity.
        if (capacityModel.getMaxOccupancy() > capacityModel.getMaxCapacity()) {
            String message = "the platform occupancy for " + inQcName +
                    " exceeds the max capacity " + maxOccupancy +
                    " > " + capacityModel.getMaxCapacity();
            throw new IllegalStateException(message);
        }

        Range<Long> range = _timelineManager.getTimeRangeForQc(inQcName);
        this._addedTimelines.add(
                new CapacityTimelineBuilder(timelineLabel, TimelineType.QC_PLATFORM_CAPACITY)
                        .buildFrom(capacityModel, range));
    }

    protected boolean isTandem(IInterval inInterval) {
        // An interval counts as tandem if any one of its events is flagged as a tandem move.
        for(IEvent e: inInterval) {
            if (e.getEventIsTandemMove())
                return true;
        }
        return false;
    }


    private BasicCapacityModel revisePlatformCapacityModel(String inQcName, BasicCapacityModel inModel) {

        LOGGER.debug("revising platform capacity model for " + inQcName);

        final ITimeline qcMainTimeline = getTimeline(inQcName, TimelineType.QC_MAIN_CRANE);
        // A main timeline with no intervals produces no corrections, so the model is returned
        // unchanged.
        if (qcMainTimeline.size() == 0) {
            return inModel;
        }

        BasicCapacityModel toReturn = inModel;
        final int maxCapacity = inModel.getMaxCapacity();

        // Iterates the times of the original model, but reads occupancy from the latest corrected
        // copy, so each correction is seen by later times.
        for (Long time : inModel.getTimeSeries().keySet()) {

            int adjust = 0;
            final int occupancy = toReturn.getOccupancyAtTime(time);

            if (occupancy > maxCapacity) {
                // Example with capacity 2: occupancy 3 gives an adjustment of -1, and occupancy -1
                // gives +1. Both conditions cannot hold together while the capacity is not
                // negative.
                adjust = maxCapacity - occupancy;
            }

            if (occupancy < 0) {
                adjust = -occupancy;
            }

            if (adjust != 0) {
                LOGGER.warn("adjusting platform capacity for " + inQcName + " by " + adjust +
                        " at (t=" + time + ") " + new Date(time));
                // regenerate the model with the corrective adjustment and then rinse and repeat
                BasicCapacityModel copy = toReturn.clone();
                copy.adjustValue(time, adjust);
                copy.build(false);
                toReturn = copy;
            }
        }

        return toReturn;
    }

    protected ITimeline getTimeline(String inCheName, TimelineType inTimelineType) {
        // Protected so that subclasses can supply timelines from another source.
        return _timelineManager.findTimelineMaybeNull(inCheName, inTimelineType);
    }

    private boolean hasPortalCrane(String inQcName) {
        return _timelineManager.hasPortalCrane(inQcName);
    }

    /**
     * The max platform capacity to use.
     *
     * @return a value of 2
     */
    protected int getPlatformCapacity() {
        // Used as the model's max capacity, which both the revision and the overflow check compare
        // against; subclasses may override it.
        return 2;
    }
}
