package com.talbero.optimization.business.api;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.business.model.ProblemSolution;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the optimisation library's finder of problem solutions (bean "problemSolutionFinder"): only what this module calls. */
public interface IProblemSolutionFinder {

    /** @return the gkey of the problem type with the given id, or null */
    Serializable findProblemTypeGkey(String inProblemTypeId);

    /** @return the active solutions of the problem type that apply at the user's scope, the most specific first */
    List<ProblemSolution> findEffectiveScopedProblemSolutions(UserContext inUserContext, Serializable inProblemTypeGkey);

    /** @return the system-seeded solution of the problem type kept at the given scope level, or null */
    ProblemSolution findSystemSeededProblemSolution(UserContext inUserContext, MessageCollector inMessageCollector, String inProblemTypeId,
                                                    int inScopeLevel);
}
