/*
 * Keeps track of the emulated responses per order. Callers look up the active response for a
 * message, create and register one when there is none, derive the order's emulation id and ask
 * whether any response is still active. Only getReceivedOrders has a body, and it returns null, so
 * an implementation that keeps no record of orders need not override it.
 */
package com.talbero.control.eci.emulation;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates and keeps the emulated responses to the orders an emulated equipment control system receives.
 */
public interface IEciEmulationResponseFactory {

    /**
     * @return whether any response is active
     */
    boolean isBusy();

    /**
     * @return the active response for the order of the given message; or null if there is none
     */
    @Nullable
    IEciEmulationResponse getActiveEciEmulationResponse(@NotNull Map<String, Object> inEciMessageMap);

    /**
     * Creates a response for the order of the given message and registers it as active.
     */
    @NotNull
    IEciEmulationResponse createAndRegisterEmulationResponse(@NotNull Map<String, Object> inEciMessageMap);

    /**
     * @return the id that identifies the emulated order of the given message
     */
    @NotNull
    Object getEciEmulationId(@NotNull Map<String, Object> inEciMessageMap);

    /**
     * @return the orders received; or null, which is all a factory that keeps no received orders returns
     */
    @Nullable
    default Map<String, Object> getReceivedOrders() {
        return null;
    }
}
