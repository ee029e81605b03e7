package com.talbero.optimization.portal.solver.events;

/** Stand-in for the optimisation library's solve completion event: the result a solve strategy hands back. */
public interface ISolveCompletionEvent extends IProblemSolverEvent {

    /**
     * @return the model the result belongs to; null for an event that carries none
     */
    default Object getModel() {
        return null;
    }
}
