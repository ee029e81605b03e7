/*
 * Picks the CHE dispatch data accessor for a caller: a cache-backed accessor bound to the yard
 * store when a live positionable cache exists, a yard key is given and a yard store is found, and
 * the database-backed accessor in every other case. Both accessors are fetched as beans from the
 * portal application context. The no-argument overload takes the user context and yard key from
 * the helper's thread values.
 */
package com.talbero.control.business.dispatch;

import com.talbero.control.business.dispatch.access.ICheDispatchDataAccessor;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.yard.business.YardDataAccessorProviderHelper;
import com.talbero.yard.portal.ILivePositionableCache;
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheDispatchDataAccessorProvider implements ICheDispatchDataAccessorProvider {
    @Override
    @NotNull
    public ICheDispatchDataAccessor getDataAccessor(@Nullable UserContext inUserContext, @Nullable Long inYardKey) {
        ICheDispatchDataAccessor dataAccessor;

        //if presence of live data cache is NOT confirmed return db data accessor
        ILivePositionableCache livePositionableCache = _yardDataAccessorProviderHelper.getLivePositionableCache(inUserContext, inYardKey);
        // Both conditions are required, so a present cache with a null yard key still falls back
        // to the database accessor.
        if(livePositionableCache != null &&
                inYardKey != null){
            IYardStore yardStore = _yardDataAccessorProviderHelper.getYardStore(inUserContext, inYardKey);
            // The cache is present, but no yard store was found for this key, so the database
            // accessor is used instead.
            if(yardStore!=null) {
                dataAccessor = getCheDispatchCacheDataAccessor(yardStore);
            }  else {
                dataAccessor = getCheDispatchDbDataAccessor();
            }
        }
        else {
            dataAccessor = getCheDispatchDbDataAccessor();
        }

        return dataAccessor;
    }

    @Override
    @NotNull
    public ICheDispatchDataAccessor getDataAccessor() {
        return getDataAccessor(_yardDataAccessorProviderHelper.getThreadUserContext(), _yardDataAccessorProviderHelper.getThreadYardKey());
    }

    @NotNull
    protected ICheDispatchDataAccessor getCheDispatchCacheDataAccessor(@NotNull IYardStore inYardStore) {
        // The yard store is passed to the bean factory as a constructor argument, so the returned
        // accessor reads from that store.
        return (ICheDispatchDataAccessor) PortalApplicationContext.getApplicationContext().getBean("cheDispatchCacheDataAccessor", new Object[]{inYardStore});
    }

    @NotNull
    protected ICheDispatchDataAccessor getCheDispatchDbDataAccessor() {
        return (ICheDispatchDataAccessor) PortalApplicationContext.getBean("cheDispatchDbDataAccessor");
    }

    protected IYardCacheProvider getYardCacheProvider(){
        return (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
    }

    /**
     * The helper supplies the live cache, the yard store and the thread's user context and yard
     * key.
     */
    private final YardDataAccessorProviderHelper _yardDataAccessorProviderHelper;

    public CheDispatchDataAccessorProvider(YardDataAccessorProviderHelper inYardDataAccessorProviderHelper) {
        _yardDataAccessorProviderHelper = inYardDataAccessorProviderHelper;
    }
}
