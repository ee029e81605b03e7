package com.talbero.optimization.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/** Stand-in for the optimisation library's facade that schedules solve jobs of problem solutions (bean "problemSolveJobFacade"): only what this module calls. */
public interface ProblemSolveJobFacade {

    /** Schedules a solve job per entity of each active problem solution that applies at the user's scope. @return the names of the jobs */
    Set<String> solveAllActiveProblemSolutions(UserContext inUserContext, MessageCollector inMessageCollector);

    /** As {@link #solveAllActiveProblemSolutions(UserContext, MessageCollector)}, with a scheduling option of the host. @return the names of the jobs */
    Set<String> solveAllActiveProblemSolutions(UserContext inUserContext, MessageCollector inMessageCollector, boolean inOption);

    /** Schedules the solve jobs of the problem solutions with the given gkeys. @return the names of the jobs */
    Set<String> solveProblemSolutionsFor(UserContext inUserContext, MessageCollector inMessageCollector, List<Serializable> inProblemSolutionGkeys);
}
