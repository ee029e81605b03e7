package com.talbero.control.portal.dtm;

import com.google.common.base.Preconditions;
import com.hazelcast.core.IMap;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.cache.Caching;
import com.talbero.cache.ICache;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IDriveTimeStatusWriter;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.autodb.AutoDbPositionHelper;
import com.talbero.control.eci.autodb.AutoDbQcWorkQueueStatusUtil;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eventbus.processors.WorkQueueBufferStatus;
import com.talbero.control.portal.dtm.providers.DtmCltpBlockProvider;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.Invokable;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.quartz.BackgroundQuartzJob;
import com.talbero.framework.quartz.IBackgroundTask;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.JobExecutionContext;

/**
 * yard specific cache name CONTROL:DRIVE_TIMES
 */
public final class DriveTimeCacheAccessor {

    /**
     * The state of the drive time cache
     */
    public enum CacheStatus {
        /**
         * A null or INVALID status moves to INITIALIZING when a build is scheduled. INITIALIZING
         * is protected from invalidation until the build sets another value.
         */
        INITIALIZING,
        READY,
        INVALID;
    }

    /**
     * Each of these names is a prefix; the yard key is appended to form the per-yard cache name.
     */
    public static final String STATUS_CACHE_NAME = "CONTROL:DRIVE_TIMES_STATUS";

    public static final String WATERSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_WATERSIDE";

    public static final String QUAYSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_QUAYSIDE";

    /**
     * Name prefix of the per-yard sparse waterside CLTP cache; the yard key is appended to it.
     */
    public static final String SPARSE_WATERSIDE_CLTP_CACHE_NAME = "CONTROL:SPARSE_WATERSIDE_CLTP";

    /**
     * Gets the status of the given drive time cache.
     *
     * @param inYardGkey  the yard instance id (gkey)
     * @param inCacheName the cache name
     * @return the status, or null if the status is not known
     */
    @Nullable
    public static CacheStatus getDriveDataCacheStatus(@NotNull final Serializable inYardGkey, @NotNull final String inCacheName) {

        final ICache<String, CacheStatus> statusCache = getDriveTimeCacheStatusCacheForYard(inYardGkey);
        // The entry key is the base cache name plus the yard key, inside a status cache whose own
        // name also ends in the yard key. Example: for yard key 5 and waterside, the cache is
        // "CONTROL:DRIVE_TIMES_STATUS5" and the entry is "CONTROL:DRIVE_TIMES_WATERSIDE5".
        // inCacheName must therefore be the base name, without the yard key.
        return statusCache.get(inCacheName + inYardGkey);
    }

    public static int getWatersideDriveDataCacheSize(@NotNull final Serializable inYardGkey) {

        final ICache<String, Object> cache = DriveTimeCacheAccessor.getDriveDataCache(inYardGkey, DriveTimeCacheAccessor.WATERSIDE_CACHE_NAME);
        if (cache == null) {
            LOGGER.info("trying to get waterside cache size when it is null");
            return 0;
        }
        // The size counts every entry in the yard's waterside cache.
        final Map<String, Object> map = (Map<String, Object>) cache.unwrap(Map.class);
        assert map != null;
        return map.size();
    }

    public static void clearWatersideDriveDataCache(@NotNull final Serializable inYardGkey) {

        // The CLTP block entries are fed from waterside inserts through updateCltpMapOnDtmInsert,
        // so they are cleared together with the waterside cache.
        DtmCltpBlockProvider dtmCltpBlockProvider = (DtmCltpBlockProvider) PortalApplicationContext.getBean("dtmCltpBlockProvider");
        dtmCltpBlockProvider.removeAllForYard(inYardGkey);
        final ICache<String, Object> cache = DriveTimeCacheAccessor.getWatersideDrivaDataCacheForYard(inYardGkey);
        cache.removeAll();
    }

    public static void clearQuaysideDriveDataCache(@NotNull final Serializable inYardGkey) {

        final ICache<String, Object> cache = DriveTimeCacheAccessor.getQuaysideDriveDataCacheForYard(inYardGkey);
        cache.removeAll();
    }

    /**
     * USE THIS METHOD FOR TESTING ONLY - to quickly change the cache status and hence enable/ disable use of dt waterside thread
     *
     * @param inYardGkey
     * @param inCacheStatus
     */
    public static void setWatersideDriveDataCacheStatusUseForTestingOnly(@NotNull Serializable inYardGkey, @NotNull CacheStatus inCacheStatus) {

        ICache<String, CacheStatus> statusCache = getDriveTimeCacheStatusCacheForYard(inYardGkey);
        updateCacheStatus(statusCache, WATERSIDE_CACHE_NAME + inYardGkey, inCacheStatus);
    }

    /**
     * USE THIS METHOD FOR TESTING ONLY - to quickly change the cache status and hence enable/ disable use of drive time thread
     *
     * @param inYardGkey
     * @param inCacheStatus
     */
    public static void setQuaysideDriveDataCacheStatusUseForTestingOnly(@NotNull Serializable inYardGkey, @NotNull CacheStatus inCacheStatus) {

        ICache<String, CacheStatus> statusCache = getDriveTimeCacheStatusCacheForYard(inYardGkey);
        updateCacheStatus(statusCache, QUAYSIDE_CACHE_NAME + inYardGkey, inCacheStatus);
    }

    /**
     * Removes the quayside drive data cache entry for the QC id and work queue name held in the given map.
     *
     * @param inMap map holding the "QCID" and "WORKQUEUE" values
     */
    public static void removeQuaysideDriveDataCacheEntry(@NotNull final Map inMap) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("inMap(%s)", inMap));
        }

        // Both values must be Strings; any other type throws ClassCastException.
        String qcId = (String) inMap.get("QCID");
        String wqName = (String) inMap.get("WORKQUEUE");

        if (qcId == null || wqName == null) {
            LOGGER.debug("QC ID or WQ name is null, cannot remove quayside drive data cache entry for " + inMap);
            return;
        }

        String eciAdapterId = getEciAdapterId();
        // Without a unique adapter the method returns silently; getEciAdapterId has already logged
        // the error.
        if (eciAdapterId == null) {
            return;
        }

        // a null buffer status removes the entry from the cache
        UserContext eciUserContext = EciAdapterHelper.getUserContext(eciAdapterId);
        // The yard comes from the ECI adapter's user context, not from the map. checkNotNull
        // throws NullPointerException when that context carries no yard.
        Serializable eciYardKey = Preconditions.checkNotNull(ContextHelper.getYardKey(eciUserContext));
        updateQuaysideDriveDataEntry(eciAdapterId, eciYardKey, qcId, wqName, null);
    }


    /**
     * Updates the quayside data cache entry with the provided entry.
     *
     * @param inEciAdapterId           the ECI adapter id, ECS adapter id, or similar
     * @param inYardGkey               the yard instance id
     * @param inEcsQcId                the ECS QC id
     * @param inEcsWqName              the ECS WQ name
     * @param inWorkQueueBufferStatus  the WQ Buffer Status - if NULL then work queue is removed from the cache
     */
    public static void updateQuaysideDriveDataEntry(@NotNull final String inEciAdapterId, @NotNull final Serializable inYardGkey, @NotNull final String inEcsQcId,
                                            @NotNull final String inEcsWqName,
                                            @Nullable final WorkQueueBufferStatus inWorkQueueBufferStatus) {

        final AutoDbWqId autoDbWqId = AutoDbWqId.fromAutoDbName(inEcsWqName);
        if (null == inWorkQueueBufferStatus) {
            // This derives the key the same way the quayside writer does, so the delete hits the
            // entry the writer stored.
            final String n4QcId = getN4QcNameForAutoDbQcName(inEcsQcId, autoDbWqId);
            final String n4WqName = autoDbWqId.getN4WqName();
            removeDriveDataFromCache(inYardGkey, n4QcId, n4WqName, QUAYSIDE_CACHE_NAME);
            return;
        }

        // the quayside writer replaces "WQBS_QCID" with the N4 QC name before the entry is cached
        final Map<String, Object> driveTimeDataMap = new MapBuilder<String, Object>(16)
                .put("eciAdapterId", inEciAdapterId)
                .put("WQBS_QCID", inEcsQcId)
                .put("WQBS_WORKQUEUE", autoDbWqId.toString())
                .put("WQBS_UPDATED", inWorkQueueBufferStatus.getBufferLastUpdated())
                .put("WQBS_ENTRYBUFFERSTART", inWorkQueueBufferStatus.getEntryBufferStart())
                .put("WQBS_ENTRYBUFFERSTARTTIME", inWorkQueueBufferStatus.getEntryBufferStartTime())
                .put("WQBS_ENTRYBUFFEREND", inWorkQueueBufferStatus.getEntryBufferEnd())
                .put("WQBS_ENTRYBUFFERENDTIME", inWorkQueueBufferStatus.getEntryBufferEndTime())
                .put("WQBS_EXITBUFFERSTART", inWorkQueueBufferStatus.getExitBufferStart())
                .put("WQBS_EXITBUFFERSTARTTIME", inWorkQueueBufferStatus.getExitBufferStartTime())
                .put("WQBS_EXITBUFFEREND", inWorkQueueBufferStatus.getExitBufferEnd())
                .put("WQBS_EXITBUFFERENDTIME", inWorkQueueBufferStatus.getExitBufferEndTime())
                .getMap();
        // ECS ids are passed on here; the writer converts them to N4 names for the key.
        getQuaysideDriveTimeStatusWriter(inYardGkey).putDriveTimeStatusEntry(inEcsQcId, inEcsWqName, driveTimeDataMap);
    }

    public static void removeDriveDataFromCache(@NotNull final Serializable inYardGkey,
                                                 @NotNull final String inFirstKey,
                                                 @NotNull final String inSecondKey,
                                                 @NotNull final String inCacheName) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("removing drive data from cache - for " + inFirstKey + " and " + inSecondKey);
        }

        final ICache<String, Object> cache = DriveTimeCacheAccessor.getDriveDataCache(inYardGkey, inCacheName);
        if (cache == null) {
            LOGGER.error("Could not get cache for " + inCacheName);
            return;
        }
        final String hashKey = getCompoundKey(inFirstKey, inSecondKey);
        deleteFromCache(cache, hashKey);
    }

    public static void deleteFromCache(@NotNull final ICache<String, Object> inCache,
                                        @NotNull final String inHashKey) {

        final IMap<String, Object> map;
        // delete, unlike remove, does not return the old value, so no old value is fetched.
        map = inCache.unwrap(IMap.class);
        map.delete(inHashKey);
    }

    /**
     * Gets an instance that can write data to the Waterside Drive Data Cache.
     *
     * @param inYardGkey instance id of the yard for which the instance is to be retrieved
     * @return an IDriveTimeStatusWriter instance
     */
    @NotNull
    public static IDriveTimeStatusWriter getWatersideDriveTimeStatusWriter(@NotNull final Serializable inYardGkey) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("retrieving IDriveTimeStatusWriter for yard(%s)", inYardGkey));
        }

        final ICache<String, Object> cache = DriveTimeCacheAccessor.getWatersideDrivaDataCacheForYard(inYardGkey);
        // The cache handle is resolved once, and the writer keeps using it for every put.
        return new IDriveTimeStatusWriter() {
            @Override
            public void putDriveTimeStatusEntry(@NotNull final String inFromTpId, @NotNull final String inToTpId,
                                                @Nullable final Object inData) {

                String fromTpId = removeSlotAndTierIfNecessary(inFromTpId);
                String toTpId = removeSlotAndTierIfNecessary(inToTpId);

                // The key is built from the trimmed ids, while getWatersideDriveDataFromCache and
                // getWatersideDriveTime use the ids exactly as given. Readers must pass ids
                // already trimmed to the same depth, or the lookup misses.
                final String hashKey = getCompoundKey(fromTpId, toTpId);
                cache.put(hashKey, inData);
                // This runs after the cache put and receives the trimmed ids, not the ones the
                // caller passed.
                updateCltpBlockDtEntryIfNecessary(fromTpId, toTpId, inData);
            }

            private String removeSlotAndTierIfNecessary(@NotNull String inTpId) {

                // if it from CLTP, then slot number (and tier if corner) must be removed
                // (if from slot, then tier and slot must be removed)
                final int dotsToCutOffFrom = AutoDbPositionHelper.isCantileverTp(inTpId) ? 4 : 3;

                // ordinalIndexOf returns -1 when the id has fewer dots than asked for, and the id
                // is then kept whole. Example: "A.B.C.D.E" becomes "A.B.C" for a non-cantilever id
                // and "A.B.C.D" for a cantilever id.
                final int posToCutOffFrom = StringUtils.ordinalIndexOf(inTpId, ".", dotsToCutOffFrom);
                return posToCutOffFrom == -1 ? inTpId : inTpId.substring(0, posToCutOffFrom);
            }

            private void updateCltpBlockDtEntryIfNecessary(@NotNull String inFromTpId, @NotNull String inToTpId, @Nullable Object inData) {

                if (AutoDbPositionHelper.isCantileverTp(inFromTpId) && AutoDbPositionHelper.isCantileverTp(inToTpId)) {
                    // check if property is set to use DTM block (CLTP block for waterside) drive time matrix
                    IEciConfiguration eciConfig = EciConfigurationHelper.getEciConfiguration();
                    String eciAdapterId = DriveTimeCacheAccessor.getEciAdapterId();
                    // The property is read on every cantilever-to-cantilever put, so a change
                    // takes effect without creating a new writer. A missing property parses as
                    // false.
                    if (eciAdapterId != null && Boolean.parseBoolean(eciConfig.adapterProperties(eciAdapterId).getProperty("useClosestAvailableCltpDriveTime"))) {
                        DtmCltpBlockProvider dtmCltpBlockProvider = (DtmCltpBlockProvider) PortalApplicationContext.getBean("dtmCltpBlockProvider");
                        dtmCltpBlockProvider.updateCltpMapOnDtmInsert(inFromTpId, inToTpId, inData, inYardGkey);
                    }
                }
            }
        };
    }

    /**
     * Gets an instance that can write data to the Quayside Drive Data Cache.
     *
     * @param inYardGkey instance id of the yard for which the instance is to be retrieved
     * @return an IDriveTimeStatusWriter instance
     */
    @NotNull
    public static IDriveTimeStatusWriter getQuaysideDriveTimeStatusWriter(@NotNull final Serializable inYardGkey) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("retrieving IDriveTimeStatusWriter for yard(%s)", inYardGkey));
        }

        final ICache<String, Object> cache = DriveTimeCacheAccessor.getQuaysideDriveDataCacheForYard(inYardGkey);
        return new IDriveTimeStatusWriter() {
            @Override
            public void putDriveTimeStatusEntry(@NotNull final String inEcsQcId, @NotNull final String inEcsWorkQueueName, @Nullable final Object inData) {

                final AutoDbWqId autoDbWqId = AutoDbWqId.fromAutoDbName(inEcsWorkQueueName);
                final String n4QcId = getN4QcNameForAutoDbQcName(inEcsQcId, autoDbWqId);
                final String n4WqName = autoDbWqId.getN4WqName();

                // The key uses the N4 QC name and the N4 work queue name, not the ECS ids passed
                // in. The removal path in updateQuaysideDriveDataEntry derives the same pair, and
                // the two derivations must stay in step or removals miss.
                final String hashKey = getCompoundKey(n4QcId, n4WqName);
                // note:  "WQBS_QCID" is replaced with the N4 QC name
                if (inData != null) {
                    // When non-null, inData must be a mutable Map. It is changed in place, so the
                    // caller's map ends up holding the N4 QC name and the normalised work queue
                    // name.
                    Map<String, Object> driveTimeDataMap = (Map) inData;
                    driveTimeDataMap.put("WQBS_WORKQUEUE", autoDbWqId.toString());
                    driveTimeDataMap.put("WQBS_QCID", n4QcId);
                }
                setCacheData(cache, hashKey, inData);
            }
        };
    }


    public static void setCacheData(@NotNull final ICache<String, Object> inCache,
                                     @NotNull final String inHashKey,
                                     @Nullable final Object inData) {

        final IMap<String, Object> map;
        map = inCache.unwrap(IMap.class);
        // set, unlike put, does not return the old value.
        map.set(inHashKey, inData);
    }

    /**
     * Returns the N4 QC name for the given Auto DB qc name & work queue / POW.
     *
     * @param inEcsQcName The ECS QC name
     * @param inAutoDbWqId the AutoDB work queue object
     * @return the N4 QC name
     */
    @NotNull
    private static String getN4QcNameForAutoDbQcName(@NotNull final String inEcsQcName, @NotNull final AutoDbWqId inAutoDbWqId) {

        final String powName = getPowNameForWq(inAutoDbWqId);
        if (powName != null) {
            final String checkQcId = AutoDbQcWorkQueueStatusUtil.getAutoDbPowNameFromN4PowName(powName);
            if (inEcsQcName.equals(checkQcId)) {
                // the N4 POW name corresponds to the ECS QC name, so the N4 name is used
                return powName;
            } else {
                LOGGER.debug("will use " + inEcsQcName + " for drive time cache");
            }
        } else {
            LOGGER.error("could not get QC Id name for " + inAutoDbWqId + ", will use " + inEcsQcName + " for drive time cache");
        }
        // This is the fallback. The same QC can be keyed under either name, depending on whether
        // the work queue and POW could be read when the entry was written.
        return inEcsQcName;
    }

    /**
     * Returns the POW name for the given work queue.
     *
     * @param inAutoDbWqId the work queue
     * @return the POW name or null if not found
     */
    @Nullable
    private static String getPowNameForWq(@NotNull final AutoDbWqId inAutoDbWqId) {
        String eciAdapterId = getEciAdapterId();
        if (eciAdapterId == null) {
            return null;
        }

        // Each call opens its own transaction under the ECI adapter's user context. It runs for
        // every quayside write and removal, so each entry costs one database read.
        final PersistenceTemplate pt = new PersistenceTemplate(EciAdapterHelper.getUserContext(eciAdapterId));
        final MessageCollector messageCollector = pt.invoke(new CarinaPersistenceCallback() {

            protected void doInTransaction() {

                final WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, inAutoDbWqId.getGkey());
                if (wq != null) {
                    LOGGER.debug(wq.toString());
                    final PointOfWork pow = wq.getWqPowViaWorkShift();
                    setResult(pow.getPointofworkName());
                }
            }
        });

        // On a collector error, null is returned, and getN4QcNameForAutoDbQcName then falls back
        // to the ECS QC name.
        if (messageCollector.hasError()) {
            LOGGER.error("could not get POW name for work queue name " + inAutoDbWqId + ", error(s) " + messageCollector.getMessages());
            return null;
        } else {
            return (String) pt.getResult();
        }
    }

    @Nullable
    private static String getEciAdapterId() {

        // This is null when no unique adapter of these types is found, and every caller then skips
        // its work.
        String eciAdapterId = EciConfigurationHelper.getOptionalUniqueAdapterIdForType("autodb", "teams");
        if (eciAdapterId == null) {
            LOGGER.error("unsupported ECI adapter");
        }
        return eciAdapterId;
    }

    /**
     * Constructs the compound key from the two given parameters - <name 1>|<name 2>.
     * The purpose of this method is standardization only.
     *
     * @param inFirstKey  the first name (tp or QC)
     * @param inSecondKey the second name (tp or WQ)
     * @return the compound key
     */
    @NotNull
    public static String getCompoundKey(@NotNull final String inFirstKey, @NotNull final String inSecondKey) {

        // Each name is left-padded with '0' to 7 characters; longer names are kept whole, not cut.
        // Example: "QC1" and "WQ12" give "0000QC1|000WQ12". Every writer and reader builds its key
        // here, so changing the width or the pad character leaves all existing entries
        // unreachable.
        final int nameSize = 7;
        return StringUtils.leftPad(inFirstKey, nameSize, "0") + "|" + StringUtils.leftPad(inSecondKey, nameSize, "0");

    }

    /**
     * Gets in a <fromTpid>|<toTpid> or <qcId>|<workQueue> and returns the <fromTpid> or <qcId> in first element
     * of the tuple and <toTpid> or <workQueue> in second element.
     *
     * @param inHashKey <fromTpid>|<toTpid> or <qcId>|<workQueue>
     * @return tuple of <fromTpid> or <qcId>, <toTpid> or <workQueue>
     */
    @NotNull
    public static Tuple<String, String> getEcsPosFromCompoundKey(@NotNull String inHashKey) {
        String[] ecsPos = inHashKey.split("\\|");
        if (ecsPos.length != 2) {
            LOGGER.warn("Not a valid Compound key: " + inHashKey);
            return Tuple.create("", "");
        }
        // This strips the padding added by getCompoundKey, but it also strips any leading zeros
        // the original name had, so "007" comes back as "7". A name holding "|" splits into more
        // than two parts and yields the pair of empty strings.
        return Tuple.create(StringUtils.stripStart(ecsPos[0], "0"), StringUtils.stripStart(ecsPos[1], "0"));

    }


    /**
     * Gets the data from the given drive time cache map.
     *
     * @param inYardKey  the yard to which the cache belongs
     * @param inFirstKey the 'from' point of work
     * @param inSecondKey the 'to' point of work
     * @param inCacheName either {@link #WATERSIDE_CACHE_NAME} or {@link #QUAYSIDE_CACHE_NAME}
     * @return the data retrieved or null if there is no data for the given points of work
     */
    @Nullable
    public static Object getDriveDataFromCache(@NotNull final Serializable inYardKey,
                                                @NotNull final String inFirstKey,
                                                @NotNull final String inSecondKey,
                                                @NotNull final String inCacheName) {

        final ICache<String, Object> yardCacheMap = DriveTimeCacheAccessor.getDriveDataCache(inYardKey, inCacheName);
        if (yardCacheMap == null) {
            LOGGER.error("Could not get cache for " + inCacheName);
            return null;
        }
        return yardCacheMap.get(getCompoundKey(inFirstKey, inSecondKey));
    }


    /**
     * Gets the from quayside point of work to the to quayside point of work drive time data.
     *
     * @param inYardKey  the yard to which the cache belongs
     * @param inFirstKey the from quayside point of work
     * @param inSecondKey the to quayside point of work
     * @return the data retrieved or null if there is no data for the given points of work
     */
    @Nullable
    public static Object getQuaysideDriveDataFromCache(@NotNull final Serializable inYardKey,
                                                        @NotNull final String inFirstKey,
                                                        @NotNull final String inSecondKey) {
        return getDriveDataFromCache(inYardKey, inFirstKey, inSecondKey, QUAYSIDE_CACHE_NAME);
    }

    /**
     * Gets the from to waterside drive time data.
     *
     * @param inYardKey  the yard to which the cache belongs
     * @param inFrom the from point of work
     * @param inTo the to point of work
     * @return the data retrieved or null if there is no data for the given points of work
     */
    @Nullable
    public static Object getWatersideDriveDataFromCache(@NotNull final Serializable inYardKey,
                                                       @NotNull final String inFrom,
                                                       @NotNull final String inTo) {
        return getDriveDataFromCache(inYardKey, inFrom, inTo, WATERSIDE_CACHE_NAME);
    }


    public static double getWatersideDriveTime(@NotNull final Serializable inYardKey,
                                               @NotNull final String inFrom,
                                               @NotNull final String inTo) {
        return getWatersideDriveTime(inYardKey, inFrom, inTo, true);
    }

    public static double getWatersideDriveTime(@NotNull final Serializable inYardKey,
                                                @NotNull final String inFrom,
                                                @NotNull final String inTo, final boolean inTryReverseDir) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getting drive time for " + inFrom + " and " + inTo);
        }
        // forwards entry
        Object driveTimeData = getWatersideDriveDataFromCache(inYardKey, inFrom, inTo);
        boolean attemptRevDir = false;
        if (driveTimeData == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("cache ops - no data in the cache for " + inFrom + " and " + inTo);
            }
            // When only the reverse pair is cached, the drive time is taken as the same in both
            // directions.
            if (inTryReverseDir) {
                // reverse entry
                attemptRevDir = true;
                driveTimeData = getWatersideDriveDataFromCache(inYardKey, inTo, inFrom);
                if (driveTimeData == null && LOGGER.isTraceEnabled()) {
                    LOGGER.trace("cache ops - no data in the cache for " + inTo + " and " + inFrom + "(reverse)");
                }
            }
        }
        // 100000000 is returned when neither direction has an entry. The same value is also
        // returned when the stored data is not a Number, so the two cases cannot be told apart.
        if (driveTimeData == null) {
            return 100000000;
        }
        double driveTime = 100000000;
        if (driveTimeData instanceof Number) {
            driveTime = ((Number) driveTimeData).doubleValue();
        }
        if (LOGGER.isTraceEnabled()) {
            // Reaching this point with attemptRevDir set means the value came from the reverse
            // entry, since a failed reverse lookup has already returned.
            if (attemptRevDir) {
                LOGGER.trace(inFrom + " to " + inTo + " time is " + driveTime + " (reverse)");
            } else {
                LOGGER.trace(inFrom + " to " + inTo + " time is " + driveTime);
            }
        }
        return driveTime;
    }



    /**
     * Gets a handle to the given yard drive time cache.
     *
     * @param inYardKey  the yard to which the cache belongs
     * @param inCacheName either {@link #WATERSIDE_CACHE_NAME} or {@link #QUAYSIDE_CACHE_NAME}
     * @return the cache for the given yard or null if no such cache can be found
     */
    @Nullable
    public static ICache<String, Object> getDriveDataCache(@NotNull final Serializable inYardKey,
                                                            @Nullable final String inCacheName) {

        if (DriveTimeCacheAccessor.WATERSIDE_CACHE_NAME.equals(inCacheName)) {
            return getWatersideDrivaDataCacheForYard(inYardKey);
        } else if (DriveTimeCacheAccessor.QUAYSIDE_CACHE_NAME.equals(inCacheName)) {
            return getQuaysideDriveDataCacheForYard(inYardKey);
        } else {
            // Any other name, including the sparse CLTP or status names, gives null. Callers log
            // the problem and return null or 0.
            LOGGER.error("could not get yard cache map for yard key " + inYardKey);
            return null;
        }
    }


    /**
     * Get the waterside drive data cache for the given yard.
     * @param inYardKey  the yard to which the cache belongs
     * @return the cache of waterside drive data
     */
    @NotNull
    public static ICache<String, Object> getWatersideDrivaDataCacheForYard(@NotNull final Serializable inYardKey) {

        return Caching.getCacheManager().getCache(WATERSIDE_CACHE_NAME + inYardKey);
    }


    /**
     * Gets the waterside sparse CLTP map for the given yard key.
     *
     * @param inYardKey the yard key
     * @return the waterside sparse CLTP map
     */
    @NotNull
    public static ICache<String, Object> getSparseWatersideCltpCacheForYard(@NotNull final Serializable inYardKey) {

        return Caching.getCacheManager().getCache(SPARSE_WATERSIDE_CLTP_CACHE_NAME + inYardKey);
    }

    /**
     * Get the quayside drive data cache for the given yard.
     * @param inYardKey  the yard to which the cache belongs
     * @return the cache of quayside drive data
     */
    @NotNull
    public static ICache<String, Object> getQuaysideDriveDataCacheForYard(@NotNull final Serializable inYardKey) {

        return Caching.getCacheManager().getCache(QUAYSIDE_CACHE_NAME + inYardKey);
    }


    /**
     * Get the cache of status values for the drive data caches.
     * @param inYardKey  the yard to which the cache belongs
     * @return the cache of status values
     */
    @NotNull
    public static ICache<String, CacheStatus> getDriveTimeCacheStatusCacheForYard(@NotNull final Serializable inYardKey) {

        return Caching.getCacheManager().getCache(STATUS_CACHE_NAME+inYardKey);
    }

    public static void updateCacheStatus(@NotNull final ICache<String, CacheStatus> inOutCacheStatusCache,
                                         @NotNull final String inCacheName, @NotNull final CacheStatus inCacheStatus) {

        inOutCacheStatusCache.put(inCacheName, inCacheStatus);
    }

    @NotNull
    public static Map<String, Object> getQuaysideDriveDataMap(@NotNull final Serializable inYardKey) {

        ICache<String, Object> quaysideDriveDataCache = getDriveDataCache(inYardKey, QUAYSIDE_CACHE_NAME);
        if (quaysideDriveDataCache == null) {
            return Collections.emptyMap();
        }
        return (Map<String, Object>) quaysideDriveDataCache.unwrap(Map.class);
    }

    /**
     * sets caches associated with yard key as invalid and, if asked to wait, rebuilds them
     *
     * @param inYardKey
     * @param inWaitForRebuild
     */
    public static void invalidate(@NotNull final Serializable inYardKey, boolean inWaitForRebuild) {

        LogUtils.forceLogAtInfo(LOGGER, "cache ops - invalidate... yard key " + inYardKey + ", wait for rebuild " + inWaitForRebuild);
        // Only the status is changed here; the cached entries themselves are not removed.
        invalidateDriveDataCache(inYardKey, QUAYSIDE_CACHE_NAME);
        invalidateDriveDataCache(inYardKey, WATERSIDE_CACHE_NAME);
        if (inWaitForRebuild) {
            ICache<String, CacheStatus> cacheStatus = getDriveTimeCacheStatusCacheForYard(inYardKey);
            // Both statuses are set to INITIALIZING before scheduling. This makes
            // rebuildCacheIfNeeded and invalidateDriveDataCache leave them alone while the builds
            // run. A build is scheduled here even if one was already initializing, because
            // invalidateDriveDataCache only skips the status change.
            cacheStatus.put(QUAYSIDE_CACHE_NAME + inYardKey, CacheStatus.INITIALIZING);
            cacheStatus.put(WATERSIDE_CACHE_NAME + inYardKey, CacheStatus.INITIALIZING);
            // use background scheduler to load the the Quayside and Waterside drive data cache
            final UserContext schedulerUserContext = getSchedulerUserContext();

            final SimpleFuture<CacheStatus> quaysideFuture = scheduleCacheTask(schedulerUserContext,
                    new QuaysideCacheBuilder(inYardKey, getQuaysideDriveTimeStatusWriter(inYardKey)));
            final SimpleFuture<CacheStatus> watersideFuture = scheduleCacheTask(schedulerUserContext, new WatersideCacheBuilder(inYardKey));

            // Both tasks were scheduled before either is awaited, so waiting on quayside first
            // does not hold back the start of the waterside build.
            final CacheStatus quaysideStatus = quaysideFuture.getValue();
            if (CacheStatus.READY != quaysideStatus) {
                LOGGER.warn("cache ops - quayside drive time cache is not ready for yard key = " + inYardKey + " status=" + quaysideStatus);
            }

            final CacheStatus watersideStatus = watersideFuture.getValue();
            if (CacheStatus.READY != watersideStatus) {
                LOGGER.warn("cache ops - waterside drive time cache is not ready for yard key = " + inYardKey + " status = " + watersideStatus);
            }
        }
    }

    /**
     * Check the status of the waterside cache to see if it is READY.
     *
     * @param inYardKey the yard
     * @return true, if ready
     */
    public static synchronized boolean isWatersideCacheReady(@NotNull final Serializable inYardKey) {

        final ICache<String, CacheStatus> cacheStatusCache = getDriveTimeCacheStatusCacheForYard(inYardKey);

        final CacheStatus watersideStatus = cacheStatusCache.get(DriveTimeCacheAccessor.WATERSIDE_CACHE_NAME + inYardKey);
        return CacheStatus.READY == watersideStatus;
    }

    /**
     * Checks the status of the waterside cache to see if it is INVALID or unknown.
     *
     * @param inYardKey the yard
     * @return true, if invalid
     */
    public static synchronized boolean isWatersideCacheInvalid(@NotNull final Serializable inYardKey) {

        final ICache<String, CacheStatus> cacheStatusCache = getDriveTimeCacheStatusCacheForYard(inYardKey);

        final CacheStatus watersideStatus = cacheStatusCache.get(WATERSIDE_CACHE_NAME + inYardKey);
        // A null status counts as invalid. INITIALIZING counts as neither ready nor invalid.
        return watersideStatus == null || CacheStatus.INVALID == watersideStatus;
    }

    /**
     * Check the status of the waterside and quayside cache to see if they are READY.
     *
     * @param inYardKey the yard
     * @return true, if ready
     */
    public static synchronized boolean isCacheReady(@NotNull final Serializable inYardKey) {

        final ICache<String, CacheStatus> cacheStatusCache = getDriveTimeCacheStatusCacheForYard(inYardKey);

        final CacheStatus quaysideStatus = cacheStatusCache.get(QUAYSIDE_CACHE_NAME + inYardKey);
        // The check returns false as soon as quayside is not READY; waterside is only read when
        // quayside is ready.
        if (CacheStatus.READY != quaysideStatus) {
            return false;
        }

        final CacheStatus watersideStatus = cacheStatusCache.get(WATERSIDE_CACHE_NAME + inYardKey);
        return CacheStatus.READY == watersideStatus;
    }

    /**
     * Checks the status of the waterside and quayside cache to see if they are INVALID and if so rebuilds them.
     *
     * @param inYardKey the yard
     * @return true, if the cache is being rebuilt, else false
     */
    public static synchronized boolean rebuildCacheIfNeeded(@NotNull final Serializable inYardKey) {

        boolean result = false;

        final ICache<String, CacheStatus> cacheStatusCache = getDriveTimeCacheStatusCacheForYard(inYardKey);

        final CacheStatus quaysideStatus = cacheStatusCache.get(QUAYSIDE_CACHE_NAME + inYardKey);
        // A null status means the cache was never built and is treated like INVALID, so the first
        // call for a yard starts both builds. The status moves to INITIALIZING before scheduling,
        // under the class lock, so a second caller does not schedule a duplicate. The lock covers
        // only callers in this JVM.
        if (CacheStatus.INVALID == quaysideStatus || quaysideStatus == null) {
            updateCacheStatus(cacheStatusCache, QUAYSIDE_CACHE_NAME + inYardKey, CacheStatus.INITIALIZING);
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - rebuildCacheIfNeeded - quayside drive time cache invalid for yard key = " + inYardKey + "; initializing...");
            scheduleCacheTask(getSchedulerUserContext(), new QuaysideCacheBuilder(inYardKey, getQuaysideDriveTimeStatusWriter(inYardKey)));
            result = true;
        }

        final CacheStatus watersideStatus = cacheStatusCache.get(WATERSIDE_CACHE_NAME + inYardKey);
        if (CacheStatus.INVALID == watersideStatus || watersideStatus == null) {
            updateCacheStatus(cacheStatusCache, WATERSIDE_CACHE_NAME + inYardKey, CacheStatus.INITIALIZING);
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - rebuildCacheIfNeeded - waterside drive time cache invalid for yard key = " + inYardKey + "; initializing...");
            scheduleCacheTask(getSchedulerUserContext(), new WatersideCacheBuilder(inYardKey));
            result = true;
        }

        return result;
    }

    private static final Logger LOGGER = Logger.getLogger(DriveTimeCacheAccessor.class);

    @NotNull
    private static UserContext getSchedulerUserContext() {
        return UserContextUtils.getSystemUserContext();
    }

    private static synchronized void invalidateDriveDataCache(@NotNull final Serializable inYardKey, @NotNull final String inCacheName) {

        ICache<String, CacheStatus> cacheStatusCache = getDriveTimeCacheStatusCacheForYard(inYardKey);
        CacheStatus status = cacheStatusCache.get(inCacheName + inYardKey);
        // An INITIALIZING cache is left alone, so a build in progress is not marked INVALID and
        // then started a second time by rebuildCacheIfNeeded.
        if (CacheStatus.INITIALIZING == status) {
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - " + inCacheName + " for yard key = " + inYardKey + " is " +
                    "initializing; skipping invalidation...");
        } else {
            updateCacheStatus(cacheStatusCache, inCacheName + inYardKey, CacheStatus.INVALID);
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - invalidated " + inCacheName + " for yard key = " + inYardKey);
        }
    }

    /**
     * Schedules the given cache task and returns the future for getting the result.
     *
     * @param inTaskUserContext the user context for background task
     * @param inCacheTask       the cache task
     * @return the future for the status
     */
    @NotNull
    private static SimpleFuture<CacheStatus> scheduleCacheTask(@NotNull final UserContext inTaskUserContext,
                                                                 @NotNull final Invokable<CacheStatus> inCacheTask) {

        LogUtils.forceLogAtInfo(LOGGER, String.format("cache ops - triggered scheduler(%s)", inCacheTask));
        final SimpleFuture<CacheStatus> cacheStatusFuture = new SimpleFuture<CacheStatus>();
        final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.report(String.format("cache ops - scheduling(%s)", inCacheTask));
        BackgroundQuartzJob.scheduleTask(new IBackgroundTask() {
            @Override
            public void perform(JobExecutionContext inJobExecutionContext, UserContext inContext) {
                // The status starts as INVALID, so a RuntimeException from the task yields
                // INVALID. The finally block completes the future on every path, so the waits in
                // invalidate always return. The status cache is not written here. The task itself
                // has to move the status off INITIALIZING, because rebuildCacheIfNeeded only
                // reschedules on INVALID or null.
                CacheStatus status = CacheStatus.INVALID;
                try {
                    status = inCacheTask.invoke();
                } catch (RuntimeException exception) {
                    LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(exception,
                            String.format("cache ops - failed(%s)", inCacheTask)), exception);
                } finally {
                    ct.reportTotalInterval(String.format("cache ops - completed(%s), status(%s)", inCacheTask,
                            status));
                    cacheStatusFuture.setValue(status);
                }
            }
        }, inTaskUserContext, 0L);
        return cacheStatusFuture;
    }

    private DriveTimeCacheAccessor() {
    }

}
