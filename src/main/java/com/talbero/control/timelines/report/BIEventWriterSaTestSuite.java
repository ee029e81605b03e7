/*
 * Tests BIEventWriter in two ways: by writing a real file from a randomly built timeline and
 * checking it row by row, and by calling getMessage on mocked events. The file test first drops
 * events whose note text contains "null" and counts the rows it expects. It then runs the writer,
 * reads the file back and compares the row count and the delimiter count of each row.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.CharMatcher;
import com.google.common.io.Files;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.easymock.EasyMock;

/**
 * Sanity test for {@link BIEventWriter}.
 *
 */
public class BIEventWriterSaTestSuite extends BaseTimelineTest {

  public void testCheckOutputFile() throws Exception {
    final TimelineTester tester = TimelineTestFactory.random()
        .with(TimelineController.CREATE_OUTPUT_FILES, false)
        .with(BIEventWriter.FILENAME, "events.txt")
        .build();
    List<IEvent> events = tester.getEvents();
    // question: how can we account for different types of data e.g. produced from events with note == "null"?
    // how is that value associated with a event?
    removeIllegalMessages(events);
    // The expected count comes from the filtered list, so the filtering has to happen first.
    int expectedRows = countExpectedRows(events);

    final BIEventWriter writer = new BIEventWriter();
    writer.run(tester);

    File targetFile = new File(tester.getOutputDir(), "events.txt");
    List<String> rows = Files.readLines(targetFile, Charset.defaultCharset());
    assertFalse(rows.isEmpty());
    // Only rows after the header count, which is why one is subtracted.
    assertEquals("unexpected number of rows", expectedRows, rows.size() - 1); // -1 due to header
    for (String row : rows) {
      // asString writes null values as empty text, so the literal "null" could only come from note
      // messages, and those events were removed earlier.
      assertFalse("output file cannot contain 'null'", row.contains("null"));
      // Header and data rows both have 35 columns, so 34 delimiters; a row with no next event or
      // no story still gets its empty end-time, duration, hash and label columns.
      assertEquals("unexpected number of delimiters", 34, CharMatcher.is('|').countIn(row));

    }
  }

  /**
   * Counts expected number of rows marked by amount of {@code ','} found in {@link IEvent#getEventUnitId()}.
   */
  protected int countExpectedRows(List<IEvent> inEvents) {
    // The test expects one extra row for each comma in the unit id, so "A,B,C" gives 1 + 2 = 3
    // rows and a null unit id gives 1.
    final CharMatcher comma = CharMatcher.is(',');
    int total = 0;
    for (IEvent event : inEvents) {
      String unitId = event.getEventUnitId();
      total += 1;
      if (unitId != null) {
        total += comma.countIn(unitId);
      }
    }
    return total;
  }

  /**
   * Hack for excluding events whose note message contains 'null'.
   */
  protected static void removeIllegalMessages(List<IEvent> inEvents) {
    // Removes items through the iterator, so the list must support removal.
    Iterator<IEvent> it = inEvents.iterator();
    while (it.hasNext()) {
      IEvent event = it.next();
      Note note = event.getNote();
      // Assumes that a note present on an event always has a non-null message.
      if (note != null && note.getMessage().contains("null")) {
        it.remove();
      }
    }
  }

  public void testGetMessage() {
    BIEventWriter writer = new BIEventWriter();

    // --- case #1 when equal null
    IEvent mockEventA = EasyMock.createMock(IEvent.class);
    EasyMock.expect(mockEventA.getNote()).andReturn(null).anyTimes();
    EasyMock.replay(mockEventA);
    assertNull("expecting null message", writer.getMessage(mockEventA));

    // --- case #2 when does not equal null and does not contain delimiter
    IEvent mockEventB = EasyMock.createMock(IEvent.class);
    final String expectedMessageB = "myMessage";
    final Note noteB = NoteType.UNCATEGORIZED_DELAY.createNote(expectedMessageB, new Date());
    EasyMock.expect(mockEventB.getNote()).andReturn(noteB).anyTimes();
    EasyMock.replay(mockEventB);
    // A short message with no delimiter is expected back unchanged.
    assertSame("expecting specific message", expectedMessageB, writer.getMessage(mockEventB));

    // --- case #3 when message is too long
    IEvent mockEventC = EasyMock.createMock(IEvent.class);
    // The list's toString gives "[e, e, ..., e]": 130 letters, 129 ", " separators and 2 brackets,
    // so 390 characters, which is more than the 255 limit.
    final String expectedMessageC = Collections.nCopies(130, "e").toString();
    assertTrue(expectedMessageC.length() > 256);
    final Note noteC = NoteType.UNCATEGORIZED_DELAY.createNote(expectedMessageC, new Date());
    EasyMock.expect(mockEventC.getNote()).andReturn(noteC).anyTimes();
    EasyMock.replay(mockEventC);
    final String actualMessageC = writer.getMessage(mockEventC);
    assertEquals("string should be truncated", 255, actualMessageC.length());

    // --- case #4 when message contains delimiter
    IEvent mockEventD = EasyMock.createMock(IEvent.class);
    final String expectedMessageD = "myMessage|";
    final Note noteD = NoteType.UNCATEGORIZED_DELAY.createNote(expectedMessageD, new Date());
    EasyMock.expect(mockEventD.getNote()).andReturn(noteD).anyTimes();
    EasyMock.replay(mockEventD);
    // Confirms the input really contains the delimiter, so the next assert shows that getMessage
    // removed it.
    assertTrue(BIEventWriter.DELIMITER_MATCHER.matchesAnyOf(expectedMessageD));
    assertFalse("message cannot contain delimiter",
        BIEventWriter.DELIMITER_MATCHER.matchesAnyOf(writer.getMessage(mockEventD)));
  }
}
