/*
 * Runs BiEventWriterSingleRow on randomly generated events and checks the file it writes. After
 * removeIllegalMessages is applied to the event list, the file must hold one line per remaining
 * event plus a header, and every line must contain exactly 34 pipes and never the text null.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.CharMatcher;
import com.google.common.io.Files;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

public class BiEventWriterSingleRowSaTestSuite extends BaseTimelineTest {

    public void testCheckOutputFile() throws Exception {
        String filename = "testFile.txt";
        final TimelineTester tester = TimelineTestFactory.random()
                .with(TimelineController.CREATE_OUTPUT_FILES, false)
                .with(BIEventWriter.FILENAME2, filename)
                .build();

        final List<IEvent> events = tester.getEvents();
        BIEventWriterSaTestSuite.removeIllegalMessages(events);
        final int expectedRows = events.size();

        new BiEventWriterSingleRow().run(tester);

        final File targetFile = new File(tester.getOutputDir(), filename);
        final List<String> rows = Files.readLines(targetFile, Charset.defaultCharset());

        assertFalse(rows.isEmpty());
        assertEquals("unexpected number of rows", expectedRows, rows.size() - 1);
        // The header is checked too, so any row that drops or adds a cell changes the pipe count
        // and fails.
        final int expectedFieldCount = 34;
        for (final String s : rows) {
            assertFalse("output file cannot contain 'null'", s.contains("null"));
            assertEquals("unexpected number of delimiters", expectedFieldCount, CharMatcher.is('|').countIn(s));
        }

    }
}
