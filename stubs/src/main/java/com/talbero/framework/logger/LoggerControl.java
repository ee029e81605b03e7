package com.talbero.framework.logger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's test helper that sets log levels for a test and restores them afterwards. */
public class LoggerControl {

    private final Map<Logger, Level> _previousLevels = new LinkedHashMap<>();

    /** Sets the level of the named logger until {@link #afterTest()}. */
    public void setLevel(@NotNull final String inLoggerName, @NotNull final Level inLevel) {
        setLevel(Logger.getLogger(inLoggerName), inLevel);
    }

    /** Sets the level of the class's logger until {@link #afterTest()}. */
    public void setLevel(@NotNull final Class<?> inClass, @NotNull final Level inLevel) {
        setLevel(Logger.getLogger(inClass), inLevel);
    }

    /** Restores the levels the loggers had before they were set here. */
    public void afterTest() {
        for (Map.Entry<Logger, Level> entry : _previousLevels.entrySet()) {
            entry.getKey().setLevel(entry.getValue());
        }
        _previousLevels.clear();
    }

    private void setLevel(final Logger inLogger, final Level inLevel) {
        if (!_previousLevels.containsKey(inLogger)) {
            _previousLevels.put(inLogger, inLogger.getLevel());
        }
        inLogger.setLevel(inLevel);
    }
}
