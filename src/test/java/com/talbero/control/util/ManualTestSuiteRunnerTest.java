/*
 * Writes logs into a temporary folder and runs the runner's main on them in the tc and lrf
 * formats. For each, the test checks that the roster file has a fixed 7-line shape with the test
 * spec on line index 5, and that createSuite on that roster builds the expected number of tests.
 * The second test runs a suite built from a roster, captures the runner's log output, and feeds it
 * back through main as an lrf log. The round trip must give the same spec, so the run log and the
 * roster format must agree.
 */
package com.talbero.control.util;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestResult;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Runs the runner's main on a build-server log and on a logger-result-formatter log made in a temp folder, checks
 * the roster it writes and that createSuite turns the roster back into the tests it names.
 */
public class ManualTestSuiteRunnerTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void writesRosterOfEitherLogTypeThatCreateSuiteRuns() throws Exception {
        final String testClass = Sample.class.getName();

        // Only the indented [junit] line with a run time yields a spec; the noise line and the
        // line with no time are dropped.
        final List<String> tcRoster = roster("tc", "noise\n  [junit] " + testClass + " (0m:12s)\n[junit] no run time\n");
        assertEquals(testClass + " (0m:12s)", tcRoster.get(5));
        assertEquals("# end of roster (1 specs)", tcRoster.get(6));
        // A spec that names only a class brings in all its tests, so testOne and testTwo give 2.
        assertEquals(2, ManualTestSuiteRunner.createSuite(new File(_tmp.getRoot(), "tc.roster").getPath()).countTestCases());

        // A "Starting Test: Class.method" line becomes the spec Class#method.
        final List<String> lrfRoster = roster("lrf", "INFO Starting Test: " + testClass + ".testTwo took\nother\n");
        assertEquals(testClass + "#testTwo", lrfRoster.get(5));
        assertEquals("# end of roster (1 specs)", lrfRoster.get(6));
        // A Class#method spec builds just that one test.
        assertEquals(1, ManualTestSuiteRunner.createSuite(new File(_tmp.getRoot(), "lrf.roster").getPath()).countTestCases());
    }

    @Test
    public void logOfASuiteRunGivesBackItsRoster() throws Exception {
        final String testClass = Sample.class.getName();
        final File specs = _tmp.newFile("run.roster");
        Files.write(specs.toPath(), (testClass + "#testTwo\n").getBytes(Charset.defaultCharset()));
        final StringWriter log = new StringWriter();
        // A "%m%n" layout writes only the message, so the captured text looks like an lrf log.
        final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getLogger(ManualTestSuiteRunner.class).addAppender(appender);
        try {
            ManualTestSuiteRunner.createSuite(specs.getPath()).run(new TestResult());
        } finally {
            // The appender is removed in finally so it does not keep collecting in later tests.
            Logger.getLogger(ManualTestSuiteRunner.class).removeAppender(appender);
        }

        // The run's own log, read back as lrf, gives the roster line it was started from.
        assertEquals(testClass + "#testTwo", roster("lrf", log.toString()).get(5));
    }

    /**
     * Writes the log, runs main, checks the roster's fixed shape and returns all 7 lines.
     */
    private List<String> roster(final String inLogType, final String inLog) throws IOException {
        final File log = _tmp.newFile(inLogType + ".log");
        Files.write(log.toPath(), inLog.getBytes(Charset.defaultCharset()));
        final File roster = new File(_tmp.getRoot(), inLogType + ".roster");

        // The arguments are the log type, the log as a file URL, and the roster path.
        ManualTestSuiteRunner.main(new String[]{inLogType, log.toURI().toString(), roster.getPath()});

        final List<String> lines = Files.readAllLines(roster.toPath(), Charset.defaultCharset());
        assertEquals("# Source URL(" + log.toURI() + ")", lines.get(2));
        // There are five header lines (index 2 holds the source URL), one spec line, and the end
        // line.
        assertEquals(7, lines.size());
        return lines;
    }

    /** A test class the rosters name. */
    public static class Sample extends TestCase {
        public void testOne() {
        }

        public void testTwo() {
        }
    }
}
