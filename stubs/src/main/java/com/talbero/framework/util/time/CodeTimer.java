package com.talbero.framework.util.time;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Stand-in for the host platform's code timer: logs elapsed times to a logger. */
public class CodeTimer {
    private static final String FQCN = CodeTimer.class.getName();
    private final Logger _logger;
    private final Level _level;
    private final long _thresholdMillis;
    private final boolean _forceLog;
    private final long _startMillis;
    private long _intervalStartMillis;

    /** Creates a timer that reports at DEBUG. */
    public CodeTimer(final Logger inLogger) {
        this(inLogger, Level.DEBUG);
    }

    /** Creates a timer that reports at the given level. */
    public CodeTimer(final Logger inLogger, final Level inLevel) {
        this(inLogger, inLevel, 0L, false);
    }

    /**
     * Creates a timer that reports at the given level only times of at least the threshold;
     * when forced it reports even if the logger is not enabled for the level.
     */
    public CodeTimer(final Logger inLogger, final Level inLevel, final long inThresholdMillis, final boolean inForceLog) {
        _logger = inLogger;
        _level = inLevel;
        _thresholdMillis = inThresholdMillis;
        _forceLog = inForceLog;
        _startMillis = System.currentTimeMillis();
        _intervalStartMillis = _startMillis;
    }

    /** Reports the message with the time since the timer started. */
    public void report(final String inMessage) {
        log(inMessage, getTotalMillis(), _forceLog);
    }

    /** Reports the message with the time since the timer started at the given level. */
    public void report(final Level inLevel, final String inMessage) {
        log(inLevel, inMessage, getTotalMillis(), _forceLog);
    }

    /** Reports the message with the time since the timer started at the given level; forced if asked. */
    public void report(final Level inLevel, final String inMessage, final boolean inForceLog) {
        log(inLevel, inMessage, getTotalMillis(), inForceLog);
    }

    /** Reports the message with the time since the last interval, and starts a new interval. */
    public void reportInterval(final String inMessage) {
        reportInterval(inMessage, _forceLog);
    }

    /** Reports the message with the time since the last interval, and starts a new interval; forced if asked. */
    public void reportInterval(final String inMessage, final boolean inForceLog) {
        long now = System.currentTimeMillis();
        long interval = now - _intervalStartMillis;
        _intervalStartMillis = now;
        log(inMessage, interval, inForceLog);
    }

    /** Reports the message with the time since the timer started, and starts a new interval. */
    public void reportTotalInterval(final String inMessage) {
        _intervalStartMillis = System.currentTimeMillis();
        log(inMessage, getTotalMillis(), _forceLog);
    }

    /** @return the milliseconds since the timer started */
    public long getTotalMillis() {
        return System.currentTimeMillis() - _startMillis;
    }

    private void log(final String inMessage, final long inMillis, final boolean inForceLog) {
        log(_level, inMessage, inMillis, inForceLog);
    }

    private void log(final Level inLevel, final String inMessage, final long inMillis, final boolean inForceLog) {
        if (_logger == null || inMillis < _thresholdMillis) {
            return;
        }
        String text = inMessage + " (" + inMillis + " ms)";
        if (inForceLog) {
            _logger.callAppenders(new LoggingEvent(FQCN, _logger, inLevel, text, null));
        } else if (_logger.isEnabledFor(inLevel)) {
            _logger.log(FQCN, inLevel, text, null);
        }
    }
}
