/*
 * Chooses a rail transfer zone decker data accessor on each call. It asks the helper for the live
 * positionable cache of the given user context and yard, then returns a new cache-backed accessor
 * when a cache exists and a new database accessor otherwise.
 */
package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.ContextHelper;
import com.talbero.framework.portal.UserContext;
import com.talbero.yard.business.YardDataAccessorProviderHelper;
import com.talbero.yard.portal.ILivePositionableCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RailTransferZoneDeckerDataAccessorProvider implements IRailTransferZoneDeckerDataAccessorProvider {

    private YardDataAccessorProviderHelper _yardDataAccessorProviderHelper;

    public RailTransferZoneDeckerDataAccessorProvider(YardDataAccessorProviderHelper inYardDataAccessorProviderHelper) {
        _yardDataAccessorProviderHelper = inYardDataAccessorProviderHelper;
    }

    @Override
    @NotNull
    public IRailTransferZoneDeckerDataAccessor getRailTransferZoneDeckerDataAccessor() {
        // Reads the current thread's user context and yard key, so a thread context must already
        // be set up, as it is inside a yard session.
        return getRailTransferZoneDeckerDataAccessor(ContextHelper.getThreadUserContext(), (Long) ContextHelper.getThreadYardKey());
    }

    @Override
    @NotNull
    public IRailTransferZoneDeckerDataAccessor getRailTransferZoneDeckerDataAccessor(@Nullable UserContext inUserContext, @Nullable Long inYardKey) {
        // The tests expect a null cache after the cache for a yard has been cleared, and then get
        // RailTransferZoneDeckerDbDataAccessor from this branch.
        ILivePositionableCache cache = _yardDataAccessorProviderHelper.getLivePositionableCache(inUserContext, inYardKey);
        if (cache == null) {
            return new RailTransferZoneDeckerDbDataAccessor();
        }

        // A new accessor is built on every call; only the cache it wraps is shared between them.
        return new RailTransferZoneDeckerCacheDataAccessor(cache);
    }
}
