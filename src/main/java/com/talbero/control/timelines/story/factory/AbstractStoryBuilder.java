/*
 * Builds one BasicMoveStory by draining a work set of unit ids. build() takes units one at a time,
 * skips any the story already holds, and passes the rest to the subclass's processUnit, which may
 * add further units to the same set. Once the set is empty, the afterBuild hook runs and then
 * setLabel composes the label from story type, QC, vessel and unit ids. Vessel and QC names seen
 * on events are collected by updateVessel and updateQc; setVessel and setQc later copy a single
 * name to the story or attach an error note.
 */
package com.talbero.control.timelines.story.factory;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.control.timelines.analysis.WorkQueueManager;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.story.NoteType;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class AbstractStoryBuilder implements IStoryBuilder {

    protected static final Logger LOGGER = Logger.getLogger(AbstractStoryBuilder.class);
    /**
     * Caps how many unit ids appear in the label; with 8 units the first six are listed, followed
     * by " (8 units)".
     */
    private static final int UNIT_LABEL_BUDGET = 6;

    protected final TimelineController _timelineController;
    protected final ITimelineManager _timelineManager;

    protected final BasicMoveStory _moveStory;
    /**
     * Pending units; a HashSet, so the processing order is unspecified, and subclasses may add
     * related units to it while processUnit runs.
     */
    protected final Set<String> _unitsToProcess;

    /**
     * TreeSets keep names distinct and sorted, so the size checks in setVessel and setQc count
     * distinct names and the error notes list them in order.
     */
    protected final Set<String> _vessels = new TreeSet<String>();
    protected final Set<String> _qcs = new TreeSet<String>();

    protected AbstractStoryBuilder(TimelineController inController) {
        _timelineController = inController;
        _timelineManager = inController.getTimelineManager();
        _moveStory = new BasicMoveStory();
        _unitsToProcess = new HashSet<String>();
    }

    public void addUnit(String inUnitId) {
        _unitsToProcess.add(inUnitId);
    }

    public final BasicMoveStory build() {

        // The loop ends because the story accepts each unit id once; a unit queued again after
        // processing makes addUnit return false and is dropped.
        while (!_unitsToProcess.isEmpty()) {
            String unit = removeFirstUnitToProcess();
            if (_moveStory.addUnit(unit)) {
                processUnit(unit);
            }
        }

        // afterBuild must run before setLabel, because the label reads the QC and vessel that
        // subclasses set in afterBuild.
        afterBuild();
        setLabel();
        return _moveStory;
    }

    /**
     * Override this method in subclasses to do some clean up tasks on the story
     */
    protected void afterBuild() {
        // not implemented
    }

    /**
     * Removes next unit from the set and returns it
     * @return first unit to process
     */
    protected String removeFirstUnitToProcess() {

        // Requires a non-empty set, otherwise next() throws NoSuchElementException; build only
        // calls this while units remain.
        Iterator<String> it = _unitsToProcess.iterator();
        String unit = it.next();
        it.remove();
        return unit;
    }

    protected abstract void processUnit(String inUnitId);

    protected Date offsetMinutes(Date inDate, long inMinutes) {
        // A negative count moves backwards; -10 gives ten minutes earlier.
        return new Date(inDate.getTime() + TimeUnit.MINUTES.toMillis(inMinutes));
    }

    /**
     * Finds the last element of the timeline that matches the predicate.
     * @param inIntervals  assumes the intervals are sorted
     * @param inPredicate  filter for the intervals
     * @return last interval or null if none were found
     */
    protected IInterval findLastInterval(final Iterable<IInterval> inIntervals, final Predicate<IInterval> inPredicate) {
        // Walks the whole filtered sequence and returns null instead of throwing when nothing
        // matches.
        return Iterables.getLast(Iterables.filter(inIntervals, inPredicate), null);
    }

    protected void updateVessel(final Iterable<IEvent> inEvents) {
        for (IEvent e : inEvents) {
            if (LocTypeEnum.VESSEL.equals(e.getEventLocType())) {
                // A vessel-located event with no location id throws NullPointerException and
                // aborts the build.
                _vessels.add(Preconditions.checkNotNull(e.getEventLocId()));
            }
        }
    }

    protected void updateQc(final Iterable<IEvent> inEvents) {
        for (IEvent e : inEvents) {
            // Every given event is recorded without filtering, so callers pass only QC events.
            _qcs.add(e.getEventChe());
        }
    }

    protected void setLabel() {
        StringBuilder sb = new StringBuilder(60);
        String qc = _moveStory.getQc();
        String vessel = _moveStory.getVessel();
        // The story type must already be set, as the subclass constructors do, or name() throws
        // NullPointerException.
        sb.append(_moveStory.getStoryType().name()).append(' ');
        if (qc != null) {
            sb.append(qc).append(' ');
        }
        if (vessel != null) {
            sb.append('(').append(vessel).append(") ");
        }
        sb.append("- ");

        Collection<String> unitIds = _moveStory.getUnitIds();
        // Joins at most six ids with spaces, so 8 units give "OTHER - u1 u2 u3 u4 u5 u6 (8
        // units)".
        Joiner.on(' ').appendTo(sb, Iterables.limit(unitIds, UNIT_LABEL_BUDGET));
        if (unitIds.size() > UNIT_LABEL_BUDGET) {
            sb.append(" (").append(unitIds.size()).append(" units)");
        }

        _moveStory.setLabel(sb.toString());
    }

    protected void setVessel(IEvent inQcEvent) {

        // Inference is attempted only when no event named a vessel and a QC event is available.
        if (_vessels.isEmpty() && inQcEvent != null) {
            String vessel = inferVesselFromQueue(inQcEvent);
            LOGGER.info("attempting to infer vessel for " + _moveStory + ", result=" + vessel);
            if (vessel != null) {
                _vessels.add(vessel);
            }
        }

        // Zero or several vessels leave the story's vessel unset and add an error note; exactly
        // one is copied over.
        if (_vessels.isEmpty()) {
            _moveStory.attachNote(NoteType.error("vessel is not listed on any of the events"));
        } else if (_vessels.size() > 1) {
            _moveStory.attachNote(NoteType.error("mutliple vessels appeared in this story: " + _vessels));
        } else {
            // The set holds exactly one name here, so the null default is never returned.
            _moveStory.setVessel(Iterables.getFirst(_vessels, null));
        }
    }

    protected void setQc() {
        if (_qcs.isEmpty()) {
            _moveStory.attachNote(NoteType.error("qc is not listed on any of the events"));
        } else if (_qcs.size() > 1) {
            _moveStory.attachNote(NoteType.error("multiple QCs appeared in this story: " + _qcs));
        } else {
            _moveStory.setQc(Iterables.getFirst(_qcs, null));
        }
    }

    /**
     * Attempts to infer the vessel name from the event's work queue
     * @param inEvent  event carrying the work queue
     * @return vessel for the queue, as reported by the work queue manager
     */
    protected String inferVesselFromQueue(IEvent inEvent) {

        // The cast assumes the resource registered under this key is a WorkQueueManager.
        WorkQueueManager wqManager = (WorkQueueManager)_timelineController.findResource(WorkQueueManager.KEY);
        return wqManager.getVesselForQueue(inEvent.getEventWorkQueue());
    }

    protected String findTandemUnit(Iterable<IEvent> inUnitEvents) {

        // Returns the unit id from the pair of the first tandem event that has one, or null if no
        // event qualifies.
        for (IEvent e : inUnitEvents) {
            if (e.getEventIsTandemMove()) {
                String unitId = e.getTandemPairEvent().getEventUnitId();
                if (unitId != null) {
                    return unitId;
                }
            }
        }
        return null;
    }
}
