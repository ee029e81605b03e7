/*
 * Runs BIIntervalWriter on randomly generated timeline data with AGV status intervals included and
 * checks the file it writes. The file must hold a header plus one line per interval selected by
 * the writer's own type set and predicate. No line may contain the text null, every line must have
 * exactly 17 pipes, and no two hashed intervals may share an MD5 hash.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.CharMatcher;
import com.google.common.base.Functions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.io.Files;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

public class BIIntervalWriterSaTestSuite extends BaseTimelineTest {

    public void testCheckOutputFile() throws Exception {
        final TimelineTester tester = TimelineTestFactory.random()
                .with(TimelineController.CREATE_OUTPUT_FILES, false)
                .with(BIIntervalWriter.FILENAME, "intervals.txt")
                .with(BIIntervalWriter.INCLUDE_AGV_STATUS_INTERVALS, true)
                .build();

        final BIIntervalWriter writer = new BIIntervalWriter();
        writer.run(tester);

        // Recounts the expected rows with the same type set and predicate as writeBody; the
        // transform asserts each interval is valid and returns it unchanged, so the count is not
        // affected.
        final int expectedCount = FluentIterable
                .from(tester.getTimelineManager())
                .filter((ITimeline t) -> writer._includedTimelineTypes.contains(t.getTimelineType()))
                .transformAndConcat(Functions.identity())
                .filter(writer)
                .transform(i -> assertValidInterval(i))
                .size();

        final File targetFile = new File(tester.getOutputDir(), "intervals.txt");
        final List<String> rows = Files.readLines(targetFile, Charset.defaultCharset());

        assertFalse(rows.isEmpty());
        // The one extra line is the header.
        assertEquals("unexpected number of intervals", expectedCount, rows.size() - 1);

        for (final String s : rows) {
            assertFalse("output file cannot contain 'null'", s.contains("null"));
            assertEquals("unexpected number of delimiters", 17, CharMatcher.is('|').countIn(s));
        }

        // Collapsing the hash values into a set makes it smaller whenever two intervals share a
        // hash.
        final Set<HashCode> hashes = Sets.newHashSet(writer._intervalHashCodes.values());
        assertEquals("found two intervals with same hash", writer._intervalHashCodes.size(), hashes.size());

    }

    protected IInterval assertValidInterval(final IInterval inInterval) {
        assertValidEvent(inInterval.getStartEvent());
        assertValidEvent(inInterval.getEndEvent());
        assertFalse(inInterval.getIntervalType() == IntervalType.QC_IDLE);
        return inInterval;
    }

    protected void assertValidEvent(final IEvent inEvent) {
        if (inEvent == null) return;
        assertFalse("invalid event code = TERM", "TERM".equals(inEvent.getEventCode()));
    }
}
