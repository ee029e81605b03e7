package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimPool;

import java.util.Collection;

/**
 * The simulation agent that runs the AGV scheduler.
 */
public interface IAgvSchedulerServiceAgent extends ISchedulerServiceAgent {

    /**
     * Runs the solver for the pools.
     *
     * @param inPools the pools of AGVs
     * @return the assignments the solver made
     */
    Collection<SimAssignment> runSolver(Collection<SimPool> inPools);
}
