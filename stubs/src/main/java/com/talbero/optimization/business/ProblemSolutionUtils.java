package com.talbero.optimization.business;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.optimization.business.model.ProblemSolution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the optimisation library's problem solution utilities: only what this module calls. */
public final class ProblemSolutionUtils {

    private ProblemSolutionUtils() {
    }

    /** @return the keys of the entities of the solution's entity that its filter predicate accepts (all of them without a predicate); empty without an entity */
    public static List<Serializable> findEntityKeys(final ProblemSolution inSolution) {
        if (inSolution.getSolutionEntity() == null) {
            return new ArrayList<>();
        }
        DomainQuery query = QueryUtils.createDomainQuery(inSolution.getSolutionEntity());
        SavedPredicate predicate = inSolution.getSolutionPredicate();
        if (predicate != null && predicate.getExecutablePredicate() != null) {
            query.addDqPredicate(predicate.getExecutablePredicate());
        }
        return new ArrayList<>(Arrays.asList(HibernateApi.getInstance().findPrimaryKeysByDomainQuery(query)));
    }
}
