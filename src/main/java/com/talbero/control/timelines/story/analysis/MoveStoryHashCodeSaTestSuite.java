/*
 * Checks move story hash codes on a random timeline dataset with output files turned off. One test
 * requires every complete story to have a distinct hash code and at least one complete story to
 * exist. The other two run the vessel load or discharge completion analyzer on each complete story
 * of that type. They require the hash code afterwards to be equal to the earlier one but not the
 * same object.
 */
package com.talbero.control.timelines.story.analysis;

import com.google.common.collect.FluentIterable;
import com.google.common.hash.HashCode;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The {@code MoveStoryHashCodeSaTestSuite} class is responsible for verifying the unique nature of
 * hash-codes computed for move stories.
 */
@SuppressWarnings("unused")
public class MoveStoryHashCodeSaTestSuite extends BaseTimelineTest {

  /**
   * Each test calls get() on this supplier itself rather than sharing one tester across tests.
   */
  private static final Supplier<TimelineTester> TEST_SUPPLIER =
      TimelineTestFactory.random().with(TimelineController.CREATE_OUTPUT_FILES, false);

  public void testHashCodeUniqueness() {
    TimelineTester tester = TEST_SUPPLIER.get();
    StoryManager storyManager = tester.getInstance(StoryManager.class);
    Collection<IMoveStory> stories = storyManager.getAllStories();

    Set<HashCode> hashCodes = new HashSet<>();
    for (IMoveStory s : stories) {
      if (s.isComplete()) {
        // Set.add returns false on a duplicate, so the first collision fails the test. Incomplete
        // stories are left out of the check.
        assertTrue("hashcodes must be unique", hashCodes.add(s.getStoryHashCode()));
      }
    }
    assertFalse("at least one story must be complete", hashCodes.isEmpty());
  }

  public void testHashForLoadStory() {
    TimelineTester tester = TEST_SUPPLIER.get();
    StoryManager storyManager = tester.getInstance(StoryManager.class);
    Iterable<IMoveStory> stories = FluentIterable.from(storyManager.getAllStories())
        .filter(StoryType.VESSEL_LOAD)
        .filter(IMoveStory::isComplete);

    for (IMoveStory myStory : stories) {
      HashCode hc1 = myStory.getStoryHashCode();
      new VesselLoadCompletionAnalyzer(myStory).analyze();
      HashCode hc2 = myStory.getStoryHashCode();
      // The test requires getStoryHashCode to return a new HashCode object after analyze, while
      // the analysis leaves the hashed content unchanged.
      assertNotSame("hash codes cannot be same object", hc1, hc2);
      assertEquals("hash codes should be equal", hc1, hc2);
    }
  }

  public void testHashForDischargeStory() {
    TimelineTester tester = TEST_SUPPLIER.get();
    StoryManager storyManager = tester.getInstance(StoryManager.class);
    Iterable<IMoveStory> stories = FluentIterable.from(storyManager.getAllStories())
        .filter(StoryType.VESSEL_DSCH)
        .filter(IMoveStory::isComplete);

    // An empty selection of stories passes without asserting anything, in this test and in the
    // load test alike.
    for (IMoveStory myStory : stories) {
      HashCode hc1 = myStory.getStoryHashCode();
      new VesselDischargeCompletionAnalyzer(myStory).analyze();
      HashCode hc2 = myStory.getStoryHashCode();
      assertNotSame("hash codes cannot be same object", hc1, hc2);
      assertEquals("hash codes should be equal", hc1, hc2);
    }
  }
}
