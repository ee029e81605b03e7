/*
 * Builds the story of a vessel load from timelines. For each unit id passed to processUnit, it
 * gathers the unit's own events plus the slices of the AGV and ASC timelines that cover the
 * delivery toward the vessel. afterBuild then sets the vessel, QC, lift mode and reference time.
 * Along the way findLastQcEvent keeps the newest QC event across all units in _latestQcEvent, and
 * findRelatedUnits adds linked unit ids to _unitsToProcess. afterBuild reads _latestQcEvent, so it
 * only gives a reference time once the units have been processed.
 */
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
import java.util.concurrent.TimeUnit;

public class LoadStoryBuilder extends AbstractStoryBuilder {

    /**
     * QC_EVENTS narrows LOAD_EVENTS to the two QC type codes listed, so every QC event matched
     * here is also a load event.
     */
    private static final Predicate<IEvent> LOAD_EVENTS = Timelines.predEventMoveKindMatches("LOAD");
    private static final Predicate<IEvent> QC_EVENTS = Predicates.and(
            LOAD_EVENTS,
            Timelines.predEventIsOneOf("QCPL", "QCFL")
    );

    /**
     * Newest QC event seen over all processed units; while it is null, afterBuild sets no
     * reference time.
     */
    private IEvent _latestQcEvent;

    public LoadStoryBuilder(TimelineController inController) {
        super(inController);
        _moveStory.setStoryType(StoryType.VESSEL_LOAD);
    }


    @Override
    protected void afterBuild() {
        super.afterBuild();
        setVessel(_latestQcEvent);
        setQc();
        setLiftMode();
        if (_latestQcEvent != null) {
            _moveStory.setReferenceTime(_latestQcEvent.getEventTimestamp(), "the last QC event in the load " + _latestQcEvent);
        }
    }

    /**
     * Only unit counts of 1 and 2 set a mode. For 2, the first QC event carrying the twin or the
     * tandem flag decides, with twin checked first on each event; if no event carries either flag,
     * the mode is left as it was.
     */
    protected void setLiftMode() {
        if (_moveStory.getUnitCount() == 1) {
            _moveStory.setLiftMode(LiftMode.SINGLE);
        }
        if (_moveStory.getUnitCount() == 2) {
            for (IEvent e : Iterables.filter(_moveStory.getEvents(), QC_EVENTS)) {
                if (e.isEventTwinMove()) {
                    _moveStory.setLiftMode(LiftMode.TWIN);
                    break;
                }
                if (e.getEventIsTandemMove()) {
                    _moveStory.setLiftMode(LiftMode.TANDEM);
                    break;
                }
            }
        }
    }

    @Override
    protected void processUnit(String inUnitId) {
        ITimeline unitTimeline = _timelineManager.getTimeline(inUnitId);

        // Each lookup failure in this method attaches an error note and stops work on this unit,
        // but events already added to the story stay there.
        if (unitTimeline == null) {
            _moveStory.attachNote(NoteType.error("cannot locate timeline for unit " + inUnitId));
            return;
        }
        if (unitTimeline.size() == 0) {
            _moveStory.attachNote(NoteType.error("unit timeline has no intervals " + inUnitId));
            return;
        }
        Iterable<IEvent> unitEvents = unitTimeline.asEventStream();

        updateVessel(Iterables.filter(unitEvents, LOAD_EVENTS));
        updateQc(Iterables.filter(unitEvents, QC_EVENTS));
        findLastQcEvent(Iterables.filter(unitEvents, QC_EVENTS));

        // Trims this unit's events before the next line adds them to the story.
        filterUnitEvents(inUnitId, unitEvents);
        unitEvents.forEach(_moveStory::addEvent);
        findRelatedUnits(unitEvents);

        // The start of the last LRAC interval and the end of the last AVDR interval bound the AGV
        // window below, so both must exist.
        IInterval ascDeliver = findLastInterval(unitTimeline, Timelines.predIntervalLabelMatches("LRAC"));
        if (ascDeliver == null) {
            _moveStory.attachNote(NoteType.error("cannot find ASC LRAC event during load of " + inUnitId));
            return;
        }
        IInterval agvAtVessel = findLastInterval(unitTimeline, Timelines.predIntervalLabelMatches("AVDR"));
        if (agvAtVessel == null) {
            _moveStory.attachNote(NoteType.error("cannot find AGV AVDR event during load of unit " + inUnitId));
            return;
        }
        _moveStory.setAgvPool(agvAtVessel.getStartEvent().getChePoolName());

        String agvName = agvAtVessel.getStartEvent().getEventChe();
        ITimeline agvTimeline = _timelineManager.getTimeline(agvName);
        if (agvTimeline == null) {
            _moveStory.attachNote(NoteType.error("cannot locate timeline for horizontal transport: " + agvName));
            return;
        }
        Date agvStartTime = ascDeliver.getStartTime();
        Date agvEndTime = agvAtVessel.getEndTime();

        // An inverted window would make Range.closed throw IllegalArgumentException, so the unit
        // is abandoned with a note instead.
        if (agvStartTime.after(agvEndTime)) {
            _moveStory.attachNote(NoteType.error("asc deliver occurs after agv at vessel: " + ascDeliver + "-" + agvAtVessel));
            return;
        }
        agvTimeline = agvTimeline.getSubTimeline(Range.closed(ascDeliver.getStartTime(), agvAtVessel.getEndTime()));
        agvTimeline.asEventStream().forEach(_moveStory::addEvent);

        String ascName = ascDeliver.getStartEvent().getEventChe();
        IInterval agvAtYard = findLastInterval(unitTimeline, Timelines.predIntervalLabelMatches("AYCO"));

        // Example: with no usable AYCO interval and LRAC starting at 10:00, the ASC window is
        // 09:57 to 10:00. With an AYCO interval starting at 09:40, before LRAC ends, the window is
        // 09:30 to 10:00.
        Date ascHistory;
        if (agvAtYard == null || !agvAtYard.getStartTime().before(ascDeliver.getEndTime())) {
            ascHistory = offsetMinutes(ascDeliver.getStartTime(), -3);
        } else {
            ascHistory = offsetMinutes(agvAtYard.getStartTime(), -10);
        }

        ITimeline ascTimeline = _timelineManager.getTimeline(ascName);
        if (ascTimeline == null) {
            _moveStory.attachNote(NoteType.error("cannot locate timeline for ASC: " + ascName));
            return;
        }
        ascTimeline = ascTimeline.getSubTimeline(Range.closed(ascHistory, ascDeliver.getStartTime()));

        ascTimeline.asEventStream().forEach(_moveStory::addEvent);
    }

    /**
     * Does nothing when more than one QC or vessel is recorded. Otherwise it drops every event
     * older than six hours before the first QC event in iteration order; for example, a first QC
     * event at 14:00 removes everything before 08:00. With no QC event it only attaches an error
     * note.
     */
    protected void filterUnitEvents(String inUnitId, Iterable<IEvent> inEvents) {
        if (_qcs.size() > 1) {
            return;
        }
        if (_vessels.size() > 1) {
            return;
        }
        IEvent firstQcEvent = Iterables.getFirst(Iterables.filter(inEvents, QC_EVENTS), null);

        if (firstQcEvent == null) {
            _moveStory.attachNote(NoteType.error("cannot locate any QC events for unit " + inUnitId));
            return;
        }
        Date cutoffDate = new Date(firstQcEvent.getEventTimestamp().getTime() - TimeUnit.HOURS.toMillis(6));
        Iterables.removeIf(inEvents, e -> e.getEventTimestamp().before(cutoffDate));
    }

    /**
     * Takes the last given event as this unit's last QC event and replaces _latestQcEvent only
     * when that event is strictly later, so on a tie the earlier-processed unit's event is kept.
     * Returns this unit's event, or null when there is none.
     */
    protected IEvent findLastQcEvent(Iterable<IEvent> inUnitEvents) {

        IEvent e = (IEvent) Iterables.getLast(inUnitEvents, null);
        if (_latestQcEvent == null) {
            _latestQcEvent = e;
        } else {
            if (e != null && e.getEventTimestamp().after(_latestQcEvent.getEventTimestamp())) {
                _latestQcEvent = e;
            }
        }
        return e;
    }

    /**
     * Queues unit ids parsed from every load event except AEND, then the tandem partner found
     * among the QC events.
     */
    protected void findRelatedUnits(Iterable<IEvent> inUnitEvents) {
        Predicate<IEvent> p = Predicates.and(LOAD_EVENTS, Predicates.not(Timelines.predEventIs("AEND")));
        for (IEvent e : Iterables.filter(inUnitEvents, p)) {
            Timelines.parseUnitIds(e.getEventUnitId(), _unitsToProcess);
        }
        String tandem = findTandemUnit(Iterables.filter(inUnitEvents, QC_EVENTS));
        if (tandem != null) {
            Timelines.parseUnitIds(tandem, _unitsToProcess);
        }
    }

}
