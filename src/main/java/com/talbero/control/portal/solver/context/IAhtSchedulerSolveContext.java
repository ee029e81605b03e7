package com.talbero.control.portal.solver.context;

import com.talbero.optimization.portal.ISolveContext;

import java.io.Serializable;

/**
 * Solve context for the AHT scheduler, adding the che pool gkey to ISolveContext.
 */
public interface IAhtSchedulerSolveContext extends ISolveContext {

    /**
     * @return the gkey of the che pool the solve is for, or null when none is set
     */
    Serializable getChePoolGkey();
}
