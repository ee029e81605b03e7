package com.talbero.framework.util;

import com.talbero.framework.util.message.MessageLevel;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import java.util.function.Supplier;

/** Stand-in for the host platform's logging helpers: only what this module calls. */
public final class LogUtils {
    private static final String FQCN = LogUtils.class.getName();
    private static final String SQL_LOGGER = "org.hibernate.SQL";

    private LogUtils() {
    }

    /** Logs the message at INFO whatever the logger's level. */
    public static void forceLogAtInfo(final Logger inLogger, final Object inMessage) {
        forceLog(inLogger, Level.INFO, inMessage, null);
    }

    /** Logs the message and throwable at INFO whatever the logger's level. */
    public static void forceLogAtInfo(final Logger inLogger, final Object inMessage, final Throwable inThrowable) {
        forceLog(inLogger, Level.INFO, inMessage, inThrowable);
    }

    /** Logs the message at DEBUG whatever the logger's level. */
    public static void forceLogAtDebug(final Logger inLogger, final Object inMessage) {
        forceLog(inLogger, Level.DEBUG, inMessage, null);
    }

    /** Logs the message and throwable at DEBUG whatever the logger's level. */
    public static void forceLogAtDebug(final Logger inLogger, final Object inMessage, final Throwable inThrowable) {
        forceLog(inLogger, Level.DEBUG, inMessage, inThrowable);
    }

    /** Logs the supplied message at the given level when the logger is enabled for it. */
    public static void log(final Logger inLogger, final Level inLevel, final Supplier<?> inMessage) {
        if (inLogger.isEnabledFor(inLevel)) {
            inLogger.log(FQCN, inLevel, inMessage.get(), null);
        }
    }

    /** Logs the message at the log level matching the message level. */
    public static void logMatchingMessageLevel(final Logger inLogger, final MessageLevel inLevel, final Object inMessage) {
        Level level = inLevel == MessageLevel.SEVERE ? Level.ERROR : inLevel == MessageLevel.WARNING ? Level.WARN : Level.INFO;
        inLogger.log(FQCN, level, inMessage, null);
    }

    /** @return whether the logger logs at the given level */
    public static boolean isLoggerEnabledFor(final Logger inLogger, final Level inLevel) {
        return inLogger.isEnabledFor(inLevel);
    }

    /** Sets the level of the class's logger. */
    public static void setLogLevel(final Class<?> inClass, final Level inLevel) {
        Logger.getLogger(inClass).setLevel(inLevel);
    }

    /** Sets the level of the named logger. */
    public static void setLogLevel(final String inLoggerName, final Level inLevel) {
        Logger.getLogger(inLoggerName).setLevel(inLevel);
    }

    /** Sets the level of the named logger. @return the level it had before (null when it inherited one) */
    public static Level pushLogLevel(final String inLoggerName, final Level inLevel) {
        Logger logger = Logger.getLogger(inLoggerName);
        Level previous = logger.getLevel();
        logger.setLevel(inLevel);
        return previous;
    }

    /** Turns the logging of SQL statements on or off. */
    public static void setShowSql(final boolean inShowSql) {
        Logger.getLogger(SQL_LOGGER).setLevel(inShowSql ? Level.DEBUG : null);
    }

    private static void forceLog(final Logger inLogger, final Level inLevel, final Object inMessage, final Throwable inThrowable) {
        inLogger.callAppenders(new LoggingEvent(FQCN, inLogger, inLevel, inMessage, inThrowable));
    }
}
