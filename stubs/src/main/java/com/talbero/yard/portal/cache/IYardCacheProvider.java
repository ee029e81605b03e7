package com.talbero.yard.portal.cache;

import com.talbero.argo.portal.cache.IAscMoveCache;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;

import java.io.Serializable;
import java.util.Optional;

/** Stand-in for the host platform's provider of a yard's live data caches: only what this module calls. */
public interface IYardCacheProvider {

    /** @return the yard store of the yard */
    IYardStore getYardStore(Long inYardGkey);

    /** @return the ASC move cache of the yard, if there is one (made when asked to) */
    Optional<IAscMoveCache> getAscMoveCache(Serializable inYardGkey, boolean inCreateIfMissing);

    /** Makes all caches of the yard, if asked to. */
    void getAllCachesForTheYard(Serializable inYardGkey, boolean inCreateIfMissing);

    /** Drops the caches of all yards. */
    void clearCachesForAllYards();

    /** Marks the caches as initialised. */
    void markCacheAsInitialized();
}
