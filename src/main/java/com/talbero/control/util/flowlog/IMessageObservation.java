package com.talbero.control.util.flowlog;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * One sighting of a message in a log: where, under which name, when and on which thread.
 */
public interface IMessageObservation {

    /**
     * @return the location that logged the message
     */
    @NotNull
    String getLocation();

    /**
     * @return the name of the message
     */
    @NotNull
    String getName();

    /**
     * @return the time the message was logged
     */
    @NotNull
    Date getTime();

    /**
     * @return the thread that logged the message
     */
    @NotNull
    String getThread();
}
