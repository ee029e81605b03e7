package com.talbero.host;

import com.talbero.argo.portal.cache.IAscMoveCache;
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;

import java.io.Serializable;
import java.util.Optional;

/**
 * Stand-in for the host platform's provider of a yard's live data caches (bean {@code yardCacheProvider}): the yard
 * store, the ASC move cache and their life cycle are the host's caching engine, so each call fails here, as it needs
 * the host platform.
 */
public class YardCacheProviderStandIn implements IYardCacheProvider {

    @Override
    public IYardStore getYardStore(final Long inYardGkey) {
        throw needsHost("getYardStore");
    }

    @Override
    public Optional<IAscMoveCache> getAscMoveCache(final Serializable inYardGkey, final boolean inCreateIfMissing) {
        throw needsHost("getAscMoveCache");
    }

    @Override
    public void getAllCachesForTheYard(final Serializable inYardGkey, final boolean inCreateIfMissing) {
        throw needsHost("getAllCachesForTheYard");
    }

    @Override
    public void clearCachesForAllYards() {
        throw needsHost("clearCachesForAllYards");
    }

    @Override
    public void markCacheAsInitialized() {
        throw needsHost("markCacheAsInitialized");
    }

    private static UnsupportedOperationException needsHost(final String inMethod) {
        return new UnsupportedOperationException(inMethod + " needs the host platform");
    }
}
