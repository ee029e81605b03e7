/*
 * Caches RtgMove entities as ValueHolders on top of AbstractYardObjectCache and adds only the
 * entity name and a per-object size estimate. All construction, storage and loading come from the
 * base class.
 */
package com.talbero.control.cache;

import com.talbero.argo.portal.cache.IRtgMoveCache;
import com.talbero.framework.health.mbean.CacheMBeanRegistry;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.cache.IEntityCacheConfiguration;
import com.talbero.framework.util.ValueHolder;
import com.talbero.yard.cache.AbstractYardObjectCache;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

import rx.Scheduler;

public class RtgMoveCache extends AbstractYardObjectCache implements IRtgMoveCache {

    public RtgMoveCache(@NotNull List<ValueHolder> inValueHolders, @NotNull IEntityCacheConfiguration inEntityCacheConfiguration, @NotNull Scheduler inScheduler, @NotNull ExecutorService inExecutor, @NotNull Tuple<Long, Long> inYardFacilityKeysTuple, @NotNull IYardStore inYardStore, @NotNull CacheMBeanRegistry inCacheMBeanRegistry) {
        super(inValueHolders, inEntityCacheConfiguration, inScheduler, inExecutor, inYardFacilityKeysTuple, inYardStore, inCacheMBeanRegistry);
    }

    @NotNull
    @Override
    public String getEntityName() {
        // Names the entity that this cache holds.
        return "RtgMove";
    }

    @Override
    public long getEstimateObjectSize() {
        // A fixed size estimate in bytes for each entry, the same for every entry whatever it
        // contains.
        return 3000 - 100; //3kb
    }
}
