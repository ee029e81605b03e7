/*
 * Picks the data accessor the QC discharge bento sender reads from: either the database-backed
 * bean or a cache-backed bean built over three yard caches. getDataAccessor fetches the DB bean
 * first on every call and returns it at once when the caller forces DB access. Otherwise it asks
 * getCacheDataAccessor, which returns null as soon as any required cache is missing, and the DB
 * bean then serves as the fallback. All beans are looked up by id from the portal application
 * context.
 */
package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.yard.business.YardDataAccessorProviderHelper;
import com.talbero.yard.cache.ICheCache;
import com.talbero.yard.cache.IWorkAssignmentCache;
import com.talbero.yard.portal.ILivePositionableCache;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AutoQcDischargeBentoSenderDataAccessorProvider
        implements IAutoQcDischargeBentoSenderDataAccessorProvider {

    @Override
    public IAutoQcDischargeBentoSenderDataAccessor getDataAccessor(@NotNull UserContext inContext,
                                                                   @NotNull Long inYardGkey,
                                                                   boolean inForceDbAccessor) {
        // The DB accessor is looked up even when the cache accessor will be returned, so the
        // fallback is ready without a second lookup.
        AbstractAutoQcDischargeBentoSenderDataAccessor dbDataAccessor = (AbstractAutoQcDischargeBentoSenderDataAccessor) PortalApplicationContext
                .getBean("autoQcDischargeBentoSenderDbDataAccessor");
        if (inForceDbAccessor) {
            return dbDataAccessor;
        }
        IAutoQcDischargeBentoSenderDataAccessor cacheDataAccessor = getCacheDataAccessor(inContext, inYardGkey);
        // A null here means at least one of the three caches was unavailable for this yard.
        return cacheDataAccessor == null ? dbDataAccessor : cacheDataAccessor;
    }

    private IAutoQcDischargeBentoSenderDataAccessor getCacheDataAccessor(@NotNull UserContext inContext,
                                                                         @NotNull Long inYardGkey) {

        YardDataAccessorProviderHelper helper = (YardDataAccessorProviderHelper) PortalApplicationContext
                .getBean("yardDataAccessorProviderHelper");
        ILivePositionableCache wiCache = helper.getLivePositionableCache(inContext, inYardGkey);
        // The caches are checked in a fixed order (live positionable, CHE, work assignment), and
        // the first one missing stops the lookup before the later ones are fetched.
        if (wiCache == null) {
            LOGGER.debug("ILivePositionableCache is null. Returning instance for DB data accessor.");
            return null;
        }
        ICheCache cheCache = helper.getCheCache(inContext, inYardGkey);
        if (cheCache == null) {
            LOGGER.debug("ICheCache is null. Returning instance for DB data accessor");
            return null;
        }
        IWorkAssignmentCache workAssignmentCache = helper.getWorkAssignmentCache(inContext, inYardGkey);
        if (workAssignmentCache == null) {
            LOGGER.debug("IWorkAssignmentCache is null. Returning instance for DB data accessor");
            return null;
        }
        LOGGER.debug("Returning instance for LDC data accessor.");
        // The three caches are passed as explicit bean creation arguments in this order, so the
        // cache accessor's bean definition must accept them in the same order.
        return (IAutoQcDischargeBentoSenderDataAccessor) PortalApplicationContext.getApplicationContext().getBean(
                "autoQcDischargeBentoSenderCacheDataAccessor", new Object[]{wiCache, cheCache, workAssignmentCache});
    }

    private static final Logger LOGGER = Logger.getLogger(AutoQcDischargeBentoSenderDataAccessorProvider.class);

}
