package com.talbero.yard.presentation;

import com.talbero.argo.ContextHelper;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;
import org.apache.log4j.Logger;

/** Stand-in for the host platform's yard presentation helpers: only what this module calls. */
public final class YardPresentationUtils {

    private static final Logger LOGGER = Logger.getLogger(YardPresentationUtils.class);

    private YardPresentationUtils() {
    }

    /**
     * The host's live positionable cache is not part of this build, so it is never ready.
     *
     * @param inShowMessage whether to tell the user when the cache is not ready
     * @return false: the cache is not ready
     */
    public static boolean checkIfLivePositionableCacheIsReady(final boolean inShowMessage) {
        if (inShowMessage) {
            LOGGER.warn("The live positionable cache is not ready");
        }
        return false;
    }

    /**
     * @return the yard store of the current user's yard, from the "yardCacheProvider" bean
     */
    public static IYardStore getYardStore() {
        final IYardCacheProvider provider = PortalApplicationContext.getBean("yardCacheProvider");
        return provider.getYardStore((Long) ContextHelper.getYardKey(FrameworkPresentationUtils.getUserContext()));
    }
}
