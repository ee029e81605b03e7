/*
 * Feeds the coalescer's main two plain logs and a zip holding a third, with interleaved
 * timestamps, and checks the merged output line by line. The output starts with a numbered legend
 * and a blank line. The legend numbers follow the order a.log, b.log, then the zip entry, named as
 * zip!entry. Each entry follows with its file's number inserted after the timestamp. The before
 * and after methods save and restore the log4j state that main changes, so no test leaks logging
 * setup into the next.
 */
package com.talbero.control.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.talbero.control.util.io.FileGlobResolver;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Runs the coalescer's main over plain and zipped logfiles made in a temp folder and checks the merged file it
 * writes: a legend of the inputs, then every entry in time order tagged with its file's number.
 */
public class LogfileCoalescerTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    private boolean _rootHadAppenders;
    private Level _globResolverLevel;

    /** main adds a console appender when log4j has none and sets the glob resolver's level; both are undone after. */
    @Before
    public void rememberLogging() {
        // True when the root logger had any appender before main ran.
        _rootHadAppenders = Logger.getRootLogger().getAllAppenders().hasMoreElements();
        _globResolverLevel = Logger.getLogger(FileGlobResolver.class).getLevel();
    }

    @After
    public void restoreLogging() {
        // Only the case where main could have added the first appender is undone; appenders that
        // were already there are kept.
        if (!_rootHadAppenders) {
            Logger.getRootLogger().removeAllAppenders();
        }
        // Restores the saved level, which may be null, and a null level makes the logger inherit
        // from its parents again.
        Logger.getLogger(FileGlobResolver.class).setLevel(_globResolverLevel);
    }

    @Test
    public void mergesPlainAndZippedLogsInTimeOrder() throws Exception {
        final File base = makeInputs();
        final File out = new File(_tmp.newFolder("out"), "merged.log");

        // The glob is passed in single quotes here and bare in the next test, so both spellings
        // must select the same files.
        LogfileCoalescer.main(new String[]{"-base", base.getPath(), "-files", "'*.{log,zip}'", "-output", out.getPath()});

        final List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // c0 at 10:00:00,500 comes first although its file is number 3, so order follows
        // timestamps, not file numbers.
        assertEquals(Arrays.asList(
                "File Reference Legend:",
                " (1) a.log",
                " (2) b.log",
                " (3) c.zip!c.log",
                "",
                "2026-01-01 10:00:00,500 (3) INFO c0",
                "2026-01-01 10:00:01,000 (1) INFO a1",
                "2026-01-01 10:00:02,000 (2) INFO b2",
                "2026-01-01 10:00:03,000 (1) INFO a3",
                "2026-01-01 10:00:04,000 (2) INFO b4",
                "2026-01-01 10:00:06,000 (3) INFO c6"), lines);
    }

    @Test
    public void keepsOnlyEntriesBetweenStartAndEndDate() throws Exception {
        final File base = makeInputs();
        final File out = new File(_tmp.newFolder("out"), "range.log");

        // With start 10:00:01,500 and end 10:00:04,000, c0 and a1 fall before the range and c6
        // after it, while b4 at exactly the end time stays, so the end is inclusive.
        LogfileCoalescer.main(new String[]{"-base", base.getPath(), "-files", "*.{log,zip}", "-output", out.getPath(),
                "-startdate", "2026-01-01 10:00:01,500", "-enddate", "2026-01-01 10:00:04,000"});

        final List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // Everything up to the first blank line is the legend, so only the entries are compared.
        assertEquals(Arrays.asList(
                "2026-01-01 10:00:02,000 (2) INFO b2",
                "2026-01-01 10:00:03,000 (1) INFO a3",
                "2026-01-01 10:00:04,000 (2) INFO b4"), lines.subList(lines.indexOf("") + 1, lines.size()));
    }

    @Test
    public void keepsHeaderLinesAheadOfTheFirstEntry() throws Exception {
        final File base = _tmp.newFolder("in");
        // The header line has no timestamp; it moves with a3 and stays just before it, so b2 at
        // 10:00:02 comes ahead of both.
        write(new File(base, "a.log"), "# header\n2026-01-01 10:00:03,000 INFO a3\n");
        write(new File(base, "b.log"), "2026-01-01 10:00:02,000 INFO b2\n");
        final File out = new File(_tmp.newFolder("out"), "merged.log");

        LogfileCoalescer.main(new String[]{"-base", base.getPath(), "-files", "*.log", "-output", out.getPath()});

        final List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList(
                "2026-01-01 10:00:02,000 (2) INFO b2",
                "# header",
                "2026-01-01 10:00:03,000 (1) INFO a3"), lines.subList(lines.indexOf("") + 1, lines.size()));
    }

    /**
     * The zip holds both the earliest and the latest entry, and a.log and b.log alternate, so the
     * merged order switches source on every line.
     */
    private File makeInputs() throws IOException {
        final File base = _tmp.newFolder("in");
        write(new File(base, "a.log"), "2026-01-01 10:00:01,000 INFO a1\n2026-01-01 10:00:03,000 INFO a3\n");
        write(new File(base, "b.log"), "2026-01-01 10:00:02,000 INFO b2\n2026-01-01 10:00:04,000 INFO b4\n");
        // Closing the stream through try-with-resources finishes the zip before main reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(base, "c.zip")))) {
            zip.putNextEntry(new ZipEntry("c.log"));
            zip.write("2026-01-01 10:00:00,500 INFO c0\n2026-01-01 10:00:06,000 INFO c6\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return base;
    }

    private static void write(final File inFile, final String inText) throws IOException {
        Files.write(inFile.toPath(), inText.getBytes(StandardCharsets.UTF_8));
    }
}
