/*
 * Tests the unit-count analyzer three ways: on a real story holding six units, on a mocked story
 * whose unit count is stubbed, and across every story of a test dataset. The first two tests check
 * that a single ABNORMAL_UNIT_COUNT note is produced and that its message carries the count. The
 * third pins how many stories in the dataset get that note.
 */
package com.talbero.control.timelines.story.analysis;

import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.events.BasicEvent;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.factory.BasicMoveStory;

import java.util.Date;

import org.easymock.Capture;
import org.easymock.EasyMock;

public class UnitCountAnalysisSaTestSuite extends BaseTimelineTest {


    public void testAnalyze() {
        IMoveStory story = new BasicMoveStory();
        story.addUnit("Unit_1");
        story.addUnit("Unit_2");
        story.addUnit("Unit_3");
        story.addUnit("Unit_4");
        story.addUnit("Unit_5");
        story.addUnit("Unit_6");
        BasicEvent ecEvent = new BasicEvent(new Date(), 1L);
        story.addEvent(ecEvent);

        UnitCountAnalyzer analyzer = new UnitCountAnalyzer(story);
        analyzer.analyze();
        // Six is above four, so analyze attaches exactly one note to the story.
        assertEquals("Unexpected number of notes", 1, story.getNotes().size());
        assertTrue("Unexpected note type", story.hasNoteType(NoteType.ABNORMAL_UNIT_COUNT));
        // The message ends with the unit count, so it must contain the text 6.
        assertTrue("Unexpected number of units", story.getNotes().iterator().next().getMessage().contains("6"));
    }

    public void testAnalyzeWithMock() {
        final Capture<Note> noteCapture = new Capture<>();
        IMoveStory story = EasyMock.createMock(IMoveStory.class);
        EasyMock.expect(story.getUnitCount()).andReturn(6).anyTimes();
        EasyMock.expect(story.getStartTime()).andReturn(new Date()).anyTimes();
        // Recording this call with a capture makes the mock expect one attachNote call and keeps
        // its argument for inspection after verify.
        story.attachNote(EasyMock.capture(noteCapture));
        EasyMock.expectLastCall();
        EasyMock.replay(story);

        UnitCountAnalyzer analyzer = new UnitCountAnalyzer(story);
        analyzer.analyze();
        // verify fails if the expected attachNote call never happened.
        EasyMock.verify(story);

        Note note = noteCapture.getValue();
        assertNotNull("Note was NULL", note);
        assertEquals("Note type is unexpected", NoteType.ABNORMAL_UNIT_COUNT, note.getType());
        assertTrue("Unexpected number of units", note.getMessage().contains("6"));
    }

    public void testAnalyzeDataset() {
        StoryManager storyManager = TimelineTestFactory.getMaerskMary().build().getInstance(StoryManager.class);
        int count = 0;
        for (IMoveStory s : storyManager.getAllStories()) {
            if (s.getNoteTypes().contains(NoteType.ABNORMAL_UNIT_COUNT)) {
                count++;
            }
        }

        // Two is the number of dataset stories whose unit count is exactly three or above four.
        assertEquals("Unexpected number of stories with abnormal unit count", 2, count);
    }
}
