package com.talbero.control.timelines.story.analysis;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.analysis.AgvFleetStopCalculator;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The {@code AgvAvailabilityAnalyzer} is responsible for attaching notes to a Move Story which
 * indicate potential causes related to the short unavailability of AGVs. This component currently
 * just annotates fleet stops.
 */
public class AgvAvailabilityAnalyzer extends AbstractStoryAnalyzer {

  private final TimelineController _controller;

  public AgvAvailabilityAnalyzer(IMoveStory inMoveStory, TimelineController inController) {
    super(inMoveStory);
    _controller = inController;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void analyze() {
    noteFleetStops();
  }

  protected void noteFleetStops() {
    // Adds one note per stop range between the story's start and end time, anchored at the range's
    // lower endpoint.
    RangeSet<Date> stops = _controller.getInstance(AgvFleetStopCalculator.class)
        .getFleetStops(_moveStory.getStartTime(), _moveStory.getEndTime());

    // Each range must have a lower bound, since lowerEndpoint throws otherwise.
    for (Range<Date> r : stops.asRanges()) {
      int duration = durationSeconds(r);
      attachNote(NoteType.AGV_FLEET_STOP.createNote(
          "for " + duration + "s or more, starting near " + r.lowerEndpoint(), r.lowerEndpoint()));
    }

  }

  protected int durationSeconds(Range<Date> inRange) {
    // Truncates to whole seconds, hence "or more" in the note: 2999 ms gives 2 s.
    return (int) TimeUnit.MILLISECONDS.toSeconds(Timelines.getDurationMillis(inRange));
  }
}
