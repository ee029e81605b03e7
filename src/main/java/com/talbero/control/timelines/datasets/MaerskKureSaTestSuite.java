/*
 * Pins the results of the timeline pipeline on the Maersk Kure dataset to known numbers, so a
 * change in event parsing, timeline building or story assembly shows up as a count mismatch. A
 * single supplier built from the factory preset hands each test a TimelineTester. Tests read its
 * timeline manager, its event list or its StoryManager instance. They tally intervals, story types
 * or note types in Guava multisets and compare them with the inherited assertCount helper.
 */
package com.talbero.control.timelines.datasets;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IDelayCollection;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;

import java.util.List;
import java.util.function.Supplier;

public class MaerskKureSaTestSuite extends BaseTimelineTest {

    /**
     * Built from the factory's Maersk Kure preset with output file creation turned off, so the
     * tests only read in-memory results.
     */
    public static final Supplier<TimelineTester> TEST_SUPPLIER = TimelineTestFactory.getMaerskKure()
            .with(TimelineController.CREATE_OUTPUT_FILES, false);

    public void testCheCounts(){
        ITimelineManager timelineManager = TEST_SUPPLIER.get().getTimelineManager();
        assertEquals("unexpected number of QCs", 6 , timelineManager.getQcNames().size());
        // The name lists and ofType give different totals: as the messages state, the name lists
        // hold only machines with non-empty timelines, so 44 of 54 ASCs and 43 of 62 AGVs have
        // activity.
        assertEquals("unexpected number of ASCs with non-empty timelines", 44, timelineManager.getAscNames().size());
        assertEquals("unexpected number of ASCs", 54, Iterables.size(timelineManager.ofType(TimelineType.ASC)));
        assertEquals("unexpected number of AGVs with non-empty timelines", 43, timelineManager.getAgvNames().size());
        assertEquals("unexpected number of AGVs", 62, Iterables.size(timelineManager.ofType(TimelineType.AGV)));
    }

    public void testFullCycleCountsMainCrane(){
        ITimelineManager timelineManager = TEST_SUPPLIER.get().getTimelineManager();
        // Intervals from all QC_MAIN_FULL_CYCLES timelines are flattened into one sequence and
        // counted per interval type. Direct and platform cycles are checked separately for
        // discharge and for load.
        Multiset<IntervalType> counts = Timelines.countIntervals(Timelines.asIntervals(timelineManager.ofType(TimelineType.QC_MAIN_FULL_CYCLES)));
        assertCount(IntervalType.FULL_CYCLE_DSCH_DIRECT, 187, counts);
        assertCount(IntervalType.FULL_CYCLE_DSCH_PLATFORM, 445, counts);
        assertCount(IntervalType.FULL_CYCLE_LOAD_DIRECT, 102, counts);
        assertCount(IntervalType.FULL_CYCLE_LOAD_PLATFORM, 335, counts);
    }

    public void testFullCycleCountsPortalCrane(){
        ITimelineManager timelineManager = TEST_SUPPLIER.get().getTimelineManager();
        Multiset<IntervalType> counts = Timelines.countIntervals(Timelines.asIntervals(timelineManager.ofType(TimelineType.QC_PORTAL_FULL_CYCLES)));
        // Both direct counts are expected to be zero, so every full cycle on the portal timelines
        // here is a platform cycle: 461 discharge and 379 load.
        assertCount(IntervalType.FULL_CYCLE_DSCH_DIRECT, 0, counts);
        assertCount(IntervalType.FULL_CYCLE_DSCH_PLATFORM, 461, counts);
        assertCount(IntervalType.FULL_CYCLE_LOAD_DIRECT, 0, counts);
        assertCount(IntervalType.FULL_CYCLE_LOAD_PLATFORM, 379, counts);
    }

    public void testEventCounts(){
        List<IEvent> events = TEST_SUPPLIER.get().getEvents();
        assertEquals("unexpected number of events", 73911, events.size());
    }

    public void testStoryCounts(){
        StoryManager storyManager = TEST_SUPPLIER.get().getInstance(StoryManager.class);
        Multiset<StoryType> counts = HashMultiset.create();
        // Each story adds one to the count of its own type. If no story has another type, the
        // three totals cover 568 + 696 + 1038 = 2302 stories.
        for (IMoveStory s : storyManager.getAllStories()) {
            counts.add(s.getStoryType());
        }
        assertCount(StoryType.VESSEL_LOAD, 568, counts);
        assertCount(StoryType.VESSEL_DSCH, 696, counts);
        assertCount(StoryType.OTHER, 1038, counts);
    }

    public void testAbnormalCases(){
        StoryManager storyManager = TEST_SUPPLIER.get().getInstance(StoryManager.class);
        // Spot checks on single units: one unit is expected in three separate stories, the first
        // load story of another carries five QC delays, and the first discharge story of a third
        // moves three units together.
        assertEquals("unexpected number of stories for INKU6591978", 3, storyManager.getStoriesForUnit("INKU6591978").size());
        assertEquals("unexpected number of delays", 5, storyManager.getFirstStoryForType("BSIU2043082", StoryType.VESSEL_LOAD).getQcDelays().size());
        assertEquals("unexpected number of units in story", 3, storyManager.getFirstStoryForType("CAXU6493042", StoryType.VESSEL_DSCH).getUnitCount());
    }

    public void fixmetestDelayCounts(){
        TimelineTester tester = TEST_SUPPLIER.get();
        int expectedDelayCount = 1692;
        assertEquals("unexpected number of QC delays", expectedDelayCount,
                Iterables.size(Timelines.asIntervals(tester.getTimelineManager().ofType(TimelineType.QC_MAIN_DELAY))));
        // Cross-checks two views of the same delays: the sum of getQcDelays sizes over all stories
        // must equal the 1692 intervals found on QC_MAIN_DELAY timelines.
        long delayCount = tester.getInstance(StoryManager.class).getAllStories().stream().map(IMoveStory::getQcDelays)
                .mapToInt(IDelayCollection::size).sum();
        assertEquals("unexpected number of delays mapped to stories", 1692, delayCount);
    }
    
    public void testNoteCounts() {
        Multiset<NoteType> counts = HashMultiset.create();
        StoryManager storyManager = TEST_SUPPLIER.get().getInstance(StoryManager.class);
        for (IMoveStory s : storyManager.getAllStories()) {
            // addAll counts every entry a story's getNoteTypes returns, so a note type is tallied
            // once per entry rather than once per story.
            counts.addAll(s.getNoteTypes());
        }
        assertCount(NoteType.AGV_LADEN_ABORT, 33, counts);
        assertCount(NoteType.AGV_SCHEDULER_MOVE_CREATION_FAILURE, 139, counts);
        assertCount(NoteType.CHE_SCHEDULER_QUARANTINE, 6, counts);
        assertCount(NoteType.ASC_ABORT, 23, counts);
        assertCount(NoteType.ASC_BLOCKED_DISABLED_AGV, 9, counts);
        assertCount(NoteType.ASC_BLOCKED_PLUGGED_REEFER, 8, counts);
        assertCount(NoteType.ASC_BLOCKED_STACK_STATUS, 43, counts);
        assertCount(NoteType.ASC_BLOCKED_HOLD, 1, counts);
        assertCount(NoteType.ASC_BLOCKED_CHE_RANGE, 79, counts);
        assertCount(NoteType.CHE_ORDER_ABORT, 75, counts);
        assertCount(NoteType.ECS_ABORT, 18, counts);
        assertCount(NoteType.ABNORMAL_UNIT_COUNT, 1, counts);
        assertCount(NoteType.UNIT_POSITION_CORRECTED, 13, counts);
        assertCount(NoteType.DELAY_EXITING_TRANSFER_ZONE, 92, counts);
        assertCount(NoteType.LATE_AYCO_EMT, 197, counts);
        assertCount(NoteType.LATE_ENPB_EMT, 165, counts);
        assertCount(NoteType.LATE_TYCO_EMT, 214, counts);
        assertCount(NoteType.LATE_TVDR_EMT, 184, counts);
        assertCount(NoteType.LATE_EXPB_EMT, 285, counts);
        assertCount(NoteType.LATE_EXOR_EMT, 219, counts);
        assertCount(NoteType.LATE_AVDR_EMT, 306, counts);
        assertCount(NoteType.LATE_LRAC_EMT, 133, counts);
        // A zero expectation still asserts something: this note type must not appear on any story
        // in this dataset.
        assertCount(NoteType.AGV_LADEN_OUT_OF_SERVICE, 0, counts);
    }
}
