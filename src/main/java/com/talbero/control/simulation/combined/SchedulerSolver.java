/*
 * Builds a problem solver from the database definition of a problem type, runs it in the calling
 * thread and returns its status event. The problem type and the user come from the constructor
 * when given; otherwise they are resolved again on every solve call, from the solve context
 * property and the system user. A subclass may set the protected listener field before solve so
 * that each freshly built solver reports to it.
 */
package com.talbero.control.simulation.combined;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Solves a scheduling problem of a simulation run with the problem type defined in the database, in the calling
 * thread.
 */
public class SchedulerSolver implements ISchedulerSolver {

    /**
     * Creates a solver that solves as the system user and takes the problem type from the solve context
     * ("PROBLEM_TO_SOLVE").
     */
    public SchedulerSolver() {
        this(null, null);
    }

    /**
     * @param inUserContext the user context to solve in, or null for the system user
     * @param inProblemToSolve the id of the problem type, or null to take it from the solve context
     */
    public SchedulerSolver(@Nullable final UserContext inUserContext, @Nullable final String inProblemToSolve) {
        _userContext = inUserContext;
        _problemToSolve = inProblemToSolve;
    }

    @Override
    @Nullable
    public ISolveStatusEvent solve(final ISolveContext inSolveContext) throws BizViolation {
        // A constructor value wins over the context: built with "X", the solver ignores a context
        // PROBLEM_TO_SOLVE of "Y". If both are null, the null is passed on to the builder.
        final String problemToSolve = _problemToSolve != null ? _problemToSolve : (String) inSolveContext.getProperty("PROBLEM_TO_SOLVE");
        // The system user context is fetched on each call rather than stored in the field, so the
        // field stays null when no user was given.
        final UserContext userContext = _userContext != null ? _userContext : UserContextUtils.getSystemUserContext();
        LOGGER.debug(String.format("solving problem(%s)", problemToSolve));
        // A new solver is built per call, so listeners and solver state never carry over between
        // solves.
        final IProblemSolver solver = IProblemSolver.newBuilderFromDatabase(userContext, problemToSolve, inSolveContext)
                .buildProblemSolver();
        // The listener is added after building and before call, so it sees the events of this run.
        // A null field adds nothing.
        if (_solveSolutionEventListener != null) {
            solver.addEventListener(_solveSolutionEventListener);
        }
        // The status event of call() is returned as is, and it may be null.
        return solver.call();
    }

    /**
     * The listener the solver hands its solution events to, or null for none; set by subclasses before solving.
     */
    protected ProblemSolverEventListener<?> _solveSolutionEventListener;

    private final UserContext _userContext;
    private final String _problemToSolve;

    private static final Logger LOGGER = Logger.getLogger(SchedulerSolver.class);
}
