package com.talbero.yard.data.access;

import com.talbero.argo.portal.cache.IVesselVisitCache;
import com.talbero.yard.cache.IAllocationGroupCache;
import com.talbero.yard.cache.IAllocationRangeCache;
import com.talbero.yard.cache.IUfvAllocationGroupCache;
import com.talbero.yard.portal.ILivePositionableCache;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;

/**
 * Stand-in for the host platform's decking data accessor over the live data caches: only what this module calls.
 * The host's cache queries are not part of this build, so, like the database-backed accessor, every query reports
 * that it can't be answered.
 */
public class YardCacheDeckingDataAccessor extends YardDbDeckingDataAccessor {

    /**
     * Creates an accessor over the given caches; the caches are not queried in this build.
     */
    public YardCacheDeckingDataAccessor(final ILivePositionableCache inLivePositionableCache, final IAllocationRangeCache inAllocationRangeCache,
                                        final IAllocationGroupCache inAllocationGroupCache, final IUfvAllocationGroupCache inUfvAllocationGroupCache,
                                        final IVesselVisitCache inVesselVisitCache, final IYardStore inYardStore, final Object inFurtherCache1,
                                        final Object inFurtherCache2) {
    }
}
