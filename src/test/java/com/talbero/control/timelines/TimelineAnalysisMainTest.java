/*
 * Runs TimelineController and TimelineAnalysisRunner end to end on a thirteen-row, tab-separated
 * EC event export written to a temporary folder, then reads the output folder. row() builds each
 * line and pads every row to 34 cells. The test checks the summary text, that the named pages
 * exist, the QC delay count, and one duration row in each of the QC, AGV and ASC interval CSVs.
 */
package com.talbero.control.timelines;

import com.google.common.io.Files;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.framework.util.typedkey.TypedMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the timeline analysis the way TimelineAnalysisMain does, on a small EC-event export, and checks the reports.
 */
public class TimelineAnalysisMainTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * One discharge of U1: QC01 lifts it from the vessel onto AGV01 in 70 s (over the 60 s threshold, so one QC
     * delay), AGV01 drives it to the yard in 110 s and ASC01 carries it to its yard position in 50 s. Every page is
     * written, and the QC, AGV and ASC interval reports give those durations.
     */
    @Test
    public void testWritesReports() throws Exception {
        // Each entry is time, machine, event code and position. The spans that match the expected
        // durations are QCFL 10:00:10 to QCPL 10:01:20 (70 s), TYDR 10:01:30 to AYDR 10:03:20 (110
        // s) and LRTP 10:03:40 to CMPL 10:04:30 (50 s).
        final String[][] events = {{"10:00:00", "AGV01", "DSPT", ""}, {"10:00:05", "AGV01", "TVCO", ""},
                {"10:00:10", "QC01", "QCFL", "VESSEL.01"}, {"10:00:40", "AGV01", "AVCO", ""},
                {"10:01:20", "QC01", "QCPL", "AGV01"}, {"10:01:25", "AGV01", "CMPL", ""},
                {"10:01:30", "AGV01", "TYDR", ""}, {"10:02:00", "ASC01", "ERTC", ""}, {"10:03:00", "ASC01", "ERAC", ""},
                {"10:03:20", "AGV01", "AYDR", ""}, {"10:03:40", "ASC01", "LRTP", ""}, {"10:03:45", "AGV01", "CMPL", ""},
                {"10:04:30", "ASC01", "CMPL", "YARD.1.1.1"}};
        final StringBuilder export = new StringBuilder();
        // The gkeys run from 1 upward in list order.
        for (int i = 0; i < events.length; i++) {
            export.append(row(i + 1, events[i])).append('\n');
        }
        final File ecEvents = _tmp.newFile("ecevents.txt");
        Files.asCharSink(ecEvents, StandardCharsets.UTF_8).write(export);
        // The test does not create this folder, so the analysis run must create it.
        final File out = new File(_tmp.getRoot(), "out");

        final TypedMap map = TypedMap.create();
        map.putValue(TimelineController.OUTPUT_DIRECTORY, out);
        map.putValue(TimelineController.EC_EVENT_PATH, ecEvents.getAbsolutePath());
        final TimelineController controller = new TimelineController(map);
        controller.readTimelineProperties(null);
        new TimelineAnalysisRunner(controller).runAnalysis();

        final String summary = read(out, "summary.html");
        // Passing the page text as the message shows the whole summary on failure. The 13 matches
        // the number of rows written.
        assertTrue(summary, summary.contains("number of events: 13"));
        assertFalse(summary, summary.contains("$"));
        for (String page : new String[]{"stories/VESSEL_DSCH QC01 (V1) - U1.html", "QC01.html", "V1.html",
                "agv_pool_chart_POOL1.html", "story_delays.html"}) {
            assertTrue(page, new File(out, page).isFile());
        }
        // Exactly one file is expected, since the only QC interval crosses the delay threshold
        // once.
        assertEquals(1, new File(out, "qcdelays").list().length);
        // (?s) lets .* span lines and \n anchors the start of a row. After the machine, kind and
        // interval name, [^,]* skips one column, and the next column must be the duration in
        // milliseconds.
        assertTrue(read(out, "qc_intervals.csv").matches("(?s).*\nQC01_MAIN,QC_MAIN_CRANE,QCDSCH_DIRECT,[^,]*,70000,.*"));
        assertTrue(read(out, "agv_intervals.csv").matches("(?s).*\nAGV01,AGV,AGV_TO_YARD_TO_DELIVER,[^,]*,110000,.*"));
        assertTrue(read(out, "asc_intervals.csv").matches("(?s).*\nASC01,ASC,ASC_LADEN_TO_POSITION,[^,]*,50000,.*"));
    }

    private static String read(final File inDir, final String inName) throws IOException {
        return Files.asCharSource(new File(inDir, inName), StandardCharsets.UTF_8).read();
    }

    /** A discharge event of U1 for QC01 (crane events on its main trolley, sub type 1) at a time of 2026-01-01. */
    private static String row(final long inGkey, final String[] inEvent) {
        // Only positions starting with VESSEL fill the carrier kind and V1 cells; other rows leave
        // those cells empty.
        final boolean vessel = inEvent[3].startsWith("VESSEL");
        // The gkey fills both the first and the third cell. The QC flag cell is 1 for machines
        // whose name starts with QC. Unit, crane, pool, queue, transaction and move kind are the
        // same in every row.
        final List<String> cells = new ArrayList<>(List.of(String.valueOf(inGkey), "1", String.valueOf(inGkey),
                "2026-01-01 " + inEvent[0], "0", "1", inEvent[1], "op", inEvent[1].startsWith("QC") ? "1" : "0",
                inEvent[2], "0", "0", "U1", "QC01", "POOL1", "WQ1", "0", "DSCH", "false", "0", "0", "WA1", "U1",
                "TX1", vessel ? "VESSEL" : "", vessel ? "V1" : "", "", inEvent[3]));
        // The list holds 28 cells, so six empty ones bring it to 34. A list longer than 34 would
        // make nCopies throw.
        cells.addAll(Collections.nCopies(34 - cells.size(), ""));
        // The cells are joined with tabs, so each row is one tab-separated line.
        return String.join("\t", cells);
    }
}
