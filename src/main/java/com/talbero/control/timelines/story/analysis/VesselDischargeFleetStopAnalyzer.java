package com.talbero.control.timelines.story.analysis;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.analysis.AgvFleetStopCalculator;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IDelay;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;

import java.util.Date;
import java.util.EnumSet;

/**
 * For each QC delay whose cause is AGV-related, checks the AGV fleet stops overlapping the delay and, if one covers
 * at least half of the delay, sets the fleet stop as the cause.
 */
public class VesselDischargeFleetStopAnalyzer extends AbstractStoryAnalyzer{

    private final TimelineController _controller;
    private final AgvFleetStopCalculator _agvFleetStopCalculator;

    /**
     * These are the causes that VesselDischargeAnalyzer.checkAgvsDispatchedOnTime can assign.
     */
    private static final EnumSet<NoteType> AGV_DELAY_TYPES =
            EnumSet.of(NoteType.DSCH_DELAY_AGV_LATE_AT_VESSEL, NoteType.DSCH_DELAY_AGVS_HAVE_NOT_REACHED_PB,
                    NoteType.DSCH_DELAY_AGVS_NOT_DISPATCHED_ON_TIME, NoteType.DSCH_DELAY_AGVS_STILL_IN_PB);

    public VesselDischargeFleetStopAnalyzer(IMoveStory inMoveStory, TimelineController inController) {
        super(inMoveStory);
        _controller = inController;
        _agvFleetStopCalculator = _controller.getInstance(AgvFleetStopCalculator.class);
    }

    @Override
    public void analyze() {
        for (IDelay delay : _moveStory.getQcDelays()) {
            if (isAgvCauseOfDelay(delay)) {
                checkForFleetStops(delay);
            }
        }
    }

    // will check delay causes to see if an AGV-type delay was the cause
    private boolean isAgvCauseOfDelay(IDelay inDelay) {
        // Every QC delay must have a cause set before this analyzer runs.
        return AGV_DELAY_TYPES.contains(inDelay.getCause().getType());
    }

    // check for agv fleet stops overlapping with the given delay, and set the cause if necessary
    private void checkForFleetStops(IDelay inDelay) {
        Date delayStart = inDelay.getStartTime();
        Date delayEnd = inDelay.getEndTime();
        long delayDuration = delayEnd.getTime() - delayStart.getTime();

        RangeSet<Date> fleetStops = _agvFleetStopCalculator.getFleetStops(delayStart, delayEnd);
        for (Range<Date> r: fleetStops.asRanges()) {
            long intersectionDuration = Timelines.getDurationMillis(r);

            // if 50% or more of this delay occurred during a fleet stop, attach it as the cause
            if (intersectionDuration >= (delayDuration/2)) {
                Note note = NoteType.AGV_FLEET_STOP.createNote(
                        "AGV Fleet Stop overlapped with more than 50% of this QCDelay starting at " + r.lowerEndpoint(), r.lowerEndpoint());
                inDelay.setCause(note);
            }
        }
    }
}
