/*
 * Rebuilds one yard's waterside drive-time data when invoked. It purges that yard's entries from
 * the block provider bean, empties the waterside drive-data cache, and then triggers a synchronous
 * ESB flow with an empty payload. No INITIALIZING status is set at the start. The status entry is
 * written only in the finally block: READY if the ESB call returned without throwing, INVALID
 * otherwise.
 */
package com.talbero.control.portal.dtm;

import com.talbero.cache.ICache;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor.CacheStatus;
import com.talbero.control.portal.dtm.providers.DtmCltpBlockProvider;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.Invokable;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WatersideCacheBuilder implements Invokable<CacheStatus> {

    public WatersideCacheBuilder(@NotNull Serializable inYardKey) {
        _yardKey = inYardKey;
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), _yardKey);
    }

    @Override
    @Nullable
    public CacheStatus invoke() throws BizFailure {
        // This lookup and the two cache lookups below sit outside the try, so a failure in them
        // propagates out of invoke and no status is written.
        DtmCltpBlockProvider dtmCltpBlockProvider =
                (DtmCltpBlockProvider) PortalApplicationContext.getBean("dtmCltpBlockProvider");

        ICache<String, CacheStatus> cacheStatusCache = DriveTimeCacheAccessor.getDriveTimeCacheStatusCacheForYard(_yardKey);
        ICache<String, Object> watersideDriveDataCache = DriveTimeCacheAccessor.getWatersideDrivaDataCacheForYard(_yardKey);
        CacheStatus newCacheStatus = CacheStatus.INVALID;

        try {
            // Clear the cache 1st. Make sure to purge this yard only.
            dtmCltpBlockProvider.removeAllForYard(_yardKey);
            watersideDriveDataCache.removeAll();

            LogUtils.forceLogAtInfo(LOGGER, "cache ops - getting all the records from drive_time_status");
            IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
            // The response is ignored, so READY means only that the call completed without
            // throwing.
            esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                    "vm://processDriveTimeStatusAllFlowEndpoint", Collections.emptyMap());
            newCacheStatus = CacheStatus.READY;
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - waterside drive time cache rebuilt for yard key = " + _yardKey);
        } catch (Throwable throwable) {
            // Catch everything!
            LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(throwable, "ignored"), throwable);
        } finally {
            // The key is the fixed prefix followed by the yard key, for example
            // "CONTROL:DRIVE_TIMES_WATERSIDE7" for yard key 7.
            DriveTimeCacheAccessor.updateCacheStatus(
                    cacheStatusCache,
                    "CONTROL:DRIVE_TIMES_WATERSIDE" + _yardKey,
                    newCacheStatus);
        }

        return newCacheStatus;
    }

    private static final Logger LOGGER = Logger.getLogger(WatersideCacheBuilder.class);

    private final Serializable _yardKey;
}
