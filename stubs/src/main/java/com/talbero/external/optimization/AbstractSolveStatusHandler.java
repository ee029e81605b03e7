package com.talbero.external.optimization;

import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's base solve status handler: only what this module calls. */
public abstract class AbstractSolveStatusHandler extends AbstractOptimizationCallback {

    /**
     * Handles the status a solve ended with.
     *
     * @param inSolveStatusEvent the status event of the solve
     */
    public abstract void handleStatusEvent(@NotNull ISolveStatusEvent inSolveStatusEvent);
}
