package com.talbero.control.util.log;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * One event read from a log: when it happened, on which thread, and its text.
 */
public interface ILogEvent {

    /**
     * @return the text of the event
     */
    @Nullable
    String getText();

    /**
     * @return the name of the thread that logged the event
     */
    @Nullable
    String getThreadName();

    /**
     * @return the time of the event
     */
    @Nullable
    Date getTimestamp();
}
