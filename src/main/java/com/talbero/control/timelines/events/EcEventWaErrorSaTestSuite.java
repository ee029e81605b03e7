/*
 * Checks the notes attached to events loaded from one EC event text file. The events come from a
 * tester configured for that file, the type of each non-null note is tallied in an enum multiset,
 * and the test then checks the total and the count for each of several note types.
 */
package com.talbero.control.timelines.events;

import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Multiset;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * test suite for IEvents with Notes
 */
public class EcEventWaErrorSaTestSuite extends BaseTimelineTest {

    /**
     * Configures the tester with the EC event path set to the error-details text file; the test
     * obtains its tester through get().
     */
    private static final Supplier<TimelineTester> TEST_SUPPLIER = TimelineTestFactory.newBuilder()
            .with(TimelineController.EC_EVENT_PATH, "../extrafiles/timelines/ecevents/ec_events_wa_error_details.txt");

    /**
     * tests IEvents with notes read from an ec event text file
     */
    public void testEventsWithNotes() {
        TimelineTester tester = TEST_SUPPLIER.get();
        // Counts occurrences per NoteType, so the same type can be added many times.
        Multiset<NoteType> counts = EnumMultiset.create(NoteType.class);
        tester.getEvents().stream()
                .map(IEvent::getNote)
                .filter(Objects::nonNull)
                .map(Note::getType)
        .forEach(counts::add);

        // size() counts every added note, duplicates included; the fourteen per-type checks below
        // add up to 834, so 39 of the 873 notes have types not checked here.
        assertEquals("unexpected number of notes", 873, counts.size());

        assertCount(NoteType.REJECTED_AGV_LOGGED_OFF, 26, counts);
        assertCount(NoteType.REJECTED_BLOCKMAP_ERROR, 3, counts);
        assertCount(NoteType.REJECTED_WORK_QUEUE_NOT_ACTIVE, 1, counts);
        assertCount(NoteType.REJECTED_BYPASSED, 1, counts);
        assertCount(NoteType.REJECTED_CHE_HARD_RESET_BY_USER, 40, counts);
        assertCount(NoteType.REJECTED_CHE_SOFT_RESET_BY_USER, 47, counts);
        assertCount(NoteType.REJECTED_CONTAINER_POSITION_CORRECTED, 24, counts);
        assertCount(NoteType.REJECTED_CLAIM, 4, counts);
        assertCount(NoteType.REJECTED_DESTINATION_UNREACHABLE, 11, counts);
        assertCount(NoteType.REJECTED_DISCHARGE_SWAP_VICTIM, 6, counts);
        assertCount(NoteType.REJECTED_EXECUTION_FAILED, 536, counts);
        assertCount(NoteType.REJECTED_OUT_OF_SERVICE_TIMEOUT, 70, counts);
        assertCount(NoteType.REJECTED_ORDER, 49, counts);
        assertCount(NoteType.REJECTED_OPPORTUNISTIC_AGV_CANCEL, 16, counts);
    }


}
