package com.talbero.control.business.jsm;

import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.control.portal.jsm.CachedJobStepProjection;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;

/**
 * A utility class that loads a projection cache of the job step projections.
 *
 * The cache is used by the {@link AhtJobStepProjectionsProvider}.
 * This class only loads active job step projections (not completed, pending dispatch, rejected or aborted) to
 * keep the cache as small as possible.
 *
 */
public class JobStepProjectionCacheBuilder {

    /**
     * Constructs a new {@link MultiKeyMap} instance with estimation information from the database.
     */
    public static MultiKeyMap buildCache(){
        // Keys are (work assignment primary key, job step state); a value is one
        // CachedJobStepProjection for SINGLE order, or a map from execution order to projection
        // otherwise.
        MultiKeyMap cache = new MultiKeyMap();
        List<JobStepProjection> projections = fetchProjections();
        for(JobStepProjection jsp : projections){
            if(jsp.getJobExecutionOrder().equals(JobExecutionOrderEnum.SINGLE)){
                // Overwrites whatever the key held, including a map built from earlier rows.
                cache.put(jsp.getJspWorkAssignment().getPrimaryKey(), jsp.getJspJobStepState(), createCachedProjection(jsp));
            } else {
                // keep projections of other execution orders already cached for the same key
                Object existing = cache.get(jsp.getJspWorkAssignment().getPrimaryKey(), jsp.getJspJobStepState());
                // A key that held a single projection gets a new map, dropping that projection, so
                // each key keeps only the shape written last.
                Map<JobExecutionOrderEnum, CachedJobStepProjection> values = existing instanceof Map
                        ? (Map<JobExecutionOrderEnum, CachedJobStepProjection>) existing
                        : new HashMap<JobExecutionOrderEnum, CachedJobStepProjection>();
                values.put(jsp.getJobExecutionOrder(), createCachedProjection(jsp));
                cache.put(jsp.getJspWorkAssignment().getPrimaryKey(), jsp.getJspJobStepState(), values);
            }
        }

        return cache;
    }

    /**
     * Generates a new {@link CachedJobStepProjection} instance, using the start/end values  of the inProjection parameter
     * @param inProjection
     */
    private static CachedJobStepProjection createCachedProjection(JobStepProjection inProjection){
        // Only start and end times are kept; the cache holds no reference to the entity.
        return new CachedJobStepProjection(inProjection.getStartTime(), inProjection.getEndTime());
    }

    /**
     * Queries the active job step projections
     */
    private static List<JobStepProjection> fetchProjections(){
        // Each excluded status needs its own ne predicate; all four must hold for a row to be
        // loaded.
        DomainQuery dq = QueryUtils.createDomainQuery("JobStepProjection")
                .addDqPredicate(PredicateFactory.ne(ArgoCompoundField.JSP_WA_STATUS_ENUM, WaStatusEnum.COMPLETED))
                .addDqPredicate(PredicateFactory.ne(ArgoCompoundField.JSP_WA_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH))
                .addDqPredicate(PredicateFactory.ne(ArgoCompoundField.JSP_WA_STATUS_ENUM, WaStatusEnum.REJECTED))
                .addDqPredicate(PredicateFactory.ne(ArgoCompoundField.JSP_WA_STATUS_ENUM, WaStatusEnum.ABORTED));

        return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    }

}
