package com.talbero.control.eci.emulation;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The emulated response of an equipment control system to an order: it is updated by order messages,
 * advanced step by step and delivers its messages.
 */
public interface IEciEmulationResponse {

    /**
     * Applies an order update message.
     *
     * @return whether the update was accepted
     */
    boolean update(@NotNull Map<String, Object> inEciMessageMap);

    /**
     * Moves the response to its next step.
     *
     * @return whether it advanced
     */
    boolean advance();

    /**
     * Delivers the message of the current step.
     *
     * @return whether a message was delivered
     */
    boolean deliver();

    /**
     * @return whether the response ends the job
     */
    boolean isJobTerminating();
}
