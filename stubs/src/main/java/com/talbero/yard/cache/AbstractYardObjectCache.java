package com.talbero.yard.cache;

import com.talbero.framework.health.mbean.CacheMBeanRegistry;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.cache.IEntityCacheConfiguration;
import com.talbero.framework.util.ValueHolder;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;
import org.jetbrains.annotations.NotNull;
import rx.Scheduler;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the host platform's base of a yard's cache of entity values: only what this module calls, extends
 * or overrides. It holds the value holders it is built with by primary key and keeps the rest of what it is given.
 */
public abstract class AbstractYardObjectCache {

    /** The cached value holders by primary key. */
    protected final Map<Serializable, ValueHolder> _cachedEntityMap = new ConcurrentHashMap<>();

    private final IEntityCacheConfiguration _entityCacheConfiguration;
    private final Scheduler _scheduler;
    private final ExecutorService _executor;
    private final Tuple<Long, Long> _yardFacilityKeysTuple;
    private final IYardStore _yardStore;
    private final CacheMBeanRegistry _cacheMBeanRegistry;

    /**
     * @param inValueHolders the values to cache; each needs a primary key
     * @param inEntityCacheConfiguration the cache's configuration
     * @param inScheduler the scheduler of the cache's updates
     * @param inExecutor the executor of the cache's work
     * @param inYardFacilityKeysTuple the keys of the yard and its facility
     * @param inYardStore the yard's bins
     * @param inCacheMBeanRegistry the registry of cache monitoring beans
     */
    protected AbstractYardObjectCache(@NotNull final List<ValueHolder> inValueHolders, @NotNull final IEntityCacheConfiguration inEntityCacheConfiguration,
                                      @NotNull final Scheduler inScheduler, @NotNull final ExecutorService inExecutor,
                                      @NotNull final Tuple<Long, Long> inYardFacilityKeysTuple, @NotNull final IYardStore inYardStore,
                                      @NotNull final CacheMBeanRegistry inCacheMBeanRegistry) {
        for (ValueHolder valueHolder : inValueHolders) {
            _cachedEntityMap.put(valueHolder.getEntityPrimaryKey(), valueHolder);
        }
        _entityCacheConfiguration = inEntityCacheConfiguration;
        _scheduler = inScheduler;
        _executor = inExecutor;
        _yardFacilityKeysTuple = inYardFacilityKeysTuple;
        _yardStore = inYardStore;
        _cacheMBeanRegistry = inCacheMBeanRegistry;
    }

    /**
     * @return the name of the cached entity
     */
    @NotNull
    public abstract String getEntityName();

    /**
     * @return the estimated size of one cached value in bytes
     */
    public abstract long getEstimateObjectSize();

    /**
     * @return the cached value holders by primary key
     */
    @NotNull
    public Map<Serializable, ValueHolder> getCachedEntityMap() {
        return _cachedEntityMap;
    }
}
