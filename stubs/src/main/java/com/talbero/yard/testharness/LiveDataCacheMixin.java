package com.talbero.yard.testharness;

import com.talbero.argo.testharness.N4TestMixin;

/**
 * Stand-in for the host platform's test mixin for the live data cache: only what this module calls. The host's
 * live data cache is not part of this build: it is always off and can't be built.
 */
public interface LiveDataCacheMixin extends N4TestMixin {

    /**
     * Turns the live data cache on or off; it can only be off here.
     *
     * @param inEnabled whether the cache is to be used
     */
    default void setLiveDataCacheEnabled(final boolean inEnabled) {
        if (inEnabled) {
            throw new UnsupportedOperationException("The host's live data cache is not part of this build");
        }
    }

    /**
     * Drops what the live data cache holds; with the cache off there is nothing to drop.
     */
    default void invalidateLiveDataCache() {
    }

    /**
     * Builds the live data cache again: not possible here.
     */
    default void rebuildLiveDataCache() {
        throw new UnsupportedOperationException("The host's live data cache is not part of this build");
    }

    /**
     * Stops the live data cache from taking further updates; with the cache off there is nothing to stop.
     */
    default void setLiveDataCacheFrozen() {
    }
}
