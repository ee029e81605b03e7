/*
 * Stages inputs for the log parser where its fixed experiment folder is a name inside a temp
 * folder, runs its main in a child JVM with that folder as working directory, and checks what it
 * writes. The coalesced log holds scheduler searches from two nodes and two threads, each
 * search-time line followed by an objective line, plus one unrelated line. One OPL data file per
 * node and thread supplies the crane and job data of that thread's searches. The summary CSV gets
 * one row per kept search, and annotated OPL copies gain comment lines with the search's results.
 */
package com.talbero.control.util.sizing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the log parser's main in a child JVM whose working folder is a temp folder. The program's fixed Windows
 * locations are, on this system, plain names in that folder, where the test puts a coalesced scheduler log and one
 * OPL data file per scheduler thread; it then checks the summary CSV and the annotated OPL copies the program writes.
 */
public class LogParserMainTest {

    /**
     * The program's fixed experiment location; where the separator is '/', its backslashes stay
     * inside a single file name.
     */
    private static final String EXPERIMENT = "C:\\Users\\analyst\\Profiling\\Terminal 20140714 experiment 2";

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void writesSummaryAndAnnotatedOplFiles() throws Exception {
        final File work = _tmp.getRoot();
        final File experimentDir = new File(work, EXPERIMENT);
        // The experiment folder is made up front, and the test stops here if it cannot be made.
        assertTrue(experimentDir.mkdir());
        // The legend names (1) after node1 and (2) after node2, and the summary rows use those
        // node names for the entries tagged with each number.
        write(new File(work, EXPERIMENT + "\\logs\\coalesced_20140714T1315.log"),
                "File Reference Legend:\n"
                        + " (1) node1_server.log\n"
                        + " (2) node2_server.log\n"
                        + "\n"
                        + "2014-07-14 13:15:05,000 (1) INFO  [asc_idr_scheduler-1] (Ext.java:10) Extension AscidSchedulerIlogSolveStrategy Command Execution for Extension took 5000 ms\n"
                        + "2014-07-14 13:15:05,100 (1) INFO  [asc_idr_scheduler-1] (Solver.java:20) Best objective value=100.5\n"
                        + "2014-07-14 13:16:50,000 (1) INFO  [asc_idr_scheduler-2] (Ext.java:10) Extension AscidSchedulerDataProvider Command Execution for Extension took 300 ms\n"
                        + "2014-07-14 13:17:00,000 (1) INFO  [asc_idr_scheduler-2] (Ext.java:10) Extension AscidSchedulerIlogSolveStrategy Command Execution for Extension took 10000 ms\n"
                        + "2014-07-14 13:17:00,100 (1) INFO  [asc_idr_scheduler-2] (Solver.java:20) Best objective value=42.0\n"
                        + "2014-07-14 13:17:05,000 (2) INFO  [asc_idr_scheduler-1] (Ext.java:10) Extension AscidSchedulerIlogSolveStrategy Command Execution for Extension took 8000 ms\n"
                        + "2014-07-14 13:17:05,100 (2) INFO  [asc_idr_scheduler-1] (Solver.java:20) Best objective value=7.25\n"
                        + "2014-07-14 13:17:06,000 (2) INFO  [asc_idr_scheduler-2] (Solver.java:20) Best objective value=3.0\n"
                        + "2014-07-14 13:17:06,000 (2) INFO  [other-thread] (X.java:1) not a scheduler line\n");
        // One folder for each node and thread that has a search in the log; the slashes in each
        // name make real subfolders below the one-name OPL folder.
        for (String nodeThread : new String[]{"node1/asc_idr_scheduler-1", "node1/asc_idr_scheduler-2", "node2/asc_idr_scheduler-1"}) {
            final File oplDir = new File(work, EXPERIMENT + "\\oplfiles/" + nodeThread);
            assertTrue(oplDir.mkdirs());
            final String opl = "uCranes = 2;\nuJobs = 4;\ncrane_feasible_job_array = [[1 1 0 0]\n [1 0 1 1]];\n";
            // node2's file has Windows line endings
            write(new File(oplDir, "data.dat"), nodeThread.startsWith("node2") ? opl.replace("\n", "\r\n") : opl);
        }

        // The child reuses this JVM's Java and class path, so it runs the same classes, and its
        // working folder makes the program's relative names resolve inside the temp folder.
        final Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                LogParserMain.class.getName())
                .directory(work).redirectErrorStream(true).redirectOutput(new File(work, "run.out")).start();
        // waitFor returns false on timeout, which fails here before the exit value is read.
        assertTrue("timed out", process.waitFor(60, TimeUnit.SECONDS));
        // The child's combined output, captured in run.out, becomes the failure message when it
        // exits non-zero.
        assertEquals(new String(Files.readAllBytes(new File(work, "run.out").toPath()), StandardCharsets.UTF_8),
                0, process.exitValue());

        // the first search (within the first 60 s) and the one without a search time are dropped; the two others
        // overlap on different nodes
        final List<String> summary = Files.readAllLines(new File(experimentDir, "summary.csv").toPath(), StandardCharsets.UTF_8);
        // A header line and the two kept searches.
        assertEquals(3, summary.size());
        assertTrue(summary.get(0).startsWith("EXPERIMENT_NAME,SYSTEM_NAME,THREAD_NAME,N_PROCESSORS,"));
        // The search ran 10000 ms and ended at 13:17:00, so it started at 13:16:50, the time of
        // the data provider line on the same node and thread, whose 300 ms appears after the start
        // and end values.
        assertTrue(summary.toString(), summary.contains("TERMINAL_EXPERIMENT_2_20140714,node1,asc_idr_scheduler-2,8,10000,4,60000,42.0,null,"
                + millis("2014-07-14 13:16:50,000") + "," + millis("2014-07-14 13:17:00,000") + ",0,0,300,2,4,1,2,1,"));
        // Ending at 13:17:05 after 8000 ms puts the start at 13:16:57; this node and thread have
        // no data provider line, so that column is null.
        assertTrue(summary.toString(), summary.contains("TERMINAL_EXPERIMENT_2_20140714,node2,asc_idr_scheduler-1,8,8000,4,60000,7.25,null,"
                + millis("2014-07-14 13:16:57,000") + "," + millis("2014-07-14 13:17:05,000") + ",0,0,null,2,4,1,2,1,"));

        final List<String> cluster = Files.readAllLines(
                new File(experimentDir, "wholeCluster-search-thread-usage.csv").toPath(), StandardCharsets.UTF_8);
        assertTrue(cluster.contains(millis("2014-07-14 13:16:57,000") + ",8.0"));

        // Where the separator is '/', the folder is one name ending in modified, apart from the
        // OPL input folder, and the file is named from node and thread.
        final File annotated = new File(work, EXPERIMENT + "\\oplfiles\\modified/node2-asc_idr_scheduler-1opl.dat");
        final List<String> opl = Files.readAllLines(annotated.toPath(), StandardCharsets.UTF_8);
        assertEquals("uCranes = 2;", opl.get(0));
        assertTrue(opl.contains("// OBJECTIVE_SCORE=7.25"));
        // In the feasibility matrix only the first column has 1 for both cranes, which matches the
        // expected count of 1.
        assertTrue(opl.contains("// JOBS_AVAILABLE_FOR_EITHER_CRANE=1"));
    }

    /**
     * Parsed in this JVM's default time zone with the log's timestamp pattern, giving the epoch
     * milliseconds that the CSV rows hold.
     */
    private static long millis(final String inTimestamp) throws Exception {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").parse(inTimestamp).getTime();
    }

    private static void write(final File inFile, final String inText) throws IOException {
        Files.write(inFile.toPath(), inText.getBytes(StandardCharsets.UTF_8));
    }
}
