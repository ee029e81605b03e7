package com.talbero.control.timelines.story.factory;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.LiftMode;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryType;

import java.util.Date;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

/**
 * Builds a VESSEL_DSCH story and pulls in twin and tandem units found on the discharge events.
 */
public class DischargeStoryBuilder extends AbstractStoryBuilder {

    /**
     * Discharge move-kind events, excluding those whose code starts with "AB". QC_EVENTS narrows
     * these to QCFL and QCPL codes.
     */
    private static final Predicate<IEvent> DSCH_EVENTS = Predicates.and(Timelines.predEventMoveKindMatches("DSCH"),
            Predicates.not((IEvent e) -> e.getEventCode().startsWith("AB"))
    );

    private static final Predicate<IEvent> QC_EVENTS =  Predicates.and(
            DSCH_EVENTS, Timelines.predEventIsOneOf("QCFL", "QCPL")
    );

    /** earliest qc event in the story */
    private IEvent _earliestQcEvent;


    public DischargeStoryBuilder(TimelineController inController) {
        super(inController);
        _moveStory.setStoryType(StoryType.VESSEL_DSCH);
    }

    @Override
    protected void afterBuild() {
        super.afterBuild();
        // Runs after all units are processed, so the earliest QC event covers every unit and
        // vessel inference can use its work queue.
        setVessel(_earliestQcEvent);
        setQc();
        setLiftMode();

        if (_earliestQcEvent != null) {
            _moveStory.setReferenceTime(
                    _earliestQcEvent.getEventTimestamp(),
                    "the first QC event in the discharge " + _earliestQcEvent);
        }
    }

    protected void setLiftMode() {

        // One unit gives SINGLE. Two units give TWIN or TANDEM from the first flagged QC event.
        // Anything else leaves the mode UNKNOWN.
        if (_moveStory.getUnitCount() == 1) {
            _moveStory.setLiftMode(LiftMode.SINGLE);
        }
        if (_moveStory.getUnitCount() == 2) {
            for (IEvent e : Iterables.filter(_moveStory.getEvents(), QC_EVENTS)) {
                if (e.isEventTwinMove()) {
                    _moveStory.setLiftMode(LiftMode.TWIN);
                    return;
                } else if (e.getEventIsTandemMove()) {
                    _moveStory.setLiftMode(LiftMode.TANDEM);
                    return;
                }
            }
        }
    }

    protected void processUnit(String inUnitId) {

        ITimeline unitTimeline = _timelineManager.getTimeline(inUnitId);
        if (unitTimeline == null) {
            _moveStory.attachNote(NoteType.error("cannot locate timeline for unit " + inUnitId));
            return;
        }
        if (unitTimeline.size() == 0) {
            _moveStory.attachNote(NoteType.error("unit timeline has no intervals " + inUnitId));
            return;
        }

        Iterable<IEvent> unitEvents = unitTimeline.asEventStream();
        // These must run before filterUnitEvents, which skips trimming once more than one QC or
        // vessel has been seen.
        updateVessel(Iterables.filter(unitEvents, DSCH_EVENTS));
        updateQc(Iterables.filter(unitEvents, QC_EVENTS));

        // Takes the first QC event in stream order, so the unit's event stream is expected to be
        // time-ordered.
        findFirstQcEvent(Iterables.filter(unitEvents, QC_EVENTS));

        // Trims the unit's events in place before they are copied into the story.
        filterUnitEvents(inUnitId, unitEvents);

        unitEvents.forEach(_moveStory::addEvent);

        // Queues related units; the build loop picks them up and skips any already in the story.
        findRelatedUnits(Iterables.filter(unitEvents, DSCH_EVENTS));

        // analyze rest of unit timeline
        IInterval toRowToDropInterval = findLastInterval(unitTimeline, Timelines.predIntervalLabelMatches("TYDR"));
        if (toRowToDropInterval == null) {
            _moveStory.attachNote(NoteType.error("cannot locate TYDR event for unit " + inUnitId));
            return;
        }

        // The agv related events are taken directly from the agv timeline, walking back
        // from the TYDR interval; events reached both ways are merged by the story's event set.

        // truck pool information
        _moveStory.setAgvPool(toRowToDropInterval.getStartEvent().getChePoolName());

        // agv timeline
        String agvName = toRowToDropInterval.getStartEvent().getEventChe();
        ITimeline agvTimeline = _timelineManager.getTimeline(agvName);
        if (agvTimeline == null) {
            _moveStory.attachNote(NoteType.error("cannot locate timeline for horizontal transport : " + agvName));
            return;
        }

        Date agvHistoryEnd = toRowToDropInterval.getStartTime();
        // Looks back 10 minutes from TYDR start, both ends inclusive: a TYDR at 10:30 gives 10:20
        // to 10:30.
        Date agvHistoryStart = offsetMinutes(agvHistoryEnd, -10);
        ITimeline agvHistory = agvTimeline.getSubTimeline(Range.closed(agvHistoryStart, agvHistoryEnd));
        ListIterator<IInterval> it = agvHistory.listIterator(agvHistoryEnd);
        // walk back through the agv history until a TVCO interval has been added
        while (it.hasPrevious()) {
            IInterval i = it.previous();
            i.getEvents().stream().forEach(_moveStory::addEvent);
            if ("TVCO".equals(i.getLabel())) {
                break;
            }
        }
    }

    /**
     * Takes the first of the given QC events and keeps it in the instance variable if it is
     * earlier than the one found so far; the earliest one later is used to set reference time
     * @param inQcEvents  qc events of a unit
     * @return first of the given qc events, or null if there are none
     */
    protected IEvent findFirstQcEvent(Iterable<IEvent> inQcEvents) {

        IEvent e = Iterables.getFirst(inQcEvents, null);

        // With no earlier candidate, the result is stored even when null, so a later unit's first
        // QC event can still fill it.
        if (_earliestQcEvent == null) {
            _earliestQcEvent = e;
            return e;
        }
        if (e != null && e.getEventTimestamp().before(_earliestQcEvent.getEventTimestamp())) {
            _earliestQcEvent = e;
        }
        return e;
    }

    /**
     * Given qc and dsch events, finds twin, tandem and any other units related to this story via the events
     * @param inUnitEvents  dsch events of a unit
     */
    protected void findRelatedUnits(Iterable<IEvent> inUnitEvents) {

        for (IEvent e : inUnitEvents) {
            // Ids parsed from each event's unit id go straight onto the build queue.
            Timelines.parseUnitIds(e.getEventUnitId(), _unitsToProcess);
        }

        // The input is filtered again, so only QC events are searched for a tandem pair.
        String tandem = findTandemUnit(Iterables.filter(inUnitEvents, QC_EVENTS));
        if (tandem != null) {
            Timelines.parseUnitIds(tandem, _unitsToProcess);
        }
    }

    /**
     * Removes all events later than 2 hours after the last QC event of the unit.
     * Does nothing if more than one QC or vessel has been seen.
     * @param inUnitId  unit being processed
     * @param inUnitEvents  events of the unit, modified in place
     */
    protected void filterUnitEvents(String inUnitId, Iterable<IEvent> inUnitEvents) {

        // Trimming is skipped once the story has conflicting QCs or vessels.
        if (_qcs.size() > 1) {
            return;
        }

        if (_vessels.size() > 1) {
            return;
        }

        IEvent lastQcEvent = Iterables.getLast(Iterables.filter(inUnitEvents, QC_EVENTS), null);
        if (lastQcEvent == null) {
            _moveStory.attachNote(NoteType.error("cannot locate any QC events for unit " + inUnitId));
            return;
        }

        // A last QC event at 08:15 gives a 10:15 cutoff. Events strictly after it are removed, and
        // one at exactly 10:15 is kept.
        Date cutoffDate = new Date(lastQcEvent.getEventTimestamp().getTime() + TimeUnit.HOURS.toMillis(2));
        Iterables.removeIf(inUnitEvents, e -> e.getEventTimestamp().after(cutoffDate));
    }
}
