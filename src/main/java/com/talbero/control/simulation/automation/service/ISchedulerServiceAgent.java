package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.SimAssignment;

import java.util.List;

/**
 * A simulation agent that runs a scheduler on the world model at intervals.
 */
public interface ISchedulerServiceAgent {

    /**
     * Runs the scheduler on the world model.
     *
     * @return the assignments the scheduler made
     */
    List<SimAssignment> schedule();

    /**
     * @return the simulation time between two runs of the scheduler
     */
    long getRunInterval();
}
