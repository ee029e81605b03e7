package com.talbero.control.timelines.story.analysis;

import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryManager;

/**
 * The {@code AgvDispatchTimeAnalysisSaTestSuite} class tests all mission where the time between AGV entering
 * the transfer zone and AGV exiting the transfer zone above the defined threshold.
 */
public class AgvDispatchTimeAnalysisSaTestSuite extends BaseTimelineTest {

  /**
   * Test the following {@link TimelineTestFactory} if an AGV spent more than 45 seconds in the
   * transfer zone. Calculated time is the difference between TVDR and EXOR.
   *
   * @see TimelineTestFactory#getMaerskKure()
   */
  public void testAnalyzeMaerskKureDataset() {
    TimelineTester tester = TimelineTestFactory.getMaerskKure()
        .build();
    ITimelineManager timelineManager = tester.getTimelineManager();

    StoryManager storyManager = tester.getInstance(StoryManager.class);

    int count = 0;
    for (IMoveStory s : storyManager.getAllStories()) {
      if (s.getNoteTypes().contains(NoteType.DELAY_EXITING_TRANSFER_ZONE)) {
        ++count;
      }
    }
    // Fixed expected count for this dataset.
    assertEquals("Unexpected number of stories with EXOR delays", 92, count);

    // The timeline-wide count must be strictly greater than the number of flagged stories.
    assertTrue("Unexpected number of stories with EXOR delays",
        getCount(timelineManager) > count);
  }

  /**
   * Test the following {@link TimelineTestFactory} if an AGV spent more than 45 seconds in the
   * transfer zone. Calculated time is the difference between TVDR and EXOR.
   *
   * @see TimelineTestFactory#getMaerskMary()
   */
  public void testAnalyzeMaerskMaryDataset() {
    TimelineTester tester = TimelineTestFactory.getMaerskMary()
        .build();
    ITimelineManager timelineManager = tester.getTimelineManager();

    StoryManager storyManager = tester.getInstance(StoryManager.class);

    int count = 0;
    for (IMoveStory s : storyManager.getAllStories()) {
      if (s.getNoteTypes().contains(NoteType.DELAY_EXITING_TRANSFER_ZONE)) {
        ++count;
      }
    }
    // Same checks as the first test, with this dataset's fixed count.
    assertEquals("Unexpected number of stories with EXOR delays", 434, count);

    assertTrue("Unexpected number of stories with EXOR delays",
        getCount(timelineManager) > count);
  }

  /**
   * Counts over every AGV interval in the timeline rather than per story. Only intervals starting
   * with TVDR are used, paired with the first EXOR in the interval.
   */
  private static int getCount(ITimelineManager inTimelineManager) {
    int count = 0;
    for (IInterval interval : Timelines
        .asIntervals(inTimelineManager.ofType(TimelineType.AGV))) {
      IEvent start = interval.getStartEvent();
      if (!"TVDR".equals(start.getEventCode())) {
        continue;
      }
      IEvent exor = interval.getEvents()
          .stream()
          .filter(e -> "EXOR".equals(e.getEventCode()))
          .findFirst()
          .orElse(null);
      if (exor == null) {
        continue;
      }

      long diff = exor.getEventTimestamp().getTime() - start.getEventTimestamp().getTime();
      // Shares TIME_LIMIT_MILLIS with AgvDispatchTimeAnalyzer, so changing the limit moves both
      // sides of the comparison.
      if (diff >= AgvDispatchTimeAnalyzer.TIME_LIMIT_MILLIS) {
        ++count;
      }
    }
    return count;
  }
}
