package com.talbero.control.simulation.combined;

/**
 * Solves one scheduling problem of a simulation run; the simulation's name for the scheduler solver.
 */
public interface ISchedulerSolver extends com.talbero.control.portal.optimization.rgc.solver.ISchedulerSolver {
}
