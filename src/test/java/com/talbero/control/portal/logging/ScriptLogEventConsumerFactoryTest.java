/*
 * Runs the factory's main on two log files and captures, through a log4j appender on the root
 * logger, only the events of the deadlock finder's logger. It then checks their order and text.
 * The appender is attached just around the call, and the files live in a temporary folder that
 * JUnit empties after the test.
 */
package com.talbero.control.portal.logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the factory's main, which loads the shipped deadlock finder script, over two log files made in a temp folder
 * and checks what the consumer reports to the log: each deadlock line, then their count.
 */
public class ScriptLogEventConsumerFactoryTest {

    /**
     * JUnit creates the folder before each test and deletes it with its files afterwards, so
     * nothing from write is left behind.
     */
    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void feedsLogFilesToTheDeadlockFinderScript() throws Exception {
        // Only the middle line carries a deadlock message. The two INFO lines around it must not
        // be reported, or the count below would be off.
        final File first = write("a.log", "2026-01-01 10:00:01,000 INFO [flow-1] started tx\n"
                + "2026-01-01 10:00:02,000 ERROR [flow-1] java.sql.SQLException: Deadlock found when trying to get lock\n"
                + "2026-01-01 10:00:03,000 INFO [flow-2] committed\n");
        // A WARN line with the deadlock text is expected to be reported, so the second path is
        // read as well and a match does not depend on the ERROR level.
        final File second = write("b.log", "2026-01-01 11:00:00,000 WARN [flow-3] ERROR: deadlock detected\n");

        final List<String> messages = new ArrayList<>();
        // requiresLayout returns false because append uses the rendered message and never formats
        // the event.
        final AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(final LoggingEvent inEvent) {
                // Filtering by logger name keeps events from other loggers, such as the factory's
                // own, out of the list and the counts.
                if ("MuleJdbcTxDeadlockFinder".equals(inEvent.getLoggerName())) {
                    messages.add(inEvent.getRenderedMessage());
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // The root logger receives events from every additive logger, so the finder's logger needs
        // no setup of its own.
        Logger.getRootLogger().addAppender(appender);
        try {
            ScriptLogEventConsumerFactory.main(new String[]{first.getPath(), second.getPath()});
        } finally {
            // Removed in finally so that a failing main does not leave the appender collecting
            // events for later tests in the same JVM.
            Logger.getRootLogger().removeAppender(appender);
        }

        // There are two deadlock lines, one per file, plus one summary line.
        assertEquals(3, messages.size());
        // endsWith checks the text each reported message ends with; whatever precedes it in the
        // message is not checked.
        assertTrue(messages.get(0), messages.get(0).endsWith("java.sql.SQLException: Deadlock found when trying to get lock"));
        assertTrue(messages.get(1), messages.get(1).endsWith("ERROR: deadlock detected"));
        // The summary comes last, after both files are read, and counts 2: one match in each file.
        assertEquals("deadlocks found(2)", messages.get(2));
    }

    private File write(final String inName, final String inText) throws IOException {
        final File file = new File(_tmp.getRoot(), inName);
        Files.write(file.toPath(), inText.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
