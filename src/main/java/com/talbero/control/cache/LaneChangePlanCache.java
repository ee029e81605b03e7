/*
 * Holds lane change plan entities as ValueHolders in the yard object cache and answers two lookups
 * over its entries: all plans, or only those whose LCP_CHE_GKEY field matches a given key.
 * Construction, loading and the entry map come from AbstractYardObjectCache. This class supplies
 * only the entity name, a size estimate and the two queries.
 */
package com.talbero.control.cache;

import com.talbero.argo.portal.cache.ILaneChangePlanCache;
import com.talbero.control.ControlCompoundField;
import com.talbero.framework.health.mbean.CacheMBeanRegistry;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.cache.IEntityCacheConfiguration;
import com.talbero.framework.util.ValueHolder;
import com.talbero.yard.cache.AbstractYardObjectCache;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import rx.Scheduler;

public class LaneChangePlanCache extends AbstractYardObjectCache implements ILaneChangePlanCache {

    public LaneChangePlanCache(@NotNull List<ValueHolder> inValueHolders, @NotNull IEntityCacheConfiguration inEntityCacheConfiguration, @NotNull Scheduler inScheduler, @NotNull ExecutorService inExecutor, @NotNull Tuple<Long, Long> inYardFacilityKeysTuple, @NotNull IYardStore inYardStore, @NotNull CacheMBeanRegistry inCacheMBeanRegistry) {
        super(inValueHolders, inEntityCacheConfiguration, inScheduler, inExecutor, inYardFacilityKeysTuple, inYardStore, inCacheMBeanRegistry);
    }

    @NotNull
    @Override
    public String getEntityName() {
        // Names the entity that this cache holds.
        return "LaneChangePlan";
    }

    @Override
    public long getEstimateObjectSize() {
        return 2000; //2kb
    }

    @Override
    public List<ValueHolder> getLaneChangePlansByCheGkey(@NotNull Long inCheGkey) {
        // Scans every cached entry and compares the LCP_CHE_GKEY field by primitive value, so two
        // boxed Long objects with the same number still match. If nothing matches, the result is
        // an empty list.
        return _cachedEntityMap.values().stream()
                .filter(valueHolder -> inCheGkey.longValue() == (Long) valueHolder.getFieldValue(ControlCompoundField.LCP_CHE_GKEY))
                .collect(Collectors.toList());
    }

    @Override
    public List<ValueHolder> getLaneChangePlans() {
        // Copies the values into a new list, so a caller that changes the returned list does not
        // change the cache map.
        return new ArrayList<>(_cachedEntityMap.values());
    }
}
