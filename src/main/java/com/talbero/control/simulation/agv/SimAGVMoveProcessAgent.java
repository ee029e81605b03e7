package com.talbero.control.simulation.agv;

import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

/**
 * Simulation Process agent for AGV Moves
 */
public class SimAGVMoveProcessAgent extends AbstractSimulationAgent {

    /**
     * Holds no state of its own beyond the id passed up.
     */
    public SimAGVMoveProcessAgent(String inId) {
        super(inId);
    }

}
