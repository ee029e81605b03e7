package com.talbero.optimization.business;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.portal.ProblemSolveJobFacade;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/** Stand-in for the optimisation library's solve job facade: scheduling the jobs needs the host's job scheduler, which is not available. */
public class ProblemSolveJobFacadeImpl implements ProblemSolveJobFacade {

    private static final String NO_SCHEDULER = "scheduling solve jobs needs the host's job scheduler";

    @Override
    public Set<String> solveAllActiveProblemSolutions(final UserContext inUserContext, final MessageCollector inMessageCollector) {
        throw new UnsupportedOperationException(NO_SCHEDULER);
    }

    @Override
    public Set<String> solveAllActiveProblemSolutions(final UserContext inUserContext, final MessageCollector inMessageCollector,
                                                      final boolean inOption) {
        throw new UnsupportedOperationException(NO_SCHEDULER);
    }

    @Override
    public Set<String> solveProblemSolutionsFor(final UserContext inUserContext, final MessageCollector inMessageCollector,
                                                final List<Serializable> inProblemSolutionGkeys) {
        throw new UnsupportedOperationException(NO_SCHEDULER);
    }
}
