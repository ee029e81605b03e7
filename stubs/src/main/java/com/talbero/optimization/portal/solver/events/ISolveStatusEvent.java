package com.talbero.optimization.portal.solver.events;

import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the optimisation library's solve status event: only what this module calls. */
public interface ISolveStatusEvent extends IProblemSolverEvent {

    /** How a solve ended. */
    enum SolveStatusCode {
        /** The solve succeeded. */
        SUCCESS,
        /** The solve failed. */
        FAILURE
    }

    /**
     * @return the status code of the solve
     */
    SolveStatusCode getSolveStatusCode();

    /**
     * @return true if the solve succeeded
     */
    boolean isSuccess();

    /**
     * @return true if the solve did not succeed
     */
    boolean isFailure();

    /**
     * @return the messages gathered during the solve
     */
    MessageCollector getMessages();

    /**
     * @return the completion event the solve strategy produced, or null
     */
    ISolveCompletionEvent getCompletionEvent();

    /**
     * @return how long the solve ran, in milliseconds
     */
    long getRuntimeMillis();
}
