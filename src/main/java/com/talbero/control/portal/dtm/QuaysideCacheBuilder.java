/*
 * Rebuilds one yard's quayside drive-time data when invoked. It first marks the yard's status
 * entry INITIALIZING and empties the quayside drive-data cache. It then fetches work-queue buffer
 * status records filtered on WQSTATUS "WORKING" through a synchronous ESB call and passes each
 * record to the injected status writer, keyed by its QC id and work-queue name. A finally block
 * writes READY on success or INVALID after any throwable, and invoke returns that same value.
 */
package com.talbero.control.portal.dtm;

import com.talbero.cache.ICache;
import com.talbero.control.eci.api.IDriveTimeStatusWriter;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor.CacheStatus;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.Invokable;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QuaysideCacheBuilder implements Invokable<CacheStatus> {

    public QuaysideCacheBuilder(@NotNull Serializable inYardKey, @NotNull IDriveTimeStatusWriter inDriveTimeStatusWriter) {
        _yardKey = inYardKey;
        _driveTimeStatusWriter = inDriveTimeStatusWriter;
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), _yardKey);
    }

    @Override
    @Nullable
    public CacheStatus invoke() throws BizFailure {
        LogUtils.forceLogAtInfo(LOGGER, "cache ops - rebuildQuaysideCache... yard key " + _yardKey);

        // Notify cache status at the beginning
        ICache<String, CacheStatus> cacheStatusCache = DriveTimeCacheAccessor.getDriveTimeCacheStatusCacheForYard(_yardKey);
        // The status key is the fixed prefix followed by the yard key, so yard key 7 gives
        // "CONTROL:DRIVE_TIMES_QUAYSIDE7". The finally block writes to the same key, which
        // replaces this INITIALIZING entry.
        DriveTimeCacheAccessor.updateCacheStatus(
                cacheStatusCache,
                "CONTROL:DRIVE_TIMES_QUAYSIDE" + _yardKey,
                CacheStatus.INITIALIZING);

        ICache<String, Object> quaysideDriveDataCache = DriveTimeCacheAccessor.getQuaysideDriveDataCacheForYard(_yardKey);
        // Starts as INVALID so that a failure anywhere before the READY assignment leaves INVALID
        // to be written and returned.
        CacheStatus newCacheStatus = CacheStatus.INVALID;

        try {
            // Clear the cache 1st
            quaysideDriveDataCache.removeAll();

            LogUtils.forceLogAtInfo(LOGGER, "cache ops - getting all the records from work_queue_buffer_status");
            IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
            Map<String, Object> driveTimeMap = new HashMap<String, Object>(1);
            driveTimeMap.put("WQSTATUS", "WORKING");
            Object eciDriveTimeResponse = esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                    "vm://selectWorkQueueBufferStatusEntryFlowEndpoint",
                    driveTimeMap);
            // This is an unchecked cast, because the response is expected to be a collection of
            // column-name-to-value maps. A response of another type throws ClassCastException,
            // which the catch below turns into INVALID.
            Collection<Map<String, Object>> workQueueBufferRecords = (Collection<Map<String, Object>>)eciDriveTimeResponse;
            // A null or empty response is not treated as a failure: no entries are written and the
            // status still becomes READY.
            if (workQueueBufferRecords != null && !workQueueBufferRecords.isEmpty()) {
                LogUtils.forceLogAtInfo(LOGGER, "cache ops - got " + workQueueBufferRecords.size() + " records from " +
                        "work_queue_buffer_status");

                for (Map<String, Object> workQueueBufferRecord : workQueueBufferRecords) {
                    // Extract QC ID
                    String qcId = (String)workQueueBufferRecord.get("WQBS_QCID");
                    String wqName = (String)workQueueBufferRecord.get("WQBS_WORKQUEUE");
                    // If the writer throws, the remaining records are skipped and the status ends
                    // as INVALID.
                    _driveTimeStatusWriter.putDriveTimeStatusEntry(qcId, wqName, workQueueBufferRecord);
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("cache ops - there are no records for work_queue_buffer_status");
                }
            }
            newCacheStatus = CacheStatus.READY;
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - quayside drive time cache rebuilt for yard key = " + _yardKey);
        } catch (Throwable throwable) {
            // Catch everything!
            LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(throwable, "ignored"), throwable);
        } finally {
            // Runs on both the success and failure paths, so the INITIALIZING entry is always
            // replaced before invoke returns.
            DriveTimeCacheAccessor.updateCacheStatus(
                    cacheStatusCache,
                    "CONTROL:DRIVE_TIMES_QUAYSIDE" + _yardKey,
                    newCacheStatus);
        }

        return newCacheStatus;
    }

    private static final Logger LOGGER = Logger.getLogger(QuaysideCacheBuilder.class);

    private final Serializable _yardKey;
    private final IDriveTimeStatusWriter _driveTimeStatusWriter;
}
