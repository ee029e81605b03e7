package com.talbero.optimization.portal.api;

import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

/** Stand-in for the optimisation library's solve strategy: what this module implements or calls. */
public interface ISolveStrategy {

    /**
     * Solves the problem the data provider gathered.
     *
     * @return the result of the solve
     */
    ISolveCompletionEvent executeStrategy();

    /**
     * @return the problem solver this strategy is wired into
     */
    IProblemSolver getProblemSolver();

    /**
     * @param inProblemSolver the problem solver this strategy is wired into
     */
    void setProblemSolver(IProblemSolver inProblemSolver);
}
