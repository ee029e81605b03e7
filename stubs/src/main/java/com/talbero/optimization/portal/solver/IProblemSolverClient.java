package com.talbero.optimization.portal.solver;

import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the optimisation library's problem solver client: runs a solver on a thread of its own; its
 * future is the status the solve ends with.
 */
public interface IProblemSolverClient extends Future<ISolveStatusEvent> {

    /**
     * Starts the solve.
     *
     * @return this client
     */
    IProblemSolverClient start();

    /**
     * @return the solver this client runs
     */
    IProblemSolver getProblemSolver();

    /**
     * @param inListener a listener of the events the solver posts
     */
    void addEventListener(ProblemSolverEventListener<?> inListener);

    /**
     * Waits for the solve to end.
     *
     * @param inTimeout how long to wait at most
     * @param inUnit the unit of the timeout
     * @return true if the solve ended within the timeout
     * @throws InterruptedException if the waiting thread is interrupted
     */
    boolean awaitTermination(long inTimeout, TimeUnit inUnit) throws InterruptedException;

    /** {@inheritDoc} */
    @Override
    ISolveStatusEvent get() throws InterruptedException, ExecutionException;

    /** {@inheritDoc} */
    @Override
    ISolveStatusEvent get(long inTimeout, TimeUnit inUnit) throws InterruptedException, ExecutionException, TimeoutException;
}
