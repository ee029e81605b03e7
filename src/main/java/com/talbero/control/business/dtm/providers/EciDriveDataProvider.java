/*
 * Computes vehicle drive times between yard waypoints from three replicated per-yard caches. A
 * quayside cache holds work-queue buffer records keyed by QC id and work queue, a waterside cache
 * holds drive-time records keyed by from/to position name, and a status cache holds INITIALIZING,
 * READY or INVALID for each of the other two. getDriveData resolves both waypoints, picks a route
 * kind from the waypoint types, and combines cached buffer and segment times, returning
 * INVALID_DRIVE_DATA whenever a piece is missing. Reads require both caches to be READY, and a
 * cache miss marks that cache INVALID. rebuildCacheIfNeeded or invalidate then schedule background
 * jobs that reload every record over the ESB.
 */
package com.talbero.control.business.dtm.providers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.cache.Caching;
import com.talbero.cache.ICache;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.eci.teams.N4EciPositionAdapter;
import com.talbero.control.eci.teams.TeamsEciPositionAdapter;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eventbus.processors.WorkQueueBufferStatus;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.quartz.BackgroundQuartzJob;
import com.talbero.framework.quartz.IBackgroundTask;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.JobExecutionContext;

/**
 * Provides drive data for the DTM planner.
 */
public class EciDriveDataProvider extends AbstractDriveDataProvider implements IParallelBufferDataProvider {
    public static final String BEAN_ID = "eciDriveDataProvider";


    /**
     * Builds one record per key in input order, so the result always has the same size as the
     * input list. A key whose bin or waypoint cannot be found contributes a null element rather
     * than being dropped, because createPbRecord returns null in those cases.
     */
    @Override
    public List<Map<String, Object>> getParallelBufferData(@NotNull final List<Long> inPbKeys) {
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        for (Long pbKey : inPbKeys) {
            Map<String, Object> pbData = createPbRecord(pbKey);
            ret.add(pbData);
        }
        return ret;
    }


    @Override
    public Map<String, Object> getActiveParallelBufferRange(@NotNull WorkQueue inWorkQueue, @NotNull ParallelBufferRangeType inPbRangeType) {
        return null;
    }


    private Map<String, Object> createPbRecord(@NotNull Long inPbKey) {
        Map<String, Object> pbRecord = new HashMap<String, Object>();

        // An unknown primary key gives no bin, and the whole record for that key is null.
        AbstractBin pbBin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inPbKey);
        if (pbBin == null) {
            return null;
        }
        // A waypoint miss may only mean the current yard's waypoints were never built. The yard is
        // loaded (a no-op if its map already exists) and the lookup is retried once before giving
        // up with null.
        IAhtWaypoint pbWaypoint = getWaypoint(pbBin.getAbnName());
        if (pbWaypoint == null) {
            loadWaypointsForYardIfNeeded();
            pbWaypoint = getWaypoint(pbBin.getAbnName());

            if (pbWaypoint == null) {
                return null;
            }
        }


        // get active state
        getPbActiveState(inPbKey);

        pbRecord.put("key", inPbKey);
        pbRecord.put("name", pbBin.getAbnName());
        pbRecord.put("active", false);
        pbRecord.put("zoneOccupancy", 99);
        pbRecord.put("agvName", "tempName");
        pbRecord.put("agvJSS", CheJobStepStateEnum.NOJOBSTEP);

        return pbRecord;
    }


    private boolean getPbActiveState(Long inPbKey) {
        ICache<String, Object> quaysideDriveDataCache = getDriveDataCache(QUAYSIDE_CACHE_NAME);
        if (quaysideDriveDataCache == null) {
            return false;
        }
        LOGGER.info(quaysideDriveDataCache.toString());


        return true;
    }


    /**
     * Get drive time from drive_time_status and work_queue_buffer_status messages
     * @param inWpOrig starting point
     * @param inWpDest end point
     * @param inJobStepState
     * @param inTimeAtOrig Time stamp at origin, <code>null</code> indicates current time.
     * @param inTimeAtDest Time stamp at destination, <code>null</code> indicates average drive time.
     * @return
     * @throws BizViolation
     */
    @Override
    public double getDriveData(@NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                               @NotNull CheJobStepStateEnum inJobStepState,
                               @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest) throws BizViolation {
        // The @NotNull annotations are not enforced at runtime, so null input is checked here and
        // yields INVALID_DRIVE_DATA instead of a NullPointerException further down.
        if (null == inWpOrig || null == inWpDest) {
            LOGGER.error("inWpOrig or inWpDest is null");
            return INVALID_DRIVE_DATA;
        }

        // Both the quayside and waterside caches must be READY. This method never starts a rebuild
        // itself; a missing or INVALID status stays that way until rebuildCacheIfNeeded or
        // invalidate is called.
        if(!isCacheReady()) {
            // if cache is not ready - we can't do anything useful
            LOGGER.info("getting drive data when cache is not ready");
            return INVALID_DRIVE_DATA;
        }

        // getRequiredWaypoint looks buffer and transfer point waypoints up by name in the current
        // yard's map, so that map has to be built first.
        loadWaypointsForYardIfNeeded();

        // Resolution keeps QC waypoints as they are, re-fetches buffer and transfer point
        // waypoints from the yard map, and replaces a transfer zone with its first transfer point.
        // Unhandled types or lookup misses give null and an invalid result.
        IAhtWaypoint wpOrig = getRequiredWaypoint(inWpOrig);
        if (wpOrig == null) {
            LOGGER.error("could not get wpOrig for " + inWpOrig.getNameKey());
            return INVALID_DRIVE_DATA;
        }
        IAhtWaypoint wpDest = getRequiredWaypoint(inWpDest);
        if (wpDest == null) {
            LOGGER.error("could not get wpDest for " + inWpDest.getNameKey());
            return INVALID_DRIVE_DATA;
        }

        // After resolution, a waypoint to itself yields MIN_VALID_DRIVE_TIME (0.1)
        // rather than zero.
        if (wpOrig.getGkey().equals(wpDest.getGkey())) {
            return MIN_VALID_DRIVE_TIME;
        }

        //  check if orig and/or dest are QCs
        if(AhtWaypointTypeEnum.QUAY_CRANE == wpOrig.getAgvWaypointType() &&
           AhtWaypointTypeEnum.QUAY_CRANE == wpDest.getAgvWaypointType()) {
            // Two QC ends are joined through the origin's exit buffer and the destination's entry
            // buffer, both taken from the quayside cache.
            return getQcToQcDriveTime(wpOrig, wpDest);
        } else if(AhtWaypointTypeEnum.QUAY_CRANE == wpOrig.getAgvWaypointType() ||
                  AhtWaypointTypeEnum.QUAY_CRANE == wpDest.getAgvWaypointType()) {
            // Exactly one end is a QC. The time is the QC-to-buffer time from the quayside cache
            // plus the buffer-to-other time from the waterside cache.
            return getQuaysideDriveTime(wpOrig, wpDest, inJobStepState);
        } else {
            // Neither end is a QC. If either end is a yard transfer point or a QC buffer, the pair
            // is looked up directly in the waterside cache by position names.
            if(AhtWaypointTypeEnum.YARD_TP == wpOrig.getAgvWaypointType() ||
               AhtWaypointTypeEnum.YARD_TP == wpDest.getAgvWaypointType()) {
                return getWatersideDriveTime(wpOrig, wpDest);
            }
            if(AhtWaypointTypeEnum.QC_BUFFER == wpOrig.getAgvWaypointType() ||
               AhtWaypointTypeEnum.QC_BUFFER == wpDest.getAgvWaypointType()) {
                return getWatersideDriveTime(wpOrig, wpDest);
            }
            // what's left?
            LOGGER.error("waypoint types " + wpOrig + ", " + wpOrig.getAgvWaypointType() +
                         " and " + wpDest + ", " + wpDest.getAgvWaypointType() + " are not handled");
            // Any remaining pair of types after resolution has no data source and is reported as
            // invalid.
            return INVALID_DRIVE_DATA;
        }
    }


    /**
     * Returns the position name the external control system uses for a waypoint, and stores it on
     * the waypoint after the first conversion. Only BinBackedAhtWaypoint instances are supported;
     * anything else gives null. YARD_TP and QC_BUFFER waypoints without a stored name are
     * converted through a yard position built from the name key. Every other type falls back to
     * the name key itself, which is not stored.
     */
    public static String getWaypointEciName(IAhtWaypoint inWaypoint) {
        if(inWaypoint == null) {
            LOGGER.error("inWaypoint is null");
            return null;
        }
        if(!(inWaypoint instanceof BinBackedAhtWaypoint)) {
            LOGGER.error("inWaypoint is not a BinBackedAhtWaypoint");
            return null;
        }
        String waypointEciName = ((BinBackedAhtWaypoint)inWaypoint).getEciName();
        if (waypointEciName == null) {
            if(inWaypoint.getAgvWaypointType() == AhtWaypointTypeEnum.YARD_TP ||
               inWaypoint.getAgvWaypointType() == AhtWaypointTypeEnum.QC_BUFFER) {
                // need to convert
                LocPosition locPosition = null;
                // The same 20-foot basic length is passed both when building the yard position and
                // to the adapter.
                EquipBasicLengthEnum equipBasicLengthEnum = EquipBasicLengthEnum.BASIC20;
                try {
                    // If building the position throws, the error is logged and conversion
                    // continues with a null position.
                    locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inWaypoint.getNameKey(),
                                                                 null, equipBasicLengthEnum, true);
                } catch(BizViolation bv) {
                    LOGGER.error("Could not create yard position", bv);
                }
                N4EciPositionAdapter adapter = new N4EciPositionAdapter(
                    ContextHelper.getThreadUserContext(),
                    locPosition,
                    equipBasicLengthEnum,
                    CheKindEnum.AGV);
                if(adapter != null) {
                    // Storing the result on the waypoint lets later calls skip the conversion. A
                    // null result is stored as well, so that waypoint is converted again on its
                    // next call.
                    waypointEciName = adapter.getPosition();
                    ((BinBackedAhtWaypoint)inWaypoint).setEciName(waypointEciName);
                } else {
                    LOGGER.error("N4EciPositionAdapter is null");
                }
                if(waypointEciName == null) {
                    LOGGER.error("waypointEciName is null for waypoint " + inWaypoint.getNameKey());
                }
            } else {
                LOGGER.error("waypoint type " + inWaypoint.getAgvWaypointType() +
                             " is not supported, returning waypoint name " + inWaypoint.getNameKey());
                waypointEciName = inWaypoint.getNameKey();
            }
        }
        return waypointEciName;
    }


    /**
     * Marks both drive-data caches INVALID, except a cache already INITIALIZING. When asked to
     * wait, it schedules both rebuilds and reads their final statuses. In every case it then drops
     * the yard's waypoint map, so the next lookup rebuilds it from the yard model.
     */
    @Override
    public void invalidate(Serializable inYardKey, boolean inWaitForRebuild) {
        LogUtils.forceLogAtInfo(LOGGER, "cache ops - invalidate... yard key " + inYardKey + ", wait for rebuild " + inWaitForRebuild);

        invalidateDriveDataCache(inYardKey, QUAYSIDE_CACHE_NAME);
        invalidateDriveDataCache(inYardKey, WATERSIDE_CACHE_NAME);

        if (inWaitForRebuild) {
            // Setting both statuses to INITIALIZING before scheduling keeps rebuildCacheIfNeeded
            // from scheduling a second rebuild, because it only acts on INVALID or missing
            // statuses. It also makes isCacheReady report false until the rebuilds finish.
            ICache<String, CacheStatus> cacheStatus = getDriveTimeCacheStatusCacheForYard(inYardKey);
            cacheStatus.put(QUAYSIDE_CACHE_NAME + inYardKey, CacheStatus.INITIALIZING);
            cacheStatus.put(WATERSIDE_CACHE_NAME + inYardKey, CacheStatus.INITIALIZING);
            // Both rebuilds are scheduled before either result is read, so neither wait delays the
            // start of the other.
            SimpleFuture<CacheStatus> quaysideFuture = scheduleQuaysideCacheRebuild(inYardKey);
            SimpleFuture<CacheStatus> watersideFuture = scheduleWatersideCacheRebuild(inYardKey);
            // A rebuild reports READY only when its reload finished without error. INVALID means
            // the reload threw or its transaction collected an error.
            CacheStatus quaysideStatus = quaysideFuture.getValue();
            CacheStatus watersideStatus = watersideFuture.getValue();
            if (!CacheStatus.READY.equals(quaysideStatus)) {
                LOGGER.warn("cache ops - quayside drive time cache is not ready for yard key = " +
                        inYardKey + " status=" + quaysideStatus);
            }
            if (!CacheStatus.READY.equals(watersideStatus)) {
                LOGGER.warn("cache ops - waterside drive time cache is not ready for yard key = " +
                        inYardKey + " status=" + watersideStatus);
            }
        }

        // Without this entry, isWaypointCacheWarm returns false and loadWaypointsForYardIfNeeded
        // loads the yard again on its next call.
        if (_waypointCache.containsKey(inYardKey)) {
            LOGGER.warn("invalidate waypointCache for yard key = " + inYardKey + ", current cache size is " + _waypointCache.size());
            _waypointCache.remove(inYardKey);
        }
    }

    /**
     * The status key is the cache name with the yard key appended, the same key scheme used by
     * every status read and write in this class. An INITIALIZING status is left alone. Marking it
     * INVALID would make rebuildCacheIfNeeded schedule a second rebuild while the first is still
     * running. Synchronizing on the instance serializes this with rebuildCacheIfNeeded and
     * isCacheReady.
     */
    private synchronized void invalidateDriveDataCache(Serializable inYardKey, String inCacheName) {
        ICache<String, CacheStatus> cacheStatusCache = getDriveTimeCacheStatusCacheForYard(inYardKey);
        CacheStatus status = cacheStatusCache.get(inCacheName + inYardKey);
        if (!CacheStatus.INITIALIZING.equals(status)) {
            cacheStatusCache.put(inCacheName + inYardKey, CacheStatus.INVALID);
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - invalidated " + inCacheName + " for yard key = " + inYardKey);
        } else {
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - " + inCacheName + " for yard key = " + inYardKey + " is initializing; skipping invalidation...");
        }
    }

    /**
     * Removes the waypoint by name key from the map of every loaded yard, not only the current
     * yard.
     */
    @Override
    protected void removeWaypointFromCache(IAhtWaypoint inAgvWaypoint) {
        for (Map<String, IAhtWaypoint> agvWaypointMap : _waypointCache.values()) {
            if (agvWaypointMap.containsKey(inAgvWaypoint.getNameKey())) {
                agvWaypointMap.remove(inAgvWaypoint.getNameKey());
            }
        }
    }

    /**
     * Builds the record with the same field names that rebuildWatersideCache receives over the
     * ESB, so getWatersideDriveTime reads DRIVETIMESTATUS_DRIVETIME the same way for both sources.
     * The record goes to the current thread yard's cache and replaces any record for the same
     * pair. The cache status is not changed, and a later rebuild clears this entry along with the
     * rest.
     */
    public void updateWatersideDriveTime(String inFrom, String inTo, int inDriveTime) {
        // now we have to register possible drive time data changes for the cache
        Map<String, Object> driveTimeDataMap = new HashMap<String, Object>();
        driveTimeDataMap.put("DRIVETIMESTATUS_FROMTPID", inFrom);
        driveTimeDataMap.put("DRIVETIMESTATUS_TOTPID", inTo);
        driveTimeDataMap.put("DRIVETIMESTATUS_DRIVETIME", inDriveTime);
        putDriveDataToCache(inFrom, inTo, driveTimeDataMap, WATERSIDE_CACHE_NAME);
    }

    /**
     * Stores a work-queue buffer status under QC id and work queue, using the WQBS_ field names
     * that getQcToQcDriveTime and getQuaysideDriveTime read. Buffer positions are kept as position
     * names and buffer times as they arrive in the status. As with waterside updates, the cache
     * status is left unchanged.
     */
    public void updateQuaysideDriveTime(WorkQueueBufferStatus inWorkQueueBufferStatus) {
        // now we have to register possible drive time data changes for the cache
        Map<String, Object> driveTimeDataMap = new HashMap<String, Object>();
        String qcId = inWorkQueueBufferStatus.getQcId();
        String workQueue = inWorkQueueBufferStatus.getWorkQueue();
        driveTimeDataMap.put("WQBS_QCID", qcId);
        driveTimeDataMap.put("WQBS_WORKQUEUE", workQueue);
        driveTimeDataMap.put("WQBS_ENTRYBUFFERSTART", inWorkQueueBufferStatus.getEntryBufferStart());
        driveTimeDataMap.put("WQBS_ENTRYBUFFERSTARTTIME", inWorkQueueBufferStatus.getEntryBufferStartTime());
        driveTimeDataMap.put("WQBS_ENTRYBUFFEREND", inWorkQueueBufferStatus.getEntryBufferEnd());
        driveTimeDataMap.put("WQBS_ENTRYBUFFERENDTIME", inWorkQueueBufferStatus.getEntryBufferEndTime());
        driveTimeDataMap.put("WQBS_EXITBUFFERSTART", inWorkQueueBufferStatus.getExitBufferStart());
        driveTimeDataMap.put("WQBS_EXITBUFFERSTARTTIME", inWorkQueueBufferStatus.getExitBufferStartTime());
        driveTimeDataMap.put("WQBS_EXITBUFFEREND", inWorkQueueBufferStatus.getExitBufferEnd());
        driveTimeDataMap.put("WQBS_EXITBUFFERENDTIME", inWorkQueueBufferStatus.getExitBufferEndTime());
        putDriveDataToCache(qcId, workQueue, driveTimeDataMap, QUAYSIDE_CACHE_NAME);
    }

    /**
     * Checks if quayside and waterside cache is ready and schedules a rebuild of any that is not.
     */
    public synchronized boolean rebuildCacheIfNeeded() {
        // A missing status counts the same as INVALID, which covers the first call for a yard
        // whose caches were never built. The result is true when at least one rebuild was
        // scheduled. The method does not wait for the rebuilds to finish.
        boolean result = false;
        Serializable yardKey = getYardKey();
        ICache<String, CacheStatus> cacheStatus = getDriveTimeCacheStatusCacheForYard(yardKey);
        CacheStatus status = cacheStatus.get(QUAYSIDE_CACHE_NAME + yardKey);
        if (CacheStatus.INVALID.equals(status) || status == null) {
            // The status is set before scheduling while the instance lock is held, so two
            // concurrent callers cannot both schedule a rebuild of the same cache.
            cacheStatus.put(QUAYSIDE_CACHE_NAME + yardKey, CacheStatus.INITIALIZING);
            LogUtils.forceLogAtInfo(LOGGER,
                    "cache ops - rebuildCacheIfNeeded - quayside drive time cache invalid for yard key = " +
                            yardKey + "; initializing...");
            // The returned future is not kept. Completion shows up only through the status cache,
            // which rebuildQuaysideCache updates in its finally block.
            scheduleQuaysideCacheRebuild(yardKey);
            result = true;
        }
        status = cacheStatus.get(WATERSIDE_CACHE_NAME + yardKey);
        if (CacheStatus.INVALID.equals(status) || status == null) {
            cacheStatus.put(WATERSIDE_CACHE_NAME + yardKey, CacheStatus.INITIALIZING);
            LogUtils.forceLogAtInfo(LOGGER,
                    "cache ops - rebuildCacheIfNeeded - waterside drive time cache invalid for yard key = " +
                            yardKey + "; initializing...");
            scheduleWatersideCacheRebuild(yardKey);
            result = true;
        }

        return result;
    }

    /**
     * Creates a QC_BUFFER waypoint for the parallel buffer unless one is already in the map.
     *
     * @param inParallelBuffer
     * @param inAgvWaypointMap
     */
    private static void createPbWaypoint(@NotNull YardSection inParallelBuffer, Map<String, IAhtWaypoint> inAgvWaypointMap) {
        // An existing entry for this buffer name is kept. Loading the same yard again therefore
        // adds only buffers that are not yet in the map.
        IAhtWaypoint myWaypoint = inAgvWaypointMap.get(inParallelBuffer.getAbnName());
        if (myWaypoint == null) {
            myWaypoint = AgvModelHelper.createAgvWaypoint(inParallelBuffer, AhtWaypointTypeEnum.QC_BUFFER, null, null, null);
            inAgvWaypointMap.put(myWaypoint.getNameKey(), myWaypoint);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("DDP cached: " + myWaypoint);
            }
        }
    }

    /**
     * The transfer points are the descendants of the association's transfer zone bin whose bin
     * type is "ABM_STACK", found after downcasting the bin to a StackBlock. Each new one becomes a
     * YARD_TP waypoint that records its association. A null descendant list adds nothing.
     */
    private static void createTpWaypoints(@NotNull TransferZoneAssociation inTza, Map<String, IAhtWaypoint> inAgvWaypointMap) {
        AbstractBin tzBin = inTza.getTzaTransferZoneBin();
        StackBlock tzBlock = (StackBlock)HibernateApi.getInstance().downcast(tzBin, StackBlock.class);
        List<AbstractBin> tps = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        if (tps != null) {
            for (AbstractBin tp : tps) {
                IAhtWaypoint myWaypoint = inAgvWaypointMap.get(tp.getAbnName());
                if (myWaypoint == null) {
                    myWaypoint = AgvModelHelper.createAgvWaypoint(tp, AhtWaypointTypeEnum.YARD_TP, inTza, null, null);
                    inAgvWaypointMap.put(myWaypoint.getNameKey(), myWaypoint);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("DDP cached: " + myWaypoint);
                    }
                }
            }
        }
    }

    /**
     * Reports true only when both the quayside and the waterside status are READY. A status that
     * was never set is null and counts as not ready.
     */
    private synchronized boolean isCacheReady() {
        Serializable yardKey = getYardKey();
        ICache<String, CacheStatus> cacheStatusCache = getDriveTimeCacheStatusCacheForYard(yardKey);
        CacheStatus status = cacheStatusCache.get(QUAYSIDE_CACHE_NAME + yardKey);
        if (!CacheStatus.READY.equals(status)) {
            return false;
        }
        status = cacheStatusCache.get(WATERSIDE_CACHE_NAME + yardKey);
        if (!CacheStatus.READY.equals(status)) {
            return false;
        }
        return true;
    }

    /**
     * Fills the given map first with YARD_TP waypoints for every transfer point of every transfer
     * zone association in the yard model. It then adds QC_BUFFER waypoints for every yard section
     * of every parallel-buffer block. Entries already in the map are kept by both helpers.
     */
    protected void loadWaypoints(Serializable inYardKey, Map<String, IAhtWaypoint> inAgvWaypointMap) {
        YardBinModel yardBinModel = getYardBinModel(inYardKey);
        // create all TPs and all PBs
        List<TransferZoneAssociation> tzList = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(yardBinModel);
        // create all TPs
        for (TransferZoneAssociation tza: tzList) {
            createTpWaypoints(tza, inAgvWaypointMap);
        }

        // create all PBs
        List<StackBlock> parallelBuffersBlocks = StackBlock.findParallelBuffersBlocks(yardBinModel);
        for (StackBlock parallelBuffersBlock : parallelBuffersBlocks) {
            List<YardSection> parallelBuffers =
                YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
            for (YardSection parallelBuffer : parallelBuffers) {
                createPbWaypoint(parallelBuffer, inAgvWaypointMap);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("DTM has cached " + inAgvWaypointMap.size() + " waypoints for yard key " + inYardKey);
        }
    }

    /**
     * The instance lock keeps concurrent getDriveData calls from loading the same yard twice. A
     * Throwable thrown during loading is only logged, and whatever entries were added before the
     * failure remain in the map returned by getWaypointMapForYardKey.
     */
    private synchronized void loadWaypointsForYardIfNeeded() {
        Serializable yardKey = getYardKey();
        if (_waypointCache.containsKey(yardKey)) {
            // already loaded for this yard
            return;
        }
        LOGGER.info("waypoint cache does not contain yard key " + yardKey + ", loading waypoints...");
        Map<String, IAhtWaypoint> agvWaypointMap = getWaypointMapForYardKey(yardKey);
        try {
            loadWaypoints(yardKey, agvWaypointMap);
        } catch (Throwable inThrowable) {
            LOGGER.error("loadWaypointsForYardIfNeeded: Exception while loading waypoints : " +
                                 inThrowable.getLocalizedMessage());
        }
    }

    /**
     * A yard counts as loaded once it has a waypoint map, as in loadWaypointsForYardIfNeeded().
     */
    @Override
    protected boolean isWaypointCacheWarm(@NotNull Serializable inYardKey) {
        return _waypointCache.containsKey(inYardKey);
    }

    // TODO need to deal with retries
    private SimpleFuture<CacheStatus> scheduleQuaysideCacheRebuild(final Serializable inYardKey) {
        // Runs rebuildQuaysideCache in a background Quartz task with zero delay, under the
        // caller's user context and inside a persistence transaction. It returns a future that
        // receives the resulting status.
        LogUtils.forceLogAtInfo(LOGGER, "cache ops - scheduleQuaysideCacheRebuild for yard key = " + inYardKey);
        final SimpleFuture<CacheStatus> future = new SimpleFuture<CacheStatus>();
        // The timer is created at scheduling time and reported when the rebuild completes inside
        // the task.
        final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.report("cache ops - scheduling quayside cache rebuild for yard key = " + inYardKey);

        BackgroundQuartzJob.scheduleTask(new IBackgroundTask() {
            @Override
            public void perform(JobExecutionContext inJobExecutionContext, UserContext inContext) {
                PersistenceTemplate pt = new PersistenceTemplate(inContext);
                MessageCollector mc = (MessageCollector) pt.invoke(new CarinaPersistenceCallback() {
                    @Override
                    protected void doInTransaction() {
                        CacheStatus status = rebuildQuaysideCache(inYardKey);
                        ct.reportTotalInterval("cache ops - completed quayside cache rebuild for yard key = " + inYardKey);
                        future.setValue(status);
                    }
                });

                // If the transaction collected an error, the future is overwritten with INVALID
                // even when the rebuild itself set READY. The status cache keeps whatever
                // rebuildQuaysideCache wrote in its finally block.
                if (mc.hasError()) {
                    future.setValue(CacheStatus.INVALID);
                }
            }
        }, ContextHelper.getThreadUserContext(), 0L);
        return future;
    }

    // TODO need to deal with retries
    private SimpleFuture<CacheStatus> scheduleWatersideCacheRebuild(final Serializable inYardKey) {
        // Same flow as scheduleQuaysideCacheRebuild, but runs rebuildWatersideCache and reports
        // its status.
        LogUtils.forceLogAtInfo(LOGGER, "cache ops - scheduleWatersideCacheRebuild for yard key = " + inYardKey);
        final SimpleFuture<CacheStatus> future = new SimpleFuture<CacheStatus>();
        final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        ct.report("cache ops - scheduling waterside cache rebuild for yard key = " + inYardKey);

        BackgroundQuartzJob.scheduleTask(new IBackgroundTask() {
            @Override
            public void perform(JobExecutionContext inJobExecutionContext, UserContext inContext) {
                PersistenceTemplate pt = new PersistenceTemplate(inContext);
                MessageCollector mc = (MessageCollector) pt.invoke(new CarinaPersistenceCallback() {
                    @Override
                    protected void doInTransaction() {
                        CacheStatus status = rebuildWatersideCache(inYardKey);
                        ct.reportTotalInterval("cache ops - completed waterside cache rebuild for yard key = " + inYardKey);
                        future.setValue(status);
                    }
                });

                // As on the quayside path, a collected transaction error overrides the future's
                // value with INVALID.
                if (mc.hasError()) {
                    future.setValue(CacheStatus.INVALID);
                }
            }
        }, ContextHelper.getThreadUserContext(), 0L);
        return future;
    }

    /**
     * Normalizes a waypoint to the form the cache lookups need. A QC is returned unchanged,
     * because quayside lookups use its QC and work queue names. Buffer and transfer point types
     * are replaced by the entry with the same name key in the current yard's map, which is null if
     * the loaded map has no such name. Transfer zones are replaced by one of their transfer
     * points.
     */
    private IAhtWaypoint getRequiredWaypoint(IAhtWaypoint inWaypoint) {
        // if it's QC we can return it as is
        if(AhtWaypointTypeEnum.QUAY_CRANE == inWaypoint.getAgvWaypointType()) {
            return inWaypoint;
        } else if(AhtWaypointTypeEnum.QC_BUFFER == inWaypoint.getAgvWaypointType() ||
                  AhtWaypointTypeEnum.RAIL_TP == inWaypoint.getAgvWaypointType() ||
                  AhtWaypointTypeEnum.YARD_TP == inWaypoint.getAgvWaypointType()) {
            // need to load the actual waypoint
            return getWaypoint(inWaypoint.getNameKey());
        } else if(AhtWaypointTypeEnum.RAIL_TZ == inWaypoint.getAgvWaypointType() ||
                  AhtWaypointTypeEnum.YARD_TZ == inWaypoint.getAgvWaypointType()) {
            // need to load TP for this TZ
            return getTpWaypointForTz(inWaypoint);
        } else {
            LOGGER.error("waypoint type is not handled, " + inWaypoint.getAgvWaypointType());
            return null;
        }
    }

    /**
     * Treats the waypoint's gkey as a StackBlock key and uses the first "ABM_STACK" descendant.
     * For example, a zone whose descendant list is [A, B] resolves to A's waypoint. A null or
     * empty list, or a first element that is null, gives null.
     */
    private IAhtWaypoint getTpWaypointForTz(IAhtWaypoint inWaypoint) {
        IAhtWaypoint retVal = null;
        StackBlock tz = (StackBlock)HibernateApi.getInstance().get(StackBlock.class, inWaypoint.getGkey());
        List<AbstractBin> tps = tz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        if(tps != null && !tps.isEmpty() && tps.get(0) != null) {
            retVal = getWaypoint(tps.get(0).getAbnName());
        }
        if(retVal == null) {
            LOGGER.error("could not get TP waypoint for " + inWaypoint.getNameKey());
        }
        return retVal;
    }

    /**
     * Converts an external position string to a slot through TeamsEciPositionAdapter. The slot is
     * then looked up with the provider bean "binBackedDriveDataProvider", not in this instance's
     * waypoint map.
     */
    private static IAhtWaypoint getWaypointForEciPositionName(String inEciPositionStr) {
        TeamsEciPositionAdapter pbAdapter1 = new TeamsEciPositionAdapter(
            ContextHelper.getThreadUserContext(), inEciPositionStr);
        String locSlot = pbAdapter1.getLocSlot();
        IDriveDataProvider driveDataProvider = (IDriveDataProvider)Roastery.getBean("binBackedDriveDataProvider");
        return driveDataProvider.getWaypoint(locSlot);
    }

    /**
     * Reads one field of a quayside record as a position name and loads the YardSection whose key
     * is the resolved waypoint's gkey. It returns null when no waypoint matches.
     */
    private YardSection getYardSectionForEciPositionId(Map inDriveDataMap, String inEciId) {
        String eciPositionName = (String)inDriveDataMap.get(inEciId);

        IAhtWaypoint waypoint = getWaypointForEciPositionName(eciPositionName);
        if(waypoint == null) {
            LOGGER.error("could not get waypoint for " + eciPositionName);
            return null;
        }
        return (YardSection)HibernateApi.getInstance().get(YardSection.class, waypoint.getGkey());
    }

    /**
     * Both waypoints are cast to QcWorkQueueAhtWaypoint; getDriveData only calls this when both
     * ends are QUAY_CRANE. The route runs through the origin's exit buffer and the destination's
     * entry buffer. It is valid only when both buffers sit in the same block and their row ranges
     * overlap. The result is the sum of the four buffer times divided by 2, which is the average
     * exit time plus the average entry time.
     */
    private double getQcToQcDriveTime(IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest) {
        QcWorkQueueAhtWaypoint origQcWp = (QcWorkQueueAhtWaypoint) inWpOrig;
        QcWorkQueueAhtWaypoint destQcWp = (QcWorkQueueAhtWaypoint) inWpDest;
        //  get QC drive data for origin
        String origWorkQueueName = origQcWp.getWqName();
        if(origWorkQueueName == null) {
            LOGGER.error("QC waypoint " + origQcWp.getNameKey() + " does not have work queue assigned");
            return INVALID_DRIVE_DATA;
        }

        //  get QC drive data for destination
        String destWorkQueueName = destQcWp.getWqName();
        if(destWorkQueueName == null) {
            LOGGER.error("QC waypoint " + destQcWp.getNameKey() + " does not have work queue assigned");
            return INVALID_DRIVE_DATA;
        }

        // A missing record marks the quayside cache INVALID. isCacheReady then reports false and
        // getDriveData refuses every request until a rebuild restores READY.
        Map origDriveDataMap = (Map)getQuaysideDriveDataFromCache(origQcWp.getQcName(), origWorkQueueName);
        if (origDriveDataMap == null) {
            LOGGER.warn("no data in the cache for " + origQcWp.getNameKey());
            invalidateDriveDataCache(getYardKey(), QUAYSIDE_CACHE_NAME);
            return INVALID_DRIVE_DATA;
        }
        Map destDriveDataMap = (Map)getQuaysideDriveDataFromCache(destQcWp.getQcName(), destWorkQueueName);
        if (destDriveDataMap == null) {
            LOGGER.warn("no data in the cache for " + destQcWp.getNameKey());
            invalidateDriveDataCache(getYardKey(), QUAYSIDE_CACHE_NAME);
            return INVALID_DRIVE_DATA;
        }

        // get yard sections for parallel buffers
        YardSection origPbStartSection = getYardSectionForEciPositionId(origDriveDataMap, "WQBS_EXITBUFFERSTART");
        YardSection origPbEndSection = getYardSectionForEciPositionId(origDriveDataMap, "WQBS_EXITBUFFEREND");
        YardSection destPbStartSection = getYardSectionForEciPositionId(destDriveDataMap, "WQBS_ENTRYBUFFERSTART");
        YardSection destPbEndSection = getYardSectionForEciPositionId(destDriveDataMap, "WQBS_ENTRYBUFFEREND");

        if(origPbStartSection == null || origPbEndSection == null ||
           destPbStartSection == null || destPbEndSection == null) {
            LOGGER.error("could not get yard section for one of parallel buffers");
            return INVALID_DRIVE_DATA;
        }

        // they can be part of one block or
        // they can be parts of two blocks
        AbstractBlock origPbBlock = (AbstractBlock) HibernateApi.getInstance().load(AbstractBlock.class,
                                                                    origPbStartSection.getAbnParentBin().getAbnGkey());
        AbstractBlock destPbBlock = (AbstractBlock) HibernateApi.getInstance().load(AbstractBlock.class,
                                                                    destPbStartSection.getAbnParentBin().getAbnGkey());
        if (origPbBlock != destPbBlock) {
            // PBs can be in different blocks, but they may still overlap
            // TODO
            LOGGER.error("orig and dest parallel buffers belong to different blocks");
            return INVALID_DRIVE_DATA;
        }

        int origStartIndex = origPbStartSection.getAsnRowIndex().intValue();
        int origEndIndex = origPbEndSection.getAsnRowIndex().intValue();
        int destStartIndex = destPbStartSection.getAsnRowIndex().intValue();
        int destEndIndex = destPbEndSection.getAsnRowIndex().intValue();

        // here we can assume that they are within the same block
        // need to check if they overlap
        int origMaxIndex = origStartIndex > origEndIndex ? origStartIndex : origEndIndex;
        int origMinIndex = origStartIndex < origEndIndex ? origStartIndex : origEndIndex;
        int destMaxIndex = destStartIndex > destEndIndex ? destStartIndex : destEndIndex;
        int destMinIndex = destStartIndex < destEndIndex ? destStartIndex : destEndIndex;
        if(origMinIndex > destMaxIndex || destMinIndex > origMaxIndex) {
            // they do not overlap, no matter what we return invalid drive time value
            LOGGER.debug("orig and dest PBs do not overlap, returning invalid data value");
            return INVALID_DRIVE_DATA;
        }
        // we do not have to really check on which side orig PB is

        //  return the average exit buffer time plus the average entry buffer time
        Integer origStartTime = EciMessageAccessor.getEciMessageFieldValue(
            Integer.class, origDriveDataMap, "WQBS_EXITBUFFERSTARTTIME");
        Integer origEndTime = EciMessageAccessor.getEciMessageFieldValue(
            Integer.class, origDriveDataMap, "WQBS_EXITBUFFERENDTIME");
        Integer destStartTime = EciMessageAccessor.getEciMessageFieldValue(
            Integer.class, destDriveDataMap, "WQBS_ENTRYBUFFERSTARTTIME");
        Integer destEndTime = EciMessageAccessor.getEciMessageFieldValue(
            Integer.class, destDriveDataMap, "WQBS_ENTRYBUFFERENDTIME");
        if(origStartTime == null || origEndTime == null || destStartTime == null || destEndTime == null) {
            LOGGER.error("could not get parallel buffer data");
            return INVALID_DRIVE_DATA;
        }
        // Example: exit times 30 and 50 and entry times 40 and 60 give (30 + 50 + 40 + 60) / 2.0 =
        // 90, which is the exit average 40 plus the entry average 50.
        Double qcToQcTime = (origStartTime.intValue() + origEndTime.intValue() +
                             destStartTime.intValue() + destEndTime.intValue()) / 2.0;

        LOGGER.debug("qcToQcTime is " + qcToQcTime);
        return qcToQcTime;
    }

    /**
     * Handles routes with exactly one QC end, in either direction. The job step state chooses
     * between the QC's entry buffers and its exit buffers. The QC-to-buffer time is the mean of
     * the two buffer times. The other end's time is the mean of its waterside times to the two
     * buffer ends. Example: buffer times 20 and 40 give 30, segment times 100 and 120 give 110,
     * and the total is 140.
     */
    private double getQuaysideDriveTime(IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest,
                                        CheJobStepStateEnum inJobStepState) {
        IAhtWaypoint tmpQcWaypoint, theOtherWaypoint;
        if(AhtWaypointTypeEnum.QUAY_CRANE == inWpOrig.getAgvWaypointType()) {
            tmpQcWaypoint = inWpOrig;
            theOtherWaypoint = inWpDest;
        } else {
            tmpQcWaypoint = inWpDest;
            theOtherWaypoint = inWpOrig;
        }
        LOGGER.debug("QC waypoint is " + tmpQcWaypoint.getNameKey());
        LOGGER.debug("the other waypoint is " + theOtherWaypoint.getNameKey());

        // The QC end must be a QcWorkQueueAhtWaypoint, because its QC name and work queue name
        // form the quayside cache key.
        QcWorkQueueAhtWaypoint theQcWaypoint = (QcWorkQueueAhtWaypoint) tmpQcWaypoint;

        //  get QC drive data
        String workQueueName = theQcWaypoint.getWqName();
        if(workQueueName == null) {
            LOGGER.error("QC waypoint does not have work queue assigned");
            return INVALID_DRIVE_DATA;
        }

        //  get drive data
        Map driveTimeDataMap = (Map)getQuaysideDriveDataFromCache(theQcWaypoint.getQcName(), workQueueName);
        if(driveTimeDataMap == null) {
            LOGGER.warn("no data in the cache for " + theQcWaypoint.getNameKey());
            invalidateDriveDataCache(getYardKey(), QUAYSIDE_CACHE_NAME);
            return INVALID_DRIVE_DATA;
        }

        if (driveTimeDataMap != null) {
            // we have parallel buffer start and end
            String pbStartFieldName, pbEndFieldName, pbStartTimeFieldName, pbEndTimeFieldName;
            // Entry buffers are used for the two states that head to the ship, TOSHIPTOCOLLECTCNTR
            // and TOSHIPTODROPCNTR. Every other state uses exit buffers. The same flag later sets
            // the direction of the waterside lookups.
            boolean needEntryBuffers = needEntryBuffers(inJobStepState);
            if(needEntryBuffers) {
                pbStartFieldName = "WQBS_ENTRYBUFFERSTART";
                pbEndFieldName = "WQBS_ENTRYBUFFEREND";
                pbStartTimeFieldName = "WQBS_ENTRYBUFFERSTARTTIME";
                pbEndTimeFieldName = "WQBS_ENTRYBUFFERENDTIME";
            } else{
                pbStartFieldName = "WQBS_EXITBUFFERSTART";
                pbEndFieldName = "WQBS_EXITBUFFEREND";
                pbStartTimeFieldName = "WQBS_EXITBUFFERSTARTTIME";
                pbEndTimeFieldName = "WQBS_EXITBUFFERENDTIME";
            }
            String pbStartName = EciMessageAccessor.getEciMessageFieldValue(
                String.class, driveTimeDataMap, pbStartFieldName);
            String pbEndName = EciMessageAccessor.getEciMessageFieldValue(
                String.class, driveTimeDataMap, pbEndFieldName);
            Integer pbStartTime = EciMessageAccessor.getEciMessageFieldValue(
                Integer.class, driveTimeDataMap, pbStartTimeFieldName);
            Integer pbEndTime = EciMessageAccessor.getEciMessageFieldValue(
                Integer.class, driveTimeDataMap, pbEndTimeFieldName);

            if(pbStartName == null || pbEndName == null || pbStartTime == null || pbEndTime == null) {
                LOGGER.error("could not get parallel buffer data");
                return INVALID_DRIVE_DATA;
            }
            LOGGER.debug("pbStart is " + pbStartName + ", pbEnd is " + pbEndName +
                         ", pbStartTime is " + pbStartTime + ", pbEndTime is " + pbEndTime);

            Double qcToPbTime = (pbStartTime.intValue() + pbEndTime.intValue()) / 2.0;
            LOGGER.debug("qcToPbTime is " + qcToPbTime);

            double pbToOtherDriveTime = INVALID_DRIVE_DATA;
            //  the other one can be YARD_TP or QC_BUFFER
            if(theOtherWaypoint.getAgvWaypointType() == AhtWaypointTypeEnum.YARD_TP) {

                // The waterside cache gives the time between the yard transfer point and each end
                // of the chosen buffer range.
                pbToOtherDriveTime = getPbToWsDriveTime(pbStartName, pbEndName,
                                                        theOtherWaypoint, needEntryBuffers);

            } else if(theOtherWaypoint.getAgvWaypointType() == AhtWaypointTypeEnum.QC_BUFFER) {
                // check that we are not trying to drive within the range of entry buffers
                if(isPbWaypointInTheEntryRange(theOtherWaypoint,driveTimeDataMap)) {
                    // A QC buffer waypoint inside the queue's own entry range gets no drive time.
                    return INVALID_DRIVE_DATA;
                }
                pbToOtherDriveTime = getPbToPbDriveTime(pbStartName, pbEndName,
                                                        theOtherWaypoint, needEntryBuffers);
            } else {
                // Any other type leaves the segment INVALID, so the whole route is reported as
                // invalid below.
                LOGGER.error("unexpected other waypoint type " + theOtherWaypoint.getAgvWaypointType());
            }

            if(pbToOtherDriveTime == INVALID_DRIVE_DATA) {
                return INVALID_DRIVE_DATA;
            } else {
                // The route time is the QC-to-buffer average plus the buffer-to-other average.
                return qcToPbTime + pbToOtherDriveTime;
            }
        }
        return INVALID_DRIVE_DATA;
    }

    /**
     * Compares row indexes inclusively and works for either order of start and end. Example: entry
     * start 8, entry end 4 and waypoint row 5 give 5 >= 4 && 5 <= 8, which is true. If any section
     * cannot be found, the result is false, so the caller goes on to compute a time.
     */
    private boolean isPbWaypointInTheEntryRange(IAhtWaypoint inWaypoint, Map inDriveDataMap) {
        YardSection inWaypointSection = (YardSection)HibernateApi.getInstance().get(YardSection.class,
                                                                                    inWaypoint.getGkey());
        YardSection pbEntryStartSection = getYardSectionForEciPositionId(inDriveDataMap, "WQBS_ENTRYBUFFERSTART");
        YardSection pbEntryEndSection = getYardSectionForEciPositionId(inDriveDataMap, "WQBS_ENTRYBUFFEREND");

        if(inWaypointSection == null || pbEntryStartSection == null || pbEntryEndSection == null) {
            LOGGER.error("could not get yard section");
            return false;
        }
        int inWaypointSectionIndex = inWaypointSection.getAsnRowIndex().intValue();
        int pbEntryStartSectionIndex = pbEntryStartSection.getAsnRowIndex().intValue();
        int pbEntryEndSectionIndex = pbEntryEndSection.getAsnRowIndex().intValue();
        if(pbEntryStartSectionIndex < pbEntryEndSectionIndex) {
            return inWaypointSectionIndex >= pbEntryStartSectionIndex &&
                   inWaypointSectionIndex <= pbEntryEndSectionIndex;
        } else {
            return inWaypointSectionIndex >= pbEntryEndSectionIndex &&
                   inWaypointSectionIndex <= pbEntryStartSectionIndex;
        }
    }

    // inTheOtherWaypoint is a QC_BUFFER
    private double getPbToPbDriveTime(String inPbStartName, String inPbEndName,
                                      IAhtWaypoint inTheOtherWaypoint, boolean inNeedEntryBuffers) {
        //  pbStartName and pbEndName are actual PB waypoints
        double otherToPbStartTime, otherToPbEndTime;
        if (inNeedEntryBuffers) {
            otherToPbStartTime = getWatersideDriveTime(inTheOtherWaypoint, inPbStartName);
            otherToPbEndTime = getWatersideDriveTime(inTheOtherWaypoint, inPbEndName);
        } else {
            otherToPbStartTime = getWatersideDriveTime(inPbStartName, inTheOtherWaypoint);
            otherToPbEndTime = getWatersideDriveTime(inPbEndName, inTheOtherWaypoint);
        }

        if(INVALID_DRIVE_DATA == otherToPbStartTime || INVALID_DRIVE_DATA == otherToPbEndTime) {
            return INVALID_DRIVE_DATA;
        }

        return (otherToPbStartTime + otherToPbEndTime)/2.0;
    }

    // inTheOtherWaypoint is a YARD_TP
    private double getPbToWsDriveTime(String inPbStartName, String inPbEndName,
                                      IAhtWaypoint inTheOtherWaypoint, boolean inNeedEntryBuffers) {
        // pbStartName and pbEndName are actual PB waypoints;
        // the result is the average of the times to/from both ends
        double pbStartToOtherTime, pbEndToOtherTime;
        if(inNeedEntryBuffers) {
            pbStartToOtherTime = getWatersideDriveTime(inTheOtherWaypoint, inPbStartName);
            pbEndToOtherTime = getWatersideDriveTime(inTheOtherWaypoint, inPbEndName);
        } else {
            pbStartToOtherTime = getWatersideDriveTime(inPbStartName, inTheOtherWaypoint);
            pbEndToOtherTime = getWatersideDriveTime(inPbEndName, inTheOtherWaypoint);
        }

        if(INVALID_DRIVE_DATA == pbStartToOtherTime || INVALID_DRIVE_DATA == pbEndToOtherTime) {
            return INVALID_DRIVE_DATA;
        }

        return (pbStartToOtherTime + pbEndToOtherTime)/2.0;
    }

    /**
     * Each waypoint overload converts its waypoint arguments to position names with
     * getWaypointEciName, then delegates to the string-pair lookup.
     */
    private double getWatersideDriveTime(@NotNull IAhtWaypoint inFromWaypoint, @NotNull IAhtWaypoint inToWaypoint) {
        if(inFromWaypoint == null || inToWaypoint == null) {
            LOGGER.debug("getWatersideDriveTime() - from and/or to waypoint is null");
        }

        // need to get slots for TPs
        String fromEciStr = getWaypointEciName(inFromWaypoint);
        String toEciStr = getWaypointEciName(inToWaypoint);
        return getWatersideDriveTime(fromEciStr, toEciStr);
    }

    private double getWatersideDriveTime(@NotNull IAhtWaypoint inFromWaypoint, @NotNull String inToEciStr) {
        if(inFromWaypoint == null) {
            LOGGER.debug("getWatersideDriveTime() - from waypoint is null");
        }

        String fromEciStr = getWaypointEciName(inFromWaypoint);
        return getWatersideDriveTime(fromEciStr, inToEciStr);
    }

    private double getWatersideDriveTime(@NotNull String inFromEciStr, @NotNull IAhtWaypoint inToWaypoint) {
        if(inToWaypoint == null) {
            LOGGER.debug("getWatersideDriveTime() - to waypoint is null");
        }

        String toEciStr = getWaypointEciName(inToWaypoint);
        return getWatersideDriveTime(inFromEciStr, toEciStr);
    }

    /**
     * Looks up the directed pair in the waterside cache. The stored value may be a full record
     * map, as written by the rebuild or by updateWatersideDriveTime, or a bare Number. The
     * DRIVETIMESTATUS_DRIVETIME entry or the number itself becomes the result. A miss marks the
     * waterside cache INVALID, which blocks getDriveData until a rebuild.
     */
    private double getWatersideDriveTime(@NotNull String inFromStr, @NotNull String inToStr) {
        LOGGER.debug("getting drive time for " + inFromStr + " and " + inToStr);
        Object driveTimeDataMap = getWatersideDriveDataFromCache(inFromStr, inToStr);
        if (driveTimeDataMap == null) {
            LOGGER.warn("cache ops - no data in the cache for " + inFromStr + " and " + inToStr);
            invalidateDriveDataCache(getYardKey(), WATERSIDE_CACHE_NAME);
            return INVALID_DRIVE_DATA;
        }
        // else - carry on
        double driveTime = INVALID_DRIVE_DATA;
        String driveTimeKey = "DRIVETIMESTATUS_DRIVETIME";
        Object driveTimeObj = (driveTimeDataMap instanceof Map) ?
            ((Map) driveTimeDataMap).get(driveTimeKey) : driveTimeDataMap;
        driveTime = Double.valueOf(((Number)driveTimeObj).doubleValue());
        LOGGER.debug(inFromStr + " to " + inToStr + " time is " + driveTime);
        return driveTime;
    }

    /**
     * Reloads every work_queue_buffer_status record through a synchronous ESB call and stores each
     * one under its WQBS_QCID and WQBS_WORKQUEUE. The status is INITIALIZING while this runs, so
     * isCacheReady keeps readers away from a half-filled cache. The finally block always writes
     * the final status, so a rebuild never leaves INITIALIZING behind. The status is READY on
     * success and INVALID if anything threw.
     */
    private CacheStatus rebuildQuaysideCache(Serializable inYardKey) {
        LogUtils.forceLogAtInfo(LOGGER, "cache ops - rebuildQuaysideCache... yard key " + inYardKey);
        ICache<String, CacheStatus> cacheStatusCache = getDriveTimeCacheStatusCacheForYard(inYardKey);
        cacheStatusCache.put(QUAYSIDE_CACHE_NAME + inYardKey, CacheStatus.INITIALIZING);

        CacheStatus newCacheStatus = CacheStatus.INVALID;
        ICache<String, Object> quaysideDrivaDataCache = getQuaysideDriveDataCacheForYard(inYardKey);
        try {
            // The cache is cleared before the fetch. If the fetch fails, the cache stays empty and
            // is marked INVALID.
            quaysideDrivaDataCache.removeAll();
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - getting all the records from work_queue_buffer_status");
            IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
            Object eciDriveTimeResponse = esbClient.sendSynchronousNotification(
                EsbConfigurationTypeEnum.CONTROL, "vm://selectWorkQueueBufferStatusEntryFlowEndpoint", null);
            // A response that is not a List throws here and ends the rebuild as INVALID.
            List qr = (List) eciDriveTimeResponse;
            if (qr.isEmpty()) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("cache ops - there are no records for work_queue_buffer_status");
                }
            } else {
                LogUtils.forceLogAtInfo(LOGGER, "cache ops - got " + qr.size() + " records from work_queue_buffer_status");
                for (Object qrO : qr) {
                    Map driveTimeDataMap = (Map) qrO;

                    // Entries are keyed by QC id and work queue name. QC lookups pass the QC
                    // waypoint's QC name and work queue name, so the QC id must equal that QC
                    // name.
                    String qcId = (String) driveTimeDataMap.get("WQBS_QCID");
                    String wqName = (String) driveTimeDataMap.get("WQBS_WORKQUEUE");

                    // now we have to register possible drive time data
                    putDriveDataToCache(qcId, wqName, driveTimeDataMap, QUAYSIDE_CACHE_NAME);
                }
            }
            // READY is reached even when the response had no records, which leaves an empty cache
            // whose lookups all miss.
            newCacheStatus = CacheStatus.READY;
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - quayside drive time cache rebuilt for yard key = " + inYardKey);
        } catch (Throwable t) {
            LOGGER.error(t);
        } finally {
            cacheStatusCache.put(QUAYSIDE_CACHE_NAME + inYardKey, newCacheStatus);
        }
        return newCacheStatus;
    }

    /**
     * Same steps as rebuildQuaysideCache, for drive_time_status records keyed by
     * DRIVETIMESTATUS_FROMTPID and DRIVETIMESTATUS_TOTPID. The request carries an empty map as its
     * payload.
     */
    private CacheStatus rebuildWatersideCache(Serializable inYardKey) {
        LogUtils.forceLogAtInfo(LOGGER, "cache ops - rebuildWatersideCache... yard key " + inYardKey);
        ICache<String, CacheStatus> cacheStatusCache = getDriveTimeCacheStatusCacheForYard(inYardKey);
        cacheStatusCache.put(WATERSIDE_CACHE_NAME + inYardKey, CacheStatus.INITIALIZING);

        CacheStatus newCacheStatus = CacheStatus.INVALID;
        ICache<String, Object> watersideDriveDataCache = getWatersideDrivaDataCacheForYard(inYardKey);
        try {
            watersideDriveDataCache.removeAll();
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - getting all the records from drive_time_status");
            IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
            Object eciDriveTimeResponse = esbClient.sendSynchronousNotification(
                EsbConfigurationTypeEnum.CONTROL, "vm://selectDriveTimeStatusEntryFlowEndpoint", new HashMap());
            List qr = (List) eciDriveTimeResponse;
            if (qr.isEmpty()) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("cache ops - there are no records for drive_time_status");
                }
            } else {
                LogUtils.forceLogAtInfo(LOGGER, "cache ops - got " + qr.size() + " records from drive_time_status");
                for (Object qrO : qr) {
                    Map driveTimeDataMap = (Map) qrO;

                    String fromTp = (String) driveTimeDataMap.get("DRIVETIMESTATUS_FROMTPID");
                    String toTp = (String) driveTimeDataMap.get("DRIVETIMESTATUS_TOTPID");

                    // now we have to register possible drive time data
                    putDriveDataToCache(fromTp, toTp, driveTimeDataMap, WATERSIDE_CACHE_NAME);
                }
            }
            newCacheStatus = CacheStatus.READY;
            LogUtils.forceLogAtInfo(LOGGER, "cache ops - waterside drive time cache rebuilt for yard key = " + inYardKey);
        } catch (Throwable t) {
            LOGGER.error(t);
        } finally {
            cacheStatusCache.put(WATERSIDE_CACHE_NAME + inYardKey, newCacheStatus);
        }
        return newCacheStatus;
    }

    /**
     * Returns true only for the two job step states that head to the ship. getQuaysideDriveTime
     * then uses entry buffers instead of exit buffers.
     */
    private static boolean needEntryBuffers(CheJobStepStateEnum inJobStepState) {
        return CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR == inJobStepState ||
                CheJobStepStateEnum.TOSHIPTODROPCNTR == inJobStepState;
    }
    /**
     * Returns the current yard's status for the given cache name prefix. The result is null when
     * the status was never set or the status cache is unavailable.
     */
    @Nullable
    public CacheStatus getDriveDataCacheStatus(String inCacheName) {
        Serializable yardKey = getYardKey();
        ICache<String, CacheStatus> cache = getDriveTimeCacheStatusCacheForYard(yardKey);
        if(cache == null) {
            return null;
        }
        return cache.get(inCacheName + yardKey);
    }

    /**
     * Maps one of the two drive-data name constants to the current yard's cache. Any other name,
     * or a cache the manager cannot supply, gives null and an error log.
     */
    @Nullable
    private ICache<String, Object> getDriveDataCache(String inCacheName) {
        Serializable yardKey = getYardKey();
        ICache<String, Object> cache = null;
        if(WATERSIDE_CACHE_NAME.equals(inCacheName)) {
            cache = getWatersideDrivaDataCacheForYard(yardKey);
        } else if(QUAYSIDE_CACHE_NAME.equals(inCacheName)) {
            cache = getQuaysideDriveDataCacheForYard(yardKey);
        }
        if(cache == null) {
            LOGGER.error("could not get yard cache map for yard key " + yardKey);
        }
        return cache;
    }

    /**
     * Each yard gets its own replicated cache, named by the cache name with the yard key appended.
     */
    private ICache<String, Object> getWatersideDrivaDataCacheForYard(Serializable inYardKey) {
        return Caching.getCacheManager().getReplicatedCache(WATERSIDE_CACHE_NAME + inYardKey);
    }

    private ICache<String, Object> getQuaysideDriveDataCacheForYard(Serializable inYardKey) {
        return Caching.getCacheManager().getReplicatedCache(QUAYSIDE_CACHE_NAME + inYardKey);
    }

    private ICache<String, CacheStatus> getDriveTimeCacheStatusCacheForYard(Serializable inYardKey) {
        return Caching.getCacheManager().getReplicatedCache(STATUS_CACHE_NAME + inYardKey);
    }

    /**
     * The key comes from DriveTimeCacheAccessor.getCompoundKey, the same helper
     * getDriveDataFromCache uses, so writes and reads agree. When the cache is unavailable, the
     * data is dropped after an error log.
     */
    @Override
    protected void putDriveDataToCache(String inFrom, String inTo, Object inData, String inCacheName) {
        LOGGER.debug("putting drive data to cache - for " + inFrom + " and " + inTo);
        ICache<String, Object> cache = getDriveDataCache(inCacheName);
        if (cache != null) {
            String hashKey = DriveTimeCacheAccessor.getCompoundKey(inFrom, inTo);
            cache.put(hashKey, inData);
        } else {
            LOGGER.error("Could not get cache for " + inCacheName);
        }
    }

    private Object getQuaysideDriveDataFromCache(String inFrom, String inTo) {
        return getDriveDataFromCache(inFrom, inTo, QUAYSIDE_CACHE_NAME);
    }

    private Object getWatersideDriveDataFromCache(String inFrom, String inTo) {
        return getDriveDataFromCache(inFrom, inTo, WATERSIDE_CACHE_NAME);
    }

    /**
     * Returns the stored value for the pair, or null when the cache is unavailable or holds
     * nothing for it. Callers treat a null result as a miss.
     */
    @Override
    protected Object getDriveDataFromCache(String inFrom, String inTo, String inCacheName) {
        ICache<String, Object> yardCacheMap = getDriveDataCache(inCacheName);
        if(yardCacheMap == null) {
            LOGGER.error("Could not get cache for " + inCacheName);
            return null;
        }
        return yardCacheMap.get(DriveTimeCacheAccessor.getCompoundKey(inFrom, inTo));
    }

    private static final Logger LOGGER = Logger.getLogger( EciDriveDataProvider.class );
    /**
     * These names are prefixes; every cache and status key appends the yard key.
     */
    private static final String STATUS_CACHE_NAME = "CONTROL:DRIVE_TIMES_STATUS";
    private static final String WATERSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_WATERSIDE";
    private static final String QUAYSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_QUAYSIDE";

    /**
     * A missing or INVALID status moves to INITIALIZING when a rebuild is scheduled or starts. A
     * rebuild ends in READY or INVALID. READY returns to INVALID on invalidate or a cache miss,
     * except while INITIALIZING.
     */
    public enum CacheStatus {
        INITIALIZING,
        READY,
        INVALID;
    }

    /**
     * getDriveData returns this value for a route whose two ends resolve to the same gkey.
     */
    private static final double MIN_VALID_DRIVE_TIME = 0.1;
}
