/*
 * Works out a cause for each uncategorized QC delay of a discharge story and stores it on the
 * delay as a note. For a QC with a portal crane, unless the first main-crane fetch falls in a
 * direct-discharge interval, it checks for free platform space early in the delay and then for a
 * nearby portal delay; otherwise it checks whether AGVs stayed at the QC. When no AGV was waiting,
 * checkAgvsDispatchedOnTime walks back through the AGV timelines. Every timeline question goes
 * through per-QC capacity models found via the timeline manager.
 */
package com.talbero.control.timelines.story.analysis;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.control.timelines.model.IDelay;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;

import java.util.Date;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public class VesselDischargeAnalyzer extends AbstractStoryAnalyzer {
    private final TimelineController _controller;
    private final ITimelineManager _timelineManager;

    public VesselDischargeAnalyzer(IMoveStory inMoveStory, TimelineController inController) {
        super(inMoveStory);
        _controller = inController;
        _timelineManager = _controller.getTimelineManager();
    }

    @Override
    public void analyze() {
        // Only delays reporting isUncategorized are examined, and each gets at most one setCause
        // call.
        _moveStory.getQcDelays().stream()
                .filter(IDelay::isUncategorized)
                .forEach(this::analyzeDelay);
    }

    protected void analyzeDelay(IDelay inDelay) {
        String qc = _moveStory.getQc();
        Date delayStart = inDelay.getStartTime();
        long delayDuration = inDelay.getDurationMillis();
        // calculate the time to analyze in the middle of the delay
        Date delayMidpoint = new Date(delayStart.getTime() + (delayDuration / 2));
        if (_timelineManager.hasPortalCrane(qc) && !isDirectDischarge()) {
            // only the first quarter of the delay is checked for platform space
            long platformStart = delayStart.getTime();
            // For a 120000 ms delay the midpoint lies 60000 ms after its start, and the platform
            // window covers the first 30000 ms.
            long platformEnd = platformStart + (delayDuration / 4);
            boolean platformHasSpace = isPlatformSpaceAvailable(qc, platformStart, platformEnd);
            // if there is space on the platform, the delay is at the main crane
            if (platformHasSpace) {
                Note note = NoteType.DSCH_DELAY_AT_MAIN_CRANE_WHILE_PLATFORM_AVAIL.createNote(delayStart);
                inDelay.setCause(note);
                return;
            }
            // find the portal delay containing the midpoint, or else the last one before it
            ITimeline portalDelayTimeline = _timelineManager.findTimelineMaybeNull(qc, TimelineType.QC_PORTAL_DELAY);
            IInterval portalDelay = portalDelayTimeline.findIntervalContaining(delayMidpoint);
            if (portalDelay == null) {
                // With no interval spanning the midpoint, the iterator obtained for the midpoint
                // is stepped back once to take the preceding interval, if there is one.
                ListIterator<IInterval> it = portalDelayTimeline.listIterator(delayMidpoint);
                if (it.hasPrevious()) {
                    portalDelay = it.previous();
                }
            }
            // only consider a portal delay that ended no more than 5 minutes before this delay started
            if (portalDelay != null && portalDelay.getEndTime().after(new Date(delayStart.getTime() - TimeUnit.MINUTES.toMillis(5)))) {
                // count the AGVs at the QC when the portal delay started
                int tzCount = getCount(qc, TimelineType.DSCH_AGVS_AT_QC, portalDelay.getStartTime().getTime());
                // Because of the 5-minute rule, a portal delay that ended 6 minutes before this
                // delay leaves the cause unset, while one that ended 4 minutes before reaches this
                // test; any AGV present when the portal delay began blames the platform or portal.
                if (tzCount > 0) {
                    Note note = NoteType.DSCH_DELAY_AT_PLATFORM_OR_PORTAL.createNote(portalDelay.getStartTime());
                    inDelay.setCause(note);
                    return;
                } else {
                    // no AGVs were at the QC, so check their dispatching
                    Note cause = checkAgvsDispatchedOnTime(portalDelay.getStartTime());
                    inDelay.setCause(cause);
                }
            }
        } else {
            // Without a usable portal crane, AGVs must be present from the delay start up to its
            // midpoint, not just at some moment, for the main crane to be blamed.
            boolean agvsPresent = isAtLeastOneForTheWholeTime(qc, TimelineType.DSCH_AGVS_AT_QC,
                    delayStart.getTime(), delayMidpoint.getTime());
            if (agvsPresent) {
                Note note = NoteType.DSCH_DELAY_AT_MAIN_CRANE_WHILE_UNLADEN_AGV_AVAIL.createNote(delayStart);
                inDelay.setCause(note);
                return;
            } else {
                Note cause = checkAgvsDispatchedOnTime(delayStart);
                inDelay.setCause(cause);
            }
        }
    }

    protected boolean isDirectDischarge() {
        // The first QCFL event with subtype 1 marks the first main-crane fetch, and the main-crane
        // interval around its timestamp decides the result.
        IEvent firstFetch = getFirstMaybeNull(e-> "QCFL".equals(e.getEventCode()) && e.getEceventSubType() == 1);
        if (firstFetch != null) {
            ITimeline timeline = _timelineManager.findTimelineMaybeNull(_moveStory.getQc(), TimelineType.QC_MAIN_CRANE);
            IInterval ladenInterval = timeline == null ? null : timeline.findIntervalContaining(firstFetch.getEventTimestamp());
            // A missing event, timeline or interval, or any interval type other than
            // QCDSCH_DIRECT, yields false.
            if (ladenInterval != null && ladenInterval.getIntervalType() == IntervalType.QCDSCH_DIRECT) {
                return true;
            }
        }
        return false;
    }

    protected Note checkAgvsDispatchedOnTime(Date inDate) {
        String qc = _moveStory.getQc();
        long delayStart = inDate.getTime();
        // For a date T the windows are T-40s to T-20s for AGVs en route to the QC, the single
        // instant T-40s for AGVs in the platform block, and T-150s to T-40s for AGVs en route to
        // it; the first check that holds picks the note.
        long tMinus20 = delayStart - TimeUnit.SECONDS.toMillis(20);
        long tMinus40 = delayStart - TimeUnit.SECONDS.toMillis(40);
        long tMinus150 = delayStart - TimeUnit.SECONDS.toMillis(150);
        // there is AGV traffic right near the vessel
        boolean agvsDrivingToCrane = isAtLeastOneAtAnyTime(qc, TimelineType.DSCH_AGVS_ENROUTE_TO_QC, tMinus40, tMinus20);
        if (agvsDrivingToCrane) {
            return NoteType.DSCH_DELAY_AGV_LATE_AT_VESSEL.createNote(new Date(delayStart));
        }
        // there is AGV traffic actually in the platform block
        boolean agvsInPb = isAtLeastOneAtAnyTime(qc, TimelineType.DSCH_AGVS_IN_PB, tMinus40, tMinus40);
        // The window here has zero length, so this holds only when the capacity model reports 0 ms
        // until the occupancy matches.
        if (agvsInPb) {
            return NoteType.DSCH_DELAY_AGVS_STILL_IN_PB.createNote(new Date(delayStart));
        }
        // there is AGV traffic still on its way to the PB
        boolean agvsBeforePb = isAtLeastOneForTheWholeTime(qc, TimelineType.DSCH_AGVS_ENROUTE_TO_PB, tMinus150, tMinus40);
        if (agvsBeforePb) {
            return NoteType.DSCH_DELAY_AGVS_HAVE_NOT_REACHED_PB.createNote(new Date(delayStart));
        }
        // otherwise the AGVs were not dispatched early enough
        return NoteType.DSCH_DELAY_AGVS_NOT_DISPATCHED_ON_TIME.createNote(new Date(delayStart));
    }

    /**
     * Whether the platform occupancy drops low enough within the given time window: below 1 for tandem moves,
     * below 2 otherwise.
     */
    protected boolean isPlatformSpaceAvailable(String inQc, long inStartTime, long inEndTime) {
        Preconditions.checkArgument(inStartTime <= inEndTime);
        ITimeline platform = _timelineManager.findTimelineMaybeNull(inQc, TimelineType.QC_PLATFORM_CAPACITY);
        ICapacityModel inModel = platform.getCapacityModel();
        long elapsed;
        // A tandem story needs the platform empty (below 1); any other story needs occupancy below
        // 2, so one occupied spot still counts as space.
        if (_moveStory.isTandem()) {
            elapsed = inModel.getMillisElapsedUntilOccupancyMatches(inStartTime, Range.lessThan(1));
        } else {
            elapsed = inModel.getMillisElapsedUntilOccupancyMatches(inStartTime, Range.lessThan(2));
        }
        // A negative elapsed time is taken as the occupancy never matching, hence no space.
        if (elapsed < 0) {
            return false;
        }
        // Example: a 30000 ms window whose occupancy matches after 12000 ms gives true; a match
        // after 45000 ms gives false.
        return (inEndTime - inStartTime) >= elapsed;
    }

    protected boolean isAtLeastOneAtAnyTime(String inQc, TimelineType inType, long inStartTime, long inEndTime) {
        Preconditions.checkArgument(inStartTime <= inEndTime);
        ITimeline timeline = _timelineManager.findTimelineMaybeNull(inQc, inType);
        ICapacityModel inModel = timeline.getCapacityModel();
        long elapsed = inModel.getMillisElapsedUntilOccupancyMatches(inStartTime, Range.greaterThan(0));
        if (elapsed < 0) {
            return false;
        }
        // True when the first moment with occupancy above zero falls within the window, including
        // exactly at its end.
        return (inEndTime - inStartTime) >= elapsed;
    }

    protected boolean isAtLeastOneForTheWholeTime(String inQc, TimelineType inType, long inStartTime, long inEndTime) {
        Preconditions.checkArgument(inStartTime <= inEndTime);
        ITimeline timeline = _timelineManager.findTimelineMaybeNull(inQc, inType);
        ICapacityModel inModel = timeline.getCapacityModel();
        // Searches instead for the first moment occupancy falls to zero, the opposite of the
        // condition being tested.
        long elapsed = inModel.getMillisElapsedUntilOccupancyMatches(inStartTime, Range.lessThan(1));
        if (elapsed < 0) {
            // A negative result, taken as occupancy never dropping to zero, means at least one AGV
            // was present throughout.
            return true;
        }
        // Example: a 40000 ms window where occupancy drops to zero after 60000 ms gives true; a
        // drop after exactly 40000 ms gives false.
        return (inEndTime - inStartTime) < elapsed;
    }

    /**
     * Reads the occupancy of the QC's timeline of the given type at one instant.
     */
    protected int getCount(String inQc, TimelineType inType, long inTime) {
        ITimeline timeline = _timelineManager.findTimelineMaybeNull(inQc, inType);
        ICapacityModel model = timeline.getCapacityModel();
        return model.getOccupancyAtTime(inTime);
    }

}
