/*
 * A transfer zone decker service under the ASHASC_TZ_DECKER_SERVICE name, adding no behaviour of
 * its own.
 */
package com.talbero.control.simulation.automation.service;

public class AshAscTzDeckerServiceAgent extends TransferZoneDeckerServiceAgent {

    public AshAscTzDeckerServiceAgent() {
        super(SERVICE_NAME);
    }

    public static final String SERVICE_NAME = "ASHASC_TZ_DECKER_SERVICE";
}
