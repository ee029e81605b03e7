package com.talbero.yard.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.portal.cache.ITrainVisitCache;
import com.talbero.framework.portal.UserContext;
import com.talbero.yard.cache.ICheCache;
import com.talbero.yard.cache.IWorkAssignmentCache;
import com.talbero.yard.portal.ILivePositionableCache;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;

import java.io.Serializable;

/** Stand-in for the host platform's helper that hands out the yard's live caches and stores: only what this module calls. The caches are the host's; they fail with UnsupportedOperationException. */
public class YardDataAccessorProviderHelper {

    /** @return the thread's user context */
    public UserContext getThreadUserContext() {
        return ContextHelper.getThreadUserContext();
    }

    /** @return the key of the thread's yard */
    public Long getThreadYardKey() {
        Serializable key = ContextHelper.getThreadYardKey();
        return key == null ? null : ((Number) key).longValue();
    }

    /** Not available here: getCheCache needs the host platform. */
    public ICheCache getCheCache(final UserContext inContext, final Long inYardGkey) {
        throw new UnsupportedOperationException("getCheCache needs the host platform's services");
    }

    /** Not available here: getLivePositionableCache needs the host platform. */
    public ILivePositionableCache getLivePositionableCache(final UserContext inContext, final Long inYardGkey) {
        throw new UnsupportedOperationException("getLivePositionableCache needs the host platform's services");
    }

    /** Not available here: getTrainVisitCache needs the host platform. */
    public ITrainVisitCache getTrainVisitCache(final UserContext inContext, final Long inYardGkey) {
        throw new UnsupportedOperationException("getTrainVisitCache needs the host platform's services");
    }

    /** Not available here: getWorkAssignmentCache needs the host platform. */
    public IWorkAssignmentCache getWorkAssignmentCache(final UserContext inContext, final Long inYardGkey) {
        throw new UnsupportedOperationException("getWorkAssignmentCache needs the host platform's services");
    }

    /** Not available here: getYardStore needs the host platform. */
    public IYardStore getYardStore(final UserContext inContext, final Long inYardGkey) {
        throw new UnsupportedOperationException("getYardStore needs the host platform's services");
    }
}
