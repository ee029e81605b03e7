/*
 * Looks for AGVs that stayed in the transfer zone too long. Each TVDR event found for the story's
 * units names an AGV. That AGV's timeline gives the interval containing the TVDR time, and the
 * first EXOR in that interval is paired with it. When the gap reaches the limit, a
 * DELAY_EXITING_TRANSFER_ZONE note is attached at the EXOR time.
 */
package com.talbero.control.timelines.story.analysis;

import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;

import java.util.Collection;

/**
 * The {@code AgvDispatchTimeAnalyzer} class tests the following condition. If an AGV spent more than 45 seconds in the
 * transfer zone, calculated time is the difference between TVDR and EXOR.
 */
public class AgvDispatchTimeAnalyzer extends AbstractStoryAnalyzer {

  private final TimelineController _controller;
  private final ITimelineManager _timelineManager;
  private static final String TVDR = "TVDR";
  private static final String EXOR = "EXOR";
  /**
   * The dispatch-time test suite in this package counts against the same limit. The check is >=,
   * so a gap of exactly 45000 ms is noted.
   */
  protected static final Long TIME_LIMIT_MILLIS = 45000L;

  public AgvDispatchTimeAnalyzer(IMoveStory inMoveStory, TimelineController inController) {
    super(inMoveStory);
    _timelineManager = inController.getTimelineManager();
    _controller = inController;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void analyze() {
    Collection<IEvent> tvdrEvents = findAll(TVDR);
    for (IEvent event : tvdrEvents) {
      // The event's CHE is used as the timeline key. TVDR events with no such timeline, or no
      // interval covering their timestamp, are skipped.
      String agvId = event.getEventChe();
      ITimeline agvTimeline = _timelineManager.getTimeline(agvId);
      if (agvTimeline == null) {
        continue;
      }
      IInterval interval = agvTimeline.findIntervalContaining(event.getEventTimestamp());
      if (interval == null) {
        continue;
      }

      // If the first EXOR in the interval comes before the TVDR, diff is negative and no note
      // results.
      IEvent exorEvent = interval.getEvents()
          .stream()
          .filter(e -> EXOR.equals(e.getEventCode()))
          .findFirst()
          .orElse(null);
      if (exorEvent == null) {
        continue;
      }

      long diff = exorEvent.getEventTimestamp().getTime() - event.getEventTimestamp().getTime();
      if (diff >= TIME_LIMIT_MILLIS) {
        // Example: TVDR at 0 ms and EXOR at 52300 ms give diff 52300, and the message shows 52s
        // because the integer division truncates.
        attachNote(NoteType.DELAY_EXITING_TRANSFER_ZONE.createNote(
            agvId + " took more than 45 seconds to exit the transfer zone ("
                + diff / 1000 + "s between TVDR and EXOR events)",
            exorEvent.getEventTimestamp()));
      }
    }
  }
}
