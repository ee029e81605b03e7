package com.talbero.control.portal.solver.context;

/**
 * AGV variant of the DefaultAhtSolveContext.
 */
public class DefaultAgvSolveContext extends DefaultAhtSolveContext {

    /**
     * Adds no state. Only the class identity differs from DefaultAhtSolveContext.
     */
    private static final long serialVersionUID = -6541634085051986164L;
}
