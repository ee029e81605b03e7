package com.talbero.optimization.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.optimization.OptimizationField;

import java.io.Serializable;

/** Stand-in for the optimisation library's manager of problem definitions (bean "optimizationManager"): only what this module calls. */
public class OptimizationManager {

    /** Deletes the problem-type mappings of the given extension; the extension itself stays. */
    public void deleteProblemTypeExtension(final Serializable inExtensionGkey) {
        DomainQuery query = QueryUtils.createDomainQuery("ProblemTypeExtension")
                .addDqPredicate(PredicateFactory.eq(OptimizationField.PTEXT_EXTENSION, inExtensionGkey));
        HibernateApi.getInstance().deleteByDomainQuery(query);
    }
}
