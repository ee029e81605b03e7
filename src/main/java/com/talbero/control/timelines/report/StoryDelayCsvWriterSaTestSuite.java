/*
 * Runs StoryDelayCsvWriter against a randomly generated timeline, then checks that the written
 * file holds one header line plus one line per QC delay across all stories. It also checks that
 * every line, header included, has exactly nine commas.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.CharMatcher;
import com.google.common.collect.FluentIterable;
import com.google.common.io.Files;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.function.Supplier;

public class StoryDelayCsvWriterSaTestSuite extends BaseTimelineTest {

    // the other output files are disabled; only the csv writer under test writes its file
    private static final Supplier<TimelineTester> TEST_SUPPLIER = TimelineTestFactory.random()
            .with(TimelineController.CREATE_OUTPUT_FILES, false);

    public void testDelayWriter() throws Exception {
        TimelineTester tester = TEST_SUPPLIER.get();
        StoryDelayCsvWriter writer = new StoryDelayCsvWriter();
        writer.run(tester);

        // The expected count comes from the same StoryManager the writer reads, flattening each
        // story's QC delays into one sequence.
        int expectedCount = FluentIterable.from(tester.getInstance(StoryManager.class).getAllStories())
                .transformAndConcat(IMoveStory::getQcDelays)
                .size();

        File targetFile = writer.getTargetFile();

        List<String> rows = Files.readLines(targetFile, Charset.defaultCharset());
        // The header is always written, so the file is non-empty even when no story has a delay.
        assertFalse(rows.isEmpty());

        assertEquals("unexpected number of rows", expectedCount, rows.size() - 1); // offset 1 for header row
        for (String s : rows) {
            // Nine commas means ten fields per line.
            assertEquals("unexpected number of delimiters", 9, CharMatcher.is(',').countIn(s));
        }
    }
}
