package com.talbero.control.eci.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;

/**
 * Processes the order messages sent to an emulated equipment control system.
 */
public interface IEciEmulationOrderProcessor extends IEciMapProcessor<Object> {

    /**
     * @return whether orders are being processed
     */
    boolean isProcessing();

    /**
     * @return the name of the current lifecycle state of the emulation
     */
    String getLifecycleState();

    /**
     * Shuts the emulation down.
     */
    void shutdownEmulation();
}
