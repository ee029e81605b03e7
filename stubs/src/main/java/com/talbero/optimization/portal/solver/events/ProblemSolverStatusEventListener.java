package com.talbero.optimization.portal.solver.events;

/** Stand-in for the optimisation library's listener of solve status events. */
public abstract class ProblemSolverStatusEventListener extends ProblemSolverEventListener<ISolveStatusEvent> {

    /**
     * @param inAsynchronous true if the events are to be delivered on a thread of their own
     */
    protected ProblemSolverStatusEventListener(final boolean inAsynchronous) {
        super(inAsynchronous);
    }
}
