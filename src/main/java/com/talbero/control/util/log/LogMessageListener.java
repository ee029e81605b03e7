/*
 * Forwards log4j events to a subscriber function by attaching one CapturingAppender to a logger in
 * start and detaching it in stop. The constructors chain: a pattern list becomes a predicate, the
 * predicate becomes a filtering function, and that function is handed to the appender. The same
 * appender instance is used for both calls, so stop removes exactly what start added.
 */
package com.talbero.control.util.log;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.talbero.control.util.CapturingAppender;

import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.spi.AppenderAttachable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogMessageListener {


    //########################################################################
    //# Constructor
    public LogMessageListener( @NotNull final Function<ILogEvent, Void> inLogEntrySubscriber ) {
        _capturingAppender = new CapturingAppender(inLogEntrySubscriber);
    }

    public LogMessageListener( @NotNull final Function<ILogEvent, Void> inLogEntrySubscriber, @NotNull final Predicate<ILogEvent> inMessageTextFilter ) {
        this(
                new Function<ILogEvent, Void>() {
                    @Override
                    public Void apply( @Nullable final ILogEvent inLogEvent ) {
                        // The event reaches the subscriber only when the filter accepts it; the
                        // wrapper always returns null.
                        if ( inMessageTextFilter.apply( inLogEvent ) ) {
                            inLogEntrySubscriber.apply( inLogEvent );
                        }
                        return null;
                    }
                }
        );
    }

    public LogMessageListener( @NotNull final Function<ILogEvent, Void> inLogEntrySubscriber, @NotNull final Pattern ... inPatterns ) {
        this(
                inLogEntrySubscriber,
                new Predicate<ILogEvent>() {
                    @Override
                    public boolean apply( @Nullable final ILogEvent inLogEvent ) {
                        assert inLogEvent != null;
                        // Any one matching pattern accepts the event. With no patterns the loop
                        // never runs, so every event is rejected.
                        for ( Pattern pattern : inPatterns  ) {
                            final CharSequence logEventText = inLogEvent.getText();
                            // find() matches anywhere in the text, so "he.*llo" accepts "hey
                            // there, fellow". Events with null text never match.
                            if ( logEventText != null && pattern.matcher( logEventText ).find() ) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
        );
    }


    //########################################################################
    //# API
    /**
     * Starts capturing log entries produced to the given logger.
     *
     * @param inLogger the log to start capturing
     */
    public void start( @NotNull final AppenderAttachable inLogger ) {
        inLogger.addAppender( _capturingAppender );
    }

    /**
     * Stops capturing log entries produced to the given logger.
     *
     * @param inLogger the log to stop capturing
     */
    public void stop( @NotNull final AppenderAttachable inLogger ) {
        inLogger.removeAppender( _capturingAppender );
    }


    //########################################################################
    //# Data Members
    private final Appender _capturingAppender;
}
