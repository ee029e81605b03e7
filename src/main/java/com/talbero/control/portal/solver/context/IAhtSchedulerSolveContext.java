package com.talbero.control.portal.solver.context;

/**
 * TODO
 */
public interface IAhtSchedulerSolveContext {
}
