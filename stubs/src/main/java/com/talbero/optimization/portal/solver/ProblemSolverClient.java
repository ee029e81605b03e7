package com.talbero.optimization.portal.solver;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the optimisation library's problem solver client: runs a solver on a thread of its own; its
 * future is the status the solve ends with.
 */
public class ProblemSolverClient implements IProblemSolverClient {

    /**
     * A client of a solver of a problem type defined in the database.
     *
     * @param inUserContext the user context to solve in
     * @param inProblemTypeId the id of the problem type
     */
    public ProblemSolverClient(@Nullable final UserContext inUserContext, @NotNull final String inProblemTypeId) {
        this(IProblemSolver.newBuilderFromDatabase(inUserContext, inProblemTypeId).buildProblemSolver());
    }

    /**
     * @param inProblemSolver the solver this client runs
     */
    ProblemSolverClient(@NotNull final IProblemSolver inProblemSolver) {
        _problemSolver = inProblemSolver;
    }

    /**
     * Starts the solve in the solve context the solver was built with.
     *
     * @return this client
     */
    @Override
    public IProblemSolverClient start() {
        return start(null);
    }

    /**
     * Starts the solve in the given solve context.
     *
     * @param inSolveContext the solve context
     * @throws BizViolation if the solve cannot be started
     */
    public void solve(final ISolveContext inSolveContext) throws BizViolation {
        start(inSolveContext);
    }

    /**
     * Starts the solve, telling its status to the given listener.
     *
     * @param inListener the listener of the status
     * @throws BizViolation if the solve cannot be started
     */
    public void solve(final ProblemSolverStatusEventListener inListener) throws BizViolation {
        addEventListener(inListener);
        start(null);
    }

    /**
     * Starts the solve in the given solve context, telling its status to the given listener.
     *
     * @param inListener the listener of the status
     * @param inSolveContext the solve context
     * @throws BizViolation if the solve cannot be started
     */
    public void solve(final ProblemSolverStatusEventListener inListener, final ISolveContext inSolveContext) throws BizViolation {
        addEventListener(inListener);
        start(inSolveContext);
    }

    /** {@inheritDoc} */
    @Override
    public IProblemSolver getProblemSolver() {
        return _problemSolver;
    }

    /** {@inheritDoc} */
    @Override
    public void addEventListener(final ProblemSolverEventListener<?> inListener) {
        _problemSolver.addEventListener(inListener);
    }

    /** {@inheritDoc} */
    @Override
    public boolean awaitTermination(final long inTimeout, final TimeUnit inUnit) throws InterruptedException {
        final Thread thread;
        synchronized (this) {
            thread = _thread;
        }
        if (thread != null) {
            thread.join(Math.max(1L, inUnit.toMillis(inTimeout)));
        }
        return _task.isDone();
    }

    /** {@inheritDoc} */
    @Override
    public boolean cancel(final boolean inMayInterruptIfRunning) {
        return _task.cancel(inMayInterruptIfRunning);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCancelled() {
        return _task.isCancelled();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDone() {
        return _task.isDone();
    }

    /** {@inheritDoc} */
    @Override
    public ISolveStatusEvent get() throws InterruptedException, ExecutionException {
        return _task.get();
    }

    /** {@inheritDoc} */
    @Override
    public ISolveStatusEvent get(final long inTimeout, final TimeUnit inUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return _task.get(inTimeout, inUnit);
    }

    private synchronized IProblemSolverClient start(final ISolveContext inSolveContext) {
        if (_thread == null) {
            _solveContext = inSolveContext;
            _thread = new Thread(_task, "problem-solver-" + _problemSolver.getProblemTypeId());
            _thread.setDaemon(true);
            _thread.start();
        }
        return this;
    }

    private final IProblemSolver _problemSolver;
    private final FutureTask<ISolveStatusEvent> _task = new FutureTask<>(this::runSolve);
    private Thread _thread;
    private ISolveContext _solveContext;

    private ISolveStatusEvent runSolve() throws BizViolation {
        final ISolveContext solveContext;
        synchronized (this) {
            solveContext = _solveContext;
        }
        return solveContext == null ? _problemSolver.solve() : _problemSolver.solve(solveContext);
    }
}
