package com.talbero.control.portal.solver.context;

import com.talbero.optimization.portal.ISolveContext;

/**
 * Solve context for the ASC scheduler. Its settings, such as the CHE and block to solve for, are
 * carried as properties.
 */
public interface IAscSchedulerSolveContext extends ISolveContext {
}
