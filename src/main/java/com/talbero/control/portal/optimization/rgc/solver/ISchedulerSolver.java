package com.talbero.control.portal.optimization.rgc.solver;

import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Solves one RGC scheduling problem.
 */
public interface ISchedulerSolver {

    /**
     * Solves the scheduling problem of the given solve context and returns its status, or null.
     */
    @Nullable
    ISolveStatusEvent solve(final ISolveContext inSolveContext) throws BizViolation;

}
