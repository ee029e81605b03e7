/*
 * Runs the publisher's main on a log file written into a temp folder and reads back the SVG it
 * produces, checking it only by substrings: the locations and messages of the kept lines must
 * appear, and those of the excluded message must not.
 */
package com.talbero.control.util.flowlog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the flow-log publisher the way its main does: FLOWLOG lines of a log file in, a PlantUML SVG sequence diagram out.
 */
public class FlowLogPublisherTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void writesSvgSequenceDiagramOfTheFlowLogLines() throws Exception {
        final Path dir = _tmp.getRoot().toPath();
        // After the FLOWLOG marker each line has colon-separated fields, with the location second
        // and the message last, as the assertions below read them; the final line has no FLOWLOG
        // marker at all.
        Files.write(dir.resolve("app.log"), Arrays.asList(
                "2013-06-19 10:33:21,730 INFO [worker-1] FLOWLOG:taskHandlers:FLOW1:100.1:JobStart",
                "2013-06-19 10:33:21,800 INFO [worker-2] FLOWLOG:workflow:FLOW1:100.1:JobStart",
                "2013-06-19 10:33:22,100 INFO [worker-2] FLOWLOG:workflow:FLOW1:100.2:JobDone",
                "2013-06-19 10:33:22,300 INFO [worker-1] FLOWLOG:eventBus:FLOW1:100.2:JobDone",
                "2013-06-19 10:33:22,400 INFO [worker-1] FLOWLOG:master:FLOW1:100.3:Ignored",
                "2013-06-19 10:33:22,500 INFO [worker-3] FLOWLOG:autodb:FLOW1:100.3:Ignored",
                "2013-06-19 10:33:22,600 INFO [worker-3] not a flow-log line"), StandardCharsets.UTF_8);
        final Path output = dir.resolve("flow.svg");

        FlowLogPublisher.main(new String[]{"-base", dir.toString(), "-files", "*.log", "-output", output.toString(),
                "-exclude", "messages=Ignored"});

        final String svg = new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
        assertTrue(svg, svg.contains("<svg"));
        for (String expected : new String[]{"taskHandlers", "workflow", "eventBus", "JobStart", "JobDone"}) {
            assertTrue(expected + " missing", svg.contains(expected));
        }
        assertFalse("excluded message drawn", svg.contains("Ignored"));
        // autodb appears only on an excluded line, so its absence shows that a location is dropped
        // when all of its lines are excluded; master is in the same position but is not checked.
        assertFalse("excluded message's locations drawn", svg.contains("autodb"));
    }
}
