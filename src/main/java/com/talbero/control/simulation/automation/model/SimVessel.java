/*
 * Represents a simulated vessel with a list of assigned SimPOW objects, which callers change
 * through the returned list.
 */
package com.talbero.control.simulation.automation.model;

import java.util.ArrayList;
import java.util.List;

public class SimVessel extends SimPositionable {

    public SimVessel(String inVesselId) {
        super(inVesselId);
    }

    public List<SimPOW> getAssignedPows() {
        return _assignedPows;
    }

    private List<SimPOW> _assignedPows = new ArrayList<>();
}
