/*
 * Gives the ASC scheduler a concrete solve context, taking all its state and behaviour from
 * BaseSolveContext and adding nothing beyond the interface.
 */
package com.talbero.control.portal.solver.context;

import com.talbero.optimization.portal.BaseSolveContext;

/**
 * Subclass of the BaseSolveContext that provides a concrete default implementation of the
 * IAscSchedulerSolveContext.
 */
public class DefaultAscSolveContext extends BaseSolveContext implements IAscSchedulerSolveContext {

    private static final long serialVersionUID = 3184590541329078415L;

    public DefaultAscSolveContext() {
        super();
    }
}
