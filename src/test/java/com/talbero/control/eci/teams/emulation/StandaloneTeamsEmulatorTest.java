/*
 * Runs StandaloneTeamsEmulator.main in-process and checks, through the messages captured by an
 * appender on the root log4j logger, that the sample AGV and ASC orders reach ENTERED and
 * COMPLETE. The appender is attached inside the test and removed after it, so it collects nothing
 * from other tests.
 */
package com.talbero.control.eci.teams.emulation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Runs the TEAMS emulator's main on its two sample orders and checks the ECI messages it logs.
 */
public class StandaloneTeamsEmulatorTest {

    /**
     * A copy-on-write list, because the emulation threads may log while the test reads the
     * messages.
     */
    private final List<String> _messages = new CopyOnWriteArrayList<>();

    private final AppenderSkeleton _appender = new AppenderSkeleton() {
        @Override
        protected void append(final LoggingEvent inEvent) {
            // Keeps the rendered message, with its parameters filled in, rather than a line
            // formatted by a layout.
            _messages.add(inEvent.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            // No layout is needed, since only the rendered message is kept.
            return false;
        }
    };

    @After
    public void removeAppender() {
        Logger.getRootLogger().removeAppender(_appender);
    }

    @Test
    public void emulatesTheSampleAgvAndAscOrdersToCompletion() throws Exception {
        Logger.getRootLogger().addAppender(_appender);

        // The checks below read the log as soon as main returns, so they rely on main having
        // waited for its emulation threads.
        StandaloneTeamsEmulator.main(new String[0]);

        final String log = String.join("\n", _messages);
        assertTrue(log, log.contains("eciMessage(agv_commands(AGV01,cv1,o1v1,ENTERED,"));
        assertTrue(log, log.contains("eciMessage(asc_commands(ASC01,cv1,o1v1,ENTERED,"));
        // COMPLETE may carry a different cv number than ENTERED, hence cv\d+ instead of cv1.
        assertTrue(log, log.matches("(?s).*eciMessage\\(agv_commands\\(AGV01,cv\\d+,o1v1,COMPLETE,.*"));
        assertTrue(log, log.matches("(?s).*eciMessage\\(asc_commands\\(ASC01,cv\\d+,o1v1,COMPLETE,.*"));
        // The finished line confirms that main got past its emulation threads and counted the
        // messages they generated.
        assertTrue(log, log.matches("(?s).*emulation thread\\(s\\) finished; \\d+ eciMessage\\(s\\) generated.*"));
    }
}
