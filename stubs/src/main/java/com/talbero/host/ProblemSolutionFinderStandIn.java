package com.talbero.host;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.business.api.IProblemSolutionFinder;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.business.model.ProblemType;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the optimisation library's finder of problem solutions (bean {@code problemSolutionFinder}): problem
 * types and solutions are looked up in the persistence stand-in's in-memory store. A solution applies at a user's scope
 * when it is kept at the global level or at a level whose coordinate in the user's scope is its scope gkey.
 */
public class ProblemSolutionFinderStandIn implements IProblemSolutionFinder {

    @Override
    @Nullable
    public Serializable findProblemTypeGkey(final String inProblemTypeId) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ProblemType"))) {
            ProblemType type = (ProblemType) found;
            if (Objects.equals(inProblemTypeId, type.getProbtypeId())) {
                return type.getProbtypeGkey();
            }
        }
        return null;
    }

    @Override
    public List<ProblemSolution> findEffectiveScopedProblemSolutions(final UserContext inUserContext, final Serializable inProblemTypeGkey) {
        ScopeCoordinates scope = inUserContext == null ? null : inUserContext.getScopeCoordinate();
        List<ProblemSolution> effective = new ArrayList<>();
        for (ProblemSolution solution : findSolutions()) {
            ProblemType type = solution.getSolutionProblemType();
            Long level = solution.getSolutionScopeLevel();
            if (Boolean.TRUE.equals(solution.getSolutionIsActive()) && type != null && Objects.equals(inProblemTypeGkey, type.getProbtypeGkey())
                    && (level == null || level == 0L || scope != null && scope.getScopeLevelCoord(level) != null
                    && Objects.equals(String.valueOf(scope.getScopeLevelCoord(level)), solution.getSolutionScopeGkey()))) {
                effective.add(solution);
            }
        }
        effective.sort(Comparator.comparing((ProblemSolution inSolution) -> inSolution.getSolutionScopeLevel(),
                                            Comparator.nullsLast(Comparator.reverseOrder())));
        return effective;
    }

    @Override
    @Nullable
    public ProblemSolution findSystemSeededProblemSolution(final UserContext inUserContext, final MessageCollector inMessageCollector,
                                                           final String inProblemTypeId, final int inScopeLevel) {
        for (ProblemSolution solution : findSolutions()) {
            ProblemType type = solution.getSolutionProblemType();
            if (Boolean.TRUE.equals(solution.getSolutionSystemProvided()) && type != null && Objects.equals(inProblemTypeId, type.getProbtypeId())
                    && solution.getSolutionScopeLevel() != null && solution.getSolutionScopeLevel() == inScopeLevel) {
                return solution;
            }
        }
        return null;
    }

    private static List<ProblemSolution> findSolutions() {
        List<ProblemSolution> solutions = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ProblemSolution"))) {
            solutions.add((ProblemSolution) found);
        }
        return solutions;
    }
}
