/*
 * Registers a transfer zone decker under the AGVASC_TZ_DECKER_SERVICE name, which it passes to its
 * parent's constructor.
 */
package com.talbero.control.simulation.automation.service;

/**
 * The transfer zone decker between AGVs and ASCs; differs from its parent only by the service name it registers
 * under.
 */
public class AgvAscTzDeckerServiceAgent extends TransferZoneDeckerServiceAgent {

    public static final String SERVICE_NAME = "AGVASC_TZ_DECKER_SERVICE";

    public AgvAscTzDeckerServiceAgent() {
        super(SERVICE_NAME);
    }
}
