package com.talbero.optimization.portal.api;

import com.talbero.optimization.portal.solver.IProblemSolver;

/** Stand-in for the optimisation library's data provider: what this module implements or calls. */
public interface IDataProvider {

    /**
     * Gathers the data of the problem.
     */
    void initialize();

    /**
     * @return the problem solver this provider is wired into
     */
    IProblemSolver getProblemSolver();

    /**
     * @param inProblemSolver the problem solver this provider is wired into
     */
    void setProblemSolver(IProblemSolver inProblemSolver);
}
