/*
 * Hands out RAS data accessors: each call creates a new database-backed accessor and gives it the
 * user context, the yard key and the yard helper passed to the constructor. The no-argument form
 * takes the context and yard key from the helper's thread values. The protected factory methods
 * are the points a subclass can override to supply a different accessor or cache provider.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.ras.access.IRailAutoStowDataAccessor;
import com.talbero.control.business.ras.access.RailAutoStowCacheDataAccessor;
import com.talbero.control.business.ras.access.RailAutoStowDbDataAccessor;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.yard.business.YardDataAccessorProviderHelper;
import com.talbero.yard.portal.ILivePositionableCache;
import com.talbero.yard.portal.cache.IYardCacheProvider;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RailAutoStowDataAccessorProvider implements IRailAutoStowDataAccessorProvider {

    public RailAutoStowDataAccessorProvider(@NotNull YardDataAccessorProviderHelper inYardDataAccessorProviderHelper) {
        _yardDataAccessorProviderHelper = inYardDataAccessorProviderHelper;
    }

  
    @Override
    @NotNull
    public IRailAutoStowDataAccessor getRasDataAccessor() {
        // The context and yard come from the thread that calls this method, not from the thread
        // that built the provider.
        return getRasDataAccessor(_yardDataAccessorProviderHelper.getThreadUserContext(), _yardDataAccessorProviderHelper.getThreadYardKey());
    }

    /**
     * Always returns a DB backed accessor set up with the given context and yard.
     */
    @Override
    @NotNull
    public IRailAutoStowDataAccessor getRasDataAccessor(@Nullable UserContext inUserContext,
                                                        @Nullable Long inYardKey) {
        LOGGER.trace("Ras Decking uses DB access");
        // A new accessor is created on every call, so settings made on one returned accessor do
        // not reach another.
        IRailAutoStowDataAccessor accessor = getRasDbDataAccessor();
        accessor.setUserContext(inUserContext);
        accessor.setYardGKey(inYardKey);
        accessor.setYardDataAccessorProviderHelper(_yardDataAccessorProviderHelper);
        return accessor;
    }

    @NotNull
    protected IRailAutoStowDataAccessor getRasCacheDataAccessor(@NotNull ILivePositionableCache inYardCacheProvider) {
        return new RailAutoStowCacheDataAccessor();
    }

    @NotNull
    protected IRailAutoStowDataAccessor getRasDbDataAccessor() {
        return new RailAutoStowDbDataAccessor();
    }

    @NotNull
    protected IYardCacheProvider getYardCacheProvider() {
        // The provider is fetched by the bean name yardCacheProvider and cast, so a bean of
        // another type makes the cast throw ClassCastException.
        return (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
    }

    private YardDataAccessorProviderHelper _yardDataAccessorProviderHelper;

    private static final Logger LOGGER = Logger.getLogger(RailAutoStowDataAccessorProvider.class);
}
