/*
 * Provides an OTR scheduler that never creates assignments: each run returns an empty list, and
 * the run interval comes from the simulation controller.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.AutomationSimulation;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Scheduler agent for OTRs. Produces no new assignments.
 *
 */
public class OtrSchedulerServiceAgent extends AbstractSimulationAgent implements ISchedulerServiceAgent {

    public final static String SERVICE_NAME = "OTR_SCHEDULER_SERVICE";

    public OtrSchedulerServiceAgent() {
        super(SERVICE_NAME);
    }

    @Override
    public List<SimAssignment> schedule() {
        // A new mutable list on every call, so whatever a caller adds does not carry over to later
        // runs.
        return new ArrayList<>();
    }

    @Override
    public long getRunInterval() {
        // The cast requires an AutomationSimulation controller; any other controller type throws
        // ClassCastException.
        AutomationSimulation controller = (AutomationSimulation) getController();
        return controller.getSchedulerRunInterval();
    }

}
