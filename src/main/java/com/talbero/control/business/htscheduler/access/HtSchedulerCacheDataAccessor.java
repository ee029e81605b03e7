/*
 * Scheduler data accessor built on the abstract accessor base; it stores the yard cache provider
 * given to its constructor and exposes a fixed bean id string.
 */
package com.talbero.control.business.htscheduler.access;

import com.talbero.yard.portal.cache.IYardCacheProvider;

import org.jetbrains.annotations.NotNull;

public class HtSchedulerCacheDataAccessor extends AbstractHtSchedulerDataAccessor {
    public static final String BEAN_ID="htSchedulerCacheDataAccessor";

    private IYardCacheProvider _yardCacheProvider;

    public HtSchedulerCacheDataAccessor(@NotNull IYardCacheProvider inYardCacheProvider) {
        _yardCacheProvider = inYardCacheProvider;
    }
}
