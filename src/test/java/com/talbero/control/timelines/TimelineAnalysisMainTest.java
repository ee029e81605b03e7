package com.talbero.control.timelines;

import com.google.common.io.Files;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.framework.util.typedkey.TypedMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the timeline analysis the way TimelineAnalysisMain does, on a small EC-event export, and checks the reports.
 */
public class TimelineAnalysisMainTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * A quay crane and an AGV event on one unit give a discharge story in the CSV and HTML reports.
     */
    @Test
    public void testWritesReports() throws Exception {
        final File events = _tmp.newFile("ecevents.txt");
        Files.asCharSink(events, StandardCharsets.UTF_8).write(
                row(1, "2026-01-01 10:00:00", 1, "QC01") + "\n" + row(2, "2026-01-01 10:01:00", 2, "AGV01") + "\n");
        final File out = new File(_tmp.getRoot(), "out");

        final TypedMap map = TypedMap.create();
        map.putValue(TimelineController.OUTPUT_DIRECTORY, out);
        map.putValue(TimelineController.EC_EVENT_PATH, events.getAbsolutePath());
        final TimelineController controller = new TimelineController(map);
        controller.readTimelineProperties(null);
        new TimelineAnalysisRunner(controller).runAnalysis();

        final String stories = Files.asCharSource(new File(out, "stories.csv"), StandardCharsets.UTF_8).read();
        assertTrue(stories, stories.contains("VESSEL_DSCH - UNIT1"));
        final String summary = Files.asCharSource(new File(out, "summary.html"), StandardCharsets.UTF_8).read();
        assertTrue(summary, summary.contains("number of events: 2"));
        assertFalse(summary, summary.contains("$"));
        assertTrue(new File(out, "stories/VESSEL_DSCH - UNIT1.html").isFile());
        assertTrue(new File(out, "config.html").isFile());
    }

    private static String row(final long inGkey, final String inTime, final long inType, final String inChe) {
        final List<String> cells = new ArrayList<>(List.of(String.valueOf(inGkey), "1", String.valueOf(inGkey), inTime,
                String.valueOf(inType), "1", inChe, "op", "0", "desc", "0", "0", "UNIT1", "POW1", "POOL1", "WQ1", "0",
                "DSCH", "false", "0", "0", "WA0", "UNIT1", "tx"));
        cells.addAll(Collections.nCopies(34 - cells.size(), ""));
        return String.join("\t", cells);
    }
}
