package com.talbero.control.simulation.agv;

import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

/**
 * Agent for handling activities regarding POW configuration
 */
public class SimPOWQueueProcessAgent
      extends AbstractSimulationAgent {

    /**
     * Sets only the agent id and adds nothing to AbstractSimulationAgent.
     */
    public SimPOWQueueProcessAgent(String inId)
    {
        super(inId);
    }
}
