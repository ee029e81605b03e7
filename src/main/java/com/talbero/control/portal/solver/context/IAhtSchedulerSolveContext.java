package com.talbero.control.portal.solver.context;

/**
 * Solve context for the AHT scheduler. An AHT solve context serves the AGV scheduler as well, so
 * it carries the che pool gkey of IAgvSchedulerSolveContext.
 */
public interface IAhtSchedulerSolveContext extends IAgvSchedulerSolveContext {
}
