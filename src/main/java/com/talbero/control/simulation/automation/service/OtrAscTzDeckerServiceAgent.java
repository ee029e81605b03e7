/*
 * Transfer-zone decker agent that differs from its superclass only by registering under
 * OTRASC_TZ_DECKER_SERVICE.
 */
package com.talbero.control.simulation.automation.service;

public class OtrAscTzDeckerServiceAgent extends TransferZoneDeckerServiceAgent {
    
    public static final String SERVICE_NAME = "OTRASC_TZ_DECKER_SERVICE";
    
    public OtrAscTzDeckerServiceAgent() {
        super(SERVICE_NAME);
    }
}
