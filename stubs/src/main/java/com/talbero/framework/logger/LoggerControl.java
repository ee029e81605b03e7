package com.talbero.framework.logger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the host platform's test helper that sets log levels for a test and restores them afterwards, and
 * checks what a test expects its loggers to log (or not to log); the checks are made by {@link #afterTest()}.
 */
public class LoggerControl {

    private final Map<Logger, Level> _previousLevels = new LinkedHashMap<>();
    private final List<Expectation> _expectations = new ArrayList<>();

    /** Sets the level of the named logger until {@link #afterTest()}. */
    public void setLevel(@NotNull final String inLoggerName, @NotNull final Level inLevel) {
        setLevel(Logger.getLogger(inLoggerName), inLevel);
    }

    /** Sets the level of the class's logger until {@link #afterTest()}. */
    public void setLevel(@NotNull final Class<?> inClass, @NotNull final Level inLevel) {
        setLevel(Logger.getLogger(inClass), inLevel);
    }

    /** @return a new expectation on what the class's logger logs from now until {@link #afterTest()} */
    @NotNull
    public Expectation expect(@NotNull final Class<?> inClass) {
        Expectation expectation = new Expectation(Logger.getLogger(inClass));
        _expectations.add(expectation);
        return expectation;
    }

    /**
     * Stops recording, restores the levels the loggers had before they were set here, and fails if an expectation
     * was not met.
     */
    public void afterTest() {
        List<String> failures = new ArrayList<>();
        for (Expectation expectation : _expectations) {
            expectation._logger.removeAppender(expectation._recorder);
            failures.addAll(expectation.check());
        }
        _expectations.clear();
        for (Map.Entry<Logger, Level> entry : _previousLevels.entrySet()) {
            entry.getKey().setLevel(entry.getValue());
        }
        _previousLevels.clear();
        if (!failures.isEmpty()) {
            throw new AssertionError("log expectations not met: " + failures);
        }
    }

    private void setLevel(final Logger inLogger, final Level inLevel) {
        if (!_previousLevels.containsKey(inLogger)) {
            _previousLevels.put(inLogger, inLogger.getLevel());
        }
        inLogger.setLevel(inLevel);
    }

    /** What one logger is expected to log, or not to log; the events are recorded from its creation. */
    public final class Expectation {
        private final Logger _logger;
        private final List<LoggingEvent> _events = new ArrayList<>();
        private final List<Check> _checks = new ArrayList<>();
        private final AppenderSkeleton _recorder = new AppenderSkeleton() {
            @Override
            protected void append(final LoggingEvent inEvent) {
                synchronized (_events) {
                    _events.add(inEvent);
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

        private Expectation(final Logger inLogger) {
            _logger = inLogger;
            _logger.addAppender(_recorder);
        }

        /** Expects a message containing the text, at any level. @return this expectation */
        @NotNull
        public Expectation withMessage(@NotNull final String inText) {
            return withMessage(inText, null);
        }

        /** Expects a message containing the text at the given level. @return this expectation */
        @NotNull
        public Expectation withMessage(@NotNull final String inText, @Nullable final Level inLevel) {
            enable(inLevel);
            _checks.add(new Check(true, "message containing '" + inText + "'" + (inLevel == null ? "" : " at " + inLevel),
                                  inEvent -> (inLevel == null || inLevel.equals(inEvent.getLevel())) && messageOf(inEvent).contains(inText)));
            return this;
        }

        /** Expects an event that the predicate accepts. @return this expectation */
        @NotNull
        public Expectation withMessageMatching(@NotNull final Predicate<LoggingEvent> inPredicate, @NotNull final String inDescription) {
            enable(null);
            _checks.add(new Check(true, inDescription, inPredicate));
            return this;
        }

        /** Expects no message at the given level. @return this expectation */
        @NotNull
        public Expectation withNoMessagesAtLevel(@NotNull final Level inLevel) {
            enable(inLevel);
            _checks.add(new Check(false, "no message at " + inLevel, inEvent -> inLevel.equals(inEvent.getLevel())));
            return this;
        }

        /** Expects no message containing the text. @return this expectation */
        @NotNull
        public Expectation withNoMessagesContaining(@NotNull final String inText) {
            enable(null);
            _checks.add(new Check(false, "no message containing '" + inText + "'", inEvent -> messageOf(inEvent).contains(inText)));
            return this;
        }

        /** Lowers the logger's level (until the test ends) so that events of the level (any level for null) are logged. */
        private void enable(@Nullable final Level inLevel) {
            Level wanted = inLevel == null ? Level.ALL : inLevel;
            if (!_logger.isEnabledFor(wanted)) {
                setLevel(_logger, wanted);
            }
        }

        private List<String> check() {
            List<LoggingEvent> events;
            synchronized (_events) {
                events = new ArrayList<>(_events);
            }
            List<String> failures = new ArrayList<>();
            for (Check check : _checks) {
                boolean found = events.stream().anyMatch(check._predicate);
                if (found != check._wanted) {
                    failures.add(_logger.getName() + ": " + (check._wanted ? "expected " : "unexpected ") + check._description);
                }
            }
            return failures;
        }
    }

    private static String messageOf(final LoggingEvent inEvent) {
        String rendered = inEvent.getRenderedMessage();
        return rendered == null ? "" : rendered;
    }

    /** One check of an expectation: whether an event the predicate accepts must, or must not, have been logged. */
    private static final class Check {
        private final boolean _wanted;
        private final String _description;
        private final Predicate<LoggingEvent> _predicate;

        private Check(final boolean inWanted, final String inDescription, final Predicate<LoggingEvent> inPredicate) {
            _wanted = inWanted;
            _description = inDescription;
            _predicate = inPredicate;
        }
    }
}
