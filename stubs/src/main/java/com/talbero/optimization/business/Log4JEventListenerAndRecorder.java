package com.talbero.optimization.business;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the optimisation library's log appender that records the events it receives: only what this module calls. */
public class Log4JEventListenerAndRecorder extends AppenderSkeleton {

    private final List<LoggingEvent> _events = new ArrayList<>();

    @Override
    protected synchronized void append(final LoggingEvent inEvent) {
        _events.add(inEvent);
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    /** Forgets the recorded events. */
    public synchronized void clearMessages() {
        _events.clear();
    }

    /** @return whether any event was recorded */
    public synchronized boolean isMessageReceived() {
        return !_events.isEmpty();
    }

    /** @return whether an event of the level with a message containing the text was recorded */
    public boolean containsMessage(final Level inLevel, final String inText) {
        return getMessageCount(inLevel, inText) > 0;
    }

    /** @return the number of recorded events of the level whose message contains the text */
    public synchronized int getMessageCount(final Level inLevel, final String inText) {
        int count = 0;
        for (LoggingEvent event : _events) {
            String message = event.getRenderedMessage();
            if (inLevel.equals(event.getLevel()) && message != null && message.contains(inText)) {
                count++;
            }
        }
        return count;
    }
}
