package com.talbero.control.util.flowlog;

import org.jetbrains.annotations.NotNull;

/**
 * The way of one message between two consecutive sightings.
 */
public interface IMessageFlowSegment {

    /**
     * @return the id of the message
     */
    @NotNull
    String getMessageId();

    /**
     * @return the sighting where the segment starts
     */
    @NotNull
    IMessageObservation getFirstMessageObservation();

    /**
     * @return the sighting where the segment ends
     */
    @NotNull
    IMessageObservation getSecondMessageObservation();
}
