/*
 * Builds the scheduling problem snapshot for one CHE pool of automated haulers from the points of
 * work, work instructions, CHEs, incomplete work assignments and drive instructions stored in the
 * database. The constructor either deep-copies a given snapshot or creates one with empty
 * collections, and then keeps the snapshot's own waypoint, zone, move and worker sets in fields,
 * so each later step fills the snapshot in place. readModelFromDatabase runs the steps in a fixed
 * order. The QC transfer type is resolved first, then zones and their cached transfer waypoints
 * are built, then moves are built and enqueued into zone queues found by POW key, then workers are
 * built, and last, work assignments are applied to the workers found by CHE key. The waypoint
 * cache and the preferred transfer type are instance state shared by these steps.
 */
package com.talbero.control.business.agv;

import com.google.common.base.Throwables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance holds one snapshot, a waypoint cache keyed by name, and a snapshot time fixed when
 * the instance is created.
 */
@SuppressWarnings(value = "unused")
public class AhtSnapshotReader {

    /**
     * Reads both AGV and ASH kinds and starts from an empty snapshot. Its parking types are
     * therefore empty, so createZones takes the branch that adds water-side TZs only to ASC zones.
     */
    public AhtSnapshotReader(@NotNull Serializable inChePoolGKey) {
        this(inChePoolGKey, Arrays.asList(CheKindEnum.AGV, CheKindEnum.ASH), null);
    }

    /**
     * The given snapshot is copied, so reading from the database never changes the caller's
     * instance. _snapshotTime is initialised with the fields before this body runs, so the
     * snapshot gets the reader's creation time.
     */
    public AhtSnapshotReader(@NotNull Serializable inChePoolGKey, @NotNull List<CheKindEnum> inAhtKinds, @Nullable AhtProblemSnapshot inAgvProblemSnapshot) {
        _chePoolGKey = inChePoolGKey;
        // The kinds are copied into this reader's own list, so later changes to the caller's list
        // do not affect the CHE query.
        _ahtCheKinds.addAll(inAhtKinds);

        if (inAgvProblemSnapshot != null) {
            _snapshot = cloneSnapshot(inAgvProblemSnapshot);
        } else {
            _snapshot = createEmptyAgvProblemSnapshot();
        }

        _registeredWaypoints = _snapshot.getWaypoints();
        _registeredZones     = _snapshot.getZones();
        _registeredMoves     = _snapshot.getMoves();
        _registeredWorkers   = _snapshot.getWorkers();

        _snapshot.setSnapshotTime(_snapshotTime);
    }

    /**
     * Only the collections are set; the config provider is left unset. readModelFromDatabase then
     * falls back to getDefaultConfigProvider, and a null scheduler type selects the basic AGV
     * provider.
     */
    public static AhtProblemSnapshot createEmptyAgvProblemSnapshot() {
        LOGGER.debug("Creating Empty AhtProblemSnapshot");
        AhtProblemSnapshot snapshot = new AhtProblemSnapshot();

        snapshot.setMoveKinds(new IndexSet<>(1));
        snapshot.setAgvDriveStages(new IndexSet<>(1));
        snapshot.setTransferTypes(new IndexSet<>(1));
        snapshot.setJobStepTypes(new IndexSet<>(1));
        snapshot.setAgvControlActionTypes(new IndexSet<>(1));
        snapshot.setZoneTypes(new IndexSet<>(1));
        snapshot.setPeriods(new IndexSet<>(1));
        snapshot.setParkingTypes(new IndexSet<>(1));
        snapshot.setDeferralTypes(new IndexSet<>(1));
        snapshot.setProfileNames(new IndexSet<>(1));
        snapshot.setTrafficRegimeNames(new IndexSet<>(1));
        snapshot.setEmptyManeuverCharacteristics(new HashMap<>(5));
        snapshot.setLadenManeuverCharacteristics(new HashMap<>(5));
        snapshot.setJobStepModels(new IndexSet<>(1));
        snapshot.setParkingCentroidLocations(new IndexSet<>(1));
        snapshot.setWaypoints(new IndexSet<>(1));
        snapshot.setZones(new IndexSet<>(1));
        snapshot.setMoves(new IndexSet<>(1));
        snapshot.setWorkers(new IndexSet<>(1));

        LOGGER.debug("Empty AhtProblemSnapshot was created");
        return snapshot;
    }

    //Creates a deep copy of the given AhtProblemSnapshot
    public static AhtProblemSnapshot cloneSnapshot(AhtProblemSnapshot inAgvProblemSnapshot) {
        LOGGER.debug("Cloning AhtProblemSnapshot Configuration");
        // A null input returns null; the constructor checks for null before calling this, so it
        // never passes null.
        if (inAgvProblemSnapshot == null) {
            return null;
        }
        AhtProblemSnapshot snapshot = AscSchedulerUtils.copySerializableObject(inAgvProblemSnapshot);
        LOGGER.debug("AhtProblemSnapshot Configuration was cloned");
        return snapshot;
    }

    /**
     * Every rebuild step runs only when its input is non-empty. When a query finds nothing, the
     * zones, moves or workers already in the snapshot, for example from a cloned snapshot, are
     * kept rather than cleared. The returned object is the same _snapshot instance on every call.
     */
    public IAhtModel readModelFromDatabase() throws BizViolation {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Reading Agv Model from Database with ChePool gkey=" + _chePoolGKey);
        }
        IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");

        //Read the POWs with ChePool
        List<PointOfWork> pows = dbHelper.listPointOfWorks(_chePoolGKey);

        List<WorkInstruction> wiList = new ArrayList<>();

        if (pows != null && !pows.isEmpty()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found # of POWs=" + pows.size());
            }

            // The key array has the same order and length as the POW list.
            Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);
            IAhtSchedulerConfigurationProvider configurationProvider;
            // A provider set on the snapshot wins. Otherwise a new default provider is built for
            // this call only and is not stored on the snapshot.
            if (getSnapshot().getConfigProvider() != null) {
                configurationProvider = getSnapshot().getConfigProvider();
            } else {
                configurationProvider = getDefaultConfigProvider(getSnapshot().getSchedulerType());
            }

            // When no POWs are found, wiList stays the empty list created above, which the later
            // move-rebuild check relies on.
            wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configurationProvider);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found # of Work Instructions=" + wiList.size());
            }
        } else {
            LOGGER.warn("No POWs could be found with given ChePool gkey=" + _chePoolGKey + ". Check POWs and their dispatch mode (should be [A4])!");
        }

        List<Che> ahtList = dbHelper.listChes(_chePoolGKey, _ahtCheKinds);
        List<DriveInstruction> diList = new ArrayList<>();
        List<WorkAssignment> pendingDispatchWAs = new ArrayList<>();
        List<WorkAssignment> activeWAs = new ArrayList<>();
        List<WorkAssignment> pendingWAs = new ArrayList<>();

        if (ahtList != null && !ahtList.isEmpty()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found # of AHTs=" + ahtList.size());
            }

            Serializable[] agvPrimaryKeys = listCheGKeys(ahtList);

            List<WorkAssignment> relevantWas = getAgvSchedulerDbHelper().findIncompleteWorkAssignments(agvPrimaryKeys);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found # of WAs=" + relevantWas.size());
            }

            // PENDING_DISPATCH and PENDING_REJECTION go to the pending lists, and every other
            // status counts as active. Example: statuses [WORKING, PENDING_DISPATCH,
            // PENDING_REJECTION] give activeWAs=[WORKING] and pendingWAs=[PENDING_REJECTION,
            // PENDING_DISPATCH] after the append below.
            for (WorkAssignment wa : relevantWas) {

                if (WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())) {
                    pendingDispatchWAs.add(wa);
                } else if (WaStatusEnum.PENDING_REJECTION.equals(wa.getWorkassignmentStatusEnum())) {
                    pendingWAs.add(wa);
                } else {
                    activeWAs.add(wa);
                }
            }
            //Ensure Pending Dispatch take lower precedence than Busy
            pendingWAs.addAll(pendingDispatchWAs);

            // Drive instructions are only fetched when CHEs were found; otherwise diList stays
            // empty.
            diList = dbHelper.listDriveInstructions(agvPrimaryKeys);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found # of Drive Instructions=" + diList.size());
            }
        } else {
            LOGGER.warn("No AHTs could be found with given ChePool gkey=" + _chePoolGKey + ". Check AHTs and their Status (should be [WORKING])!");
        }
        // Runs even when no CHEs were found, in which case the synchronous type is chosen. It must
        // precede createZones and the move creation, because both read _preferredTransferTypeAtQc.
        resolvePreferredTransferType(ahtList);

        // Zones must be rebuilt before moves, because createWiMovesAndUpdateZones attaches each
        // move to the zone registered for its POW gkey.
        if (pows != null && !pows.isEmpty()) {
            _registeredZones.clear();
            createZones(pows);
        }

        // Moves are rebuilt when either list has entries. Example: 0 WIs and 2 DIs clears the old
        // moves and registers only the 2 DI moves. When both lists are empty, the old moves stay.
        if (!wiList.isEmpty() || !diList.isEmpty()) {
            _registeredMoves.clear();
            createWiMovesAndUpdateZones(wiList);
            createDiMoves(diList);
        }

        // Workers must exist before the work assignments are applied, because that step looks up
        // workers by CHE primary key.
        if (ahtList != null && !ahtList.isEmpty()) {
            _registeredWorkers.clear();
            createWorkers(ahtList);
        }

        if (activeWAs != null && pendingWAs != null) {
            // Active assignments are processed before pending ones, so pending work for a worker
            // already flagged in limbo is skipped.
            updateBusyWorkersWithMoves(activeWAs, pendingWAs);
        }

        return _snapshot;
    }

    /**
     * enable async XT mode only when the ChePOol contains ASH only Els
     */
    protected void resolvePreferredTransferType(List<Che> inAhts) {
        // Only the first CHE's kind decides. [ASH, AGV] gives the asynchronous type, and [AGV,
        // ASH], an empty list or null gives the synchronous type.
        if (inAhts != null && !inAhts.isEmpty() && inAhts.get(0).isCheOfKind(CheKindEnum.ASH)) {
            _preferredTransferTypeAtQc = QueueServerClass.getAsynchronousTransferTypeRequest(true);
        } else {
            _preferredTransferTypeAtQc = QueueServerClass.getSynchronousTransferTypeRequest(true);
        }
    }

    /**
     * With no thread yard, both the TZA list and the parallel-buffer list stay empty, and no
     * waypoints are cached. Waypoints are cached before any zone is built, because
     * addTransferZones matches zones only against the cache.
     */
    private void createZones(List<PointOfWork> inPows) {
        Yard yard = ContextHelper.getThreadYard();
        List<TransferZoneAssociation> tzaList = Collections.emptyList();

        List<YardSection> pbList = new ArrayList<>();
        if (yard != null) {
            tzaList = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(YardBinModel.downcast(yard.getYrdBinModel()));
            // The yard is loaded again by its primary key to get its bin model for the
            // parallel-buffer block search. Every section of every such block is collected.
            List<StackBlock> parallelBuffersBlocks = StackBlock.findParallelBuffersBlocks(getYardBinModel(yard.getPrimaryKey()));
            for (StackBlock parallelBuffersBlock : parallelBuffersBlocks) {
                List<YardSection> parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
                pbList.addAll(parallelBuffers);
            }
        }
        IDriveDataProvider dtmProvider = (IDriveDataProvider) Roastery.getBean("binBackedDriveDataProvider");
        cacheWaypointsFromTZAs(tzaList, dtmProvider);
        cacheWaypointsFromPBs(pbList, dtmProvider);
        IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
        // When parking types are configured, transfer waypoints come from the cache, matched by
        // zone type and location group. Otherwise only zones whose type name key is "ASC" get
        // water-side TZs. That list is queried again for each ASC zone and turned into new
        // waypoints that are not cached.
        if (!_snapshot.getParkingTypes().isEmpty()) {
            //Yard Model-driven, TZs come from concrete PBs
            for (PointOfWork pow : inPows) {
                IAhtZone zone = AgvModelHelper.createAgvZone(pow);
                addTransferZones((AhtZone) zone);
                _registeredZones.add(zone);
            }
        } else {
            for (PointOfWork pow : inPows) {
                IAhtZone zone = AgvModelHelper.createAgvZone(pow);
                // get water side TZs only for ASC zones
                if (zone.getZoneType().getNameKey().equals("ASC")) {
                    ((AhtZone) zone).addTransferZoneWaypoints(createYardAgvWaypointsFromTZAs(dbHelper.listAscWaterSideTransferZones()));
                }
                _registeredZones.add(zone);
            }
        }
    }

    /**
     * Loads the Yard entity through Hibernate by key and returns its bin model downcast to
     * YardBinModel.
     */
    private static YardBinModel getYardBinModel(@NotNull Serializable inYardKey) {
        Yard yard = (Yard) getHibernateAPI().get(Yard.class, inYardKey);
        return YardBinModel.downcast(yard.getYrdBinModel());
    }

    /**
     * Each parking type's structured form supplies a ZONE part and a LOCATION part. A cached
     * waypoint is added only when the ZONE part maps to this zone's type, the waypoint type
     * matches the zone type, and its transfer position equals the LOCATION part.
     * ZoneLocationGroupType.valueOf throws IllegalArgumentException for a name that is not one of
     * its constants.
     */
    private void addTransferZones(@NotNull AhtZone inZone) {
        for (IAhtInstructionType agvInstructionType : _snapshot.getParkingTypes()) {
            String zoneType = agvInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.ZONE);
            String locationType = agvInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION);


            if (zoneType != null && locationType != null &&
                    inZone.getZoneType().equals(ZoneType.ZONE_TYPES.get(zoneType))) {
                for (IAhtWaypoint waypoint : _waypointCache.values()) {
                    if (waypoint.getAgvWaypointType().isMatching(inZone.getZoneType()) &&
                            ZoneLocationGroupType.valueOf(locationType).equals(waypoint.getTransferPositionType())) {
                        inZone.addTransferZoneWaypoint(waypoint);
                    }
                }
            }

            //We need to know which TZ's for which ACTs
            Collection<IAhtWaypoint> parkingZones = inZone.getEligibleWaypoints(agvInstructionType);
            if (LOGGER.isInfoEnabled() && !parkingZones.isEmpty()) {
                LOGGER.info("Added " + parkingZones.size() + " eligible parking areas to [" + inZone.getNameKey() + "] for [" + agvInstructionType.getNameKey() + "]");
            }

        }
    }

    private void createWiMovesAndUpdateZones(List<WorkInstruction> inWiList) {

        // One Fetch stage and one Put stage are shared by every move built in this call.
        IAhtDriveStage receive = new AhtDriveStage("Fetch");
        IAhtDriveStage deliver = new AhtDriveStage("Put");

        for (WorkInstruction wi : inWiList) {
            IAhtMove move = null;
            // Any exception while building a move is logged at debug level only, and that WI is
            // skipped. A null move is skipped the same way.
            try {
                move = AgvModelHelper.createAhtMove(wi, _snapshot.getCanFetchTwinsFromDiffOrigins(), _preferredTransferTypeAtQc, null, true, true);
                move.setJobGKey(null);
            } catch (Exception ex) {
                LOGGER.debug("Could not create AGV move for : " + wi.describeWi() + "; move will not be considered for scheduling: " + ex.getLocalizedMessage());
            }
            if (move == null) {
                continue;
            }
            // The move is registered even when it never reaches a zone queue, for example because
            // it has no work queue, no POW or no registered zone.
            _registeredMoves.add(move);

            WorkQueue wq = wi.getWiWorkQueue();
            if (wq != null) {
                PointOfWork pow = wq.getWqPowViaWorkShift();
                if (pow != null) {
                    // Zones are looked up by POW gkey, so a POW that createZones did not register
                    // yields no zone, and its moves stay out of every queue.
                    AhtZone zone = (AhtZone) _registeredZones.getByKey(pow.getPointofworkGkey());
                    if (zone != null) {
                        //Create dummy Zone Queues
                        Map<Serializable, IAhtZoneQueue> zoneQueueMap = zone.getAgvZoneQueueMap();
                        // Queues are keyed by work queue name, so one queue per name per zone is
                        // created, and later WIs of the same queue reuse it.
                        AhtZoneQueue zoneQueue = (AhtZoneQueue) zoneQueueMap.get(wq.getWqName());
                        if (zoneQueue == null) {
                            zoneQueue = new AhtZoneQueue(wq.getWqGkey(), wq.getWqName(), zone);
                            // A POW without a push rate gets DEFAULT_PUSH_RATE, which is 30.
                            long pushRate = pow.getPointofworkPushRate() != null ? pow.getPointofworkPushRate() : DEFAULT_PUSH_RATE;
                            zoneQueue.setPushRate(pushRate);
                            // The first queue of a zone starts at the zone's last activity time. A
                            // later queue starts at the latest end time among the existing queues.
                            // Example: queues ending 10:05 and 10:20 give a start of 10:20. If no
                            // time is found, the start time is left unset.
                            if (zoneQueueMap.isEmpty() && zone.getLastActivityTime() != null) {
                                zoneQueue.setStartTime(zone.getLastActivityTime());
                            } else {
                                Date lastQueueCompletionTime = null;
                                for (IAhtZoneQueue queue : zoneQueueMap.values()) {
                                    Date completion = queue.getQueueEndTime();
                                    if (completion != null && (lastQueueCompletionTime == null || lastQueueCompletionTime.before(completion))) {
                                        lastQueueCompletionTime = completion;
                                    }
                                }
                                if (lastQueueCompletionTime != null) {
                                    zoneQueue.setStartTime(lastQueueCompletionTime);
                                }

                            }
                            zoneQueueMap.put(wq.getWqName(), zoneQueue);
                        }

                        //1. Set downline Move Locations for Zone[This a side-effect and can be errorneous]
                        if (move instanceof AhtMove) {
                            AhtMove agvMove = (AhtMove) move;
                            if (!WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())
                                    && !WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind())) {

                                agvMove.setAssociatedZone(deliver, zone);

                            } else {
                                agvMove.setAssociatedZone(receive, zone);
                            }
                        }

                        //2. Enqueue the moves into the queue respecting Ordering
                        if (wi.getValidatedEstimatedMoveTime() != null &&
                                (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()))) {
                            zoneQueue.enqueueMove(move, null, false);
                        } else {
                            zoneQueue.enqueueMove(move);
                        }
                    }
                }
            }
        }

        // This pass runs after all WIs are enqueued, over every registered zone. Walking each
        // queue in order, the first Suspended move and every move after it are removed from both
        // the queue and the move registry. Example: [A, B(Suspended), C] keeps only A. Removals
        // are collected first so the queue list is not changed while it is being iterated.
        for (IAhtZone zone : _registeredZones) {
            for (IAhtZoneQueue queue : zone.getAgvZoneQueueMap().values()) {
                //Removes the moves from a suspended move onwards
                List<IAhtMove> moveList = queue.getMoveQueue();
                boolean isQueueSuspended = false;
                Collection<IAhtMove> toRemove = new ArrayList<>();
                for (IAhtMove move : moveList) {
                    if (move.getStatus().getNameKey().equals("Suspended")) {
                        isQueueSuspended = true;
                    }
                    if (isQueueSuspended) {
                        toRemove.add(move);
                    }
                }
                for (IAhtMove move : toRemove) {
                    LOGGER.warn("Removing the move [" + move.getNameKey() + " because work queue[" + queue.getNameKey() + "] is suspended");
                    queue.dequeueMove(move);
                    _registeredMoves.remove(move);
                }
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Built: " + queue);
                }
            }
        }
    }

    /**
     * Unlike WI moves, there is no try/catch here, so an exception from createAgvMove leaves
     * readModelFromDatabase. Every DI move is registered with its job gkey cleared.
     */
    private void createDiMoves(List<DriveInstruction> inDiList) {
        for (DriveInstruction di : inDiList) {
            IAhtMove move = AgvModelHelper.createAgvMove(di);
            move.setJobGKey(null);
            _registeredMoves.add(move);
        }
    }

    /**
     * Throwable is caught, so a CHE that fails is logged and left out. Its work assignments then
     * find no worker in the snapshot.
     */
    private void createWorkers(List<Che> inAgvList) {
        for (Che agv : inAgvList) {
            try {
                IAhtWorker worker = AgvModelHelper.createAgvWorker(agv);
                _registeredWorkers.add(worker);
            }
            catch (Throwable t) {
                String msg = String.format("Error while creating Aht worker=%s; the Che and its related moves won't be considered for scheduling", agv.getCheShortName());
                LOGGER.warn(msg, t);
            }

        }
    }

    /**
     * Makes three passes that collect workers in limbo. The first pass covers active assignments
     * that fail to process. The second covers registered workers not yet flagged whose
     * transient-state check fails. The third covers pending assignments that fail to process,
     * skipping workers already flagged. Every flagged AhtWorker then has auto-dispatch turned off.
     */
    private void updateBusyWorkersWithMoves(@NotNull List<WorkAssignment> inActiveWAs, @NotNull List<WorkAssignment> inPendingWAs) throws BizViolation {

        Collection<IAhtWorker> workersInLimbo = new ArrayList<>();

        for (WorkAssignment wa : inActiveWAs) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found " + wa.describeWa());
            }

            if (!AgvModelHelper.processWorkerAssignment(wa, getSnapshot())) {
                IAhtWorker worker = getSnapshot().findWorker(wa.getWorkassignmentChe().getPrimaryKey());
                if (worker != null) {
                    LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                    workersInLimbo.add(worker);
                }
            }
        }

        for (IAhtWorker worker : _registeredWorkers) {
            if (!workersInLimbo.contains(worker) && !AgvModelHelper.processWorkerIfInTransientState(worker.getGkey(), getSnapshot(), getSnapshot().getConfigProvider())) {
                LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                workersInLimbo.add(worker);
            }
        }

        for (WorkAssignment wa : inPendingWAs) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found " + wa.describeWa());
            }
            IAhtWorker worker = getSnapshot().findWorker(wa.getWorkassignmentChe().getPrimaryKey());
            // A CHE without a worker gives null here. contains(null) is false, so the assignment
            // is still processed. A null added on failure is later skipped by the instanceof
            // check.
            if (workersInLimbo.contains(worker)) continue; //Ignore since it has already been flagged

            if (!AgvModelHelper.processWorkerAssignment(wa, getSnapshot())) {
                LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                workersInLimbo.add(worker);
            }
        }

        for (IAhtWorker worker : workersInLimbo) {
            if (worker instanceof AhtWorker) {
                ((AhtWorker) worker).setAutoDispatched(false);
            }
        }
    }

    /**
     * X-ray-block TZAs are skipped. Each remaining TZA yields a new YARD_TZ waypoint with no QC
     * transfer type, and the cache is not consulted.
     */
    private List<IAhtWaypoint> createYardAgvWaypointsFromTZAs(List<TransferZoneAssociation> inTZAs) {
        List<IAhtWaypoint> wayPointList = new ArrayList<>();
        for (TransferZoneAssociation tza : inTZAs) {
            if (isTransferZoneValid(tza))
                wayPointList.add(AgvModelHelper.createAgvWaypoint(tza.getTzaTransferZoneBin(),
                        AhtWaypointTypeEnum.YARD_TZ, tza, null, null));
        }
        return wayPointList;
    }

    /**
     * Looks up each valid TZA by its bin name, first in the cache, then in the drive data
     * provider, and otherwise builds a new YARD_TZ waypoint. Bins that the yard utils identify as
     * quay-crane transfer zones get the preferred QC transfer type. An entry already cached under
     * the bin name is never replaced.
     */
    private void cacheWaypointsFromTZAs(@NotNull List<TransferZoneAssociation> inTransferZoneAssociations, @Nullable IDriveDataProvider inDriveDataProvider) {
        IArgoYardUtils argoYardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
        for (TransferZoneAssociation tza : inTransferZoneAssociations) {
            if (isTransferZoneValid(tza)) {
                QueueServerClass transferTypeAtQc = argoYardUtils.isBlockQuayCraneTransferZone(tza.getTzaTransferZoneBin()) ? _preferredTransferTypeAtQc : null;
                String nameKey = tza.getTzaTransferZoneBin().getAbnName();
                IAhtWaypoint waypoint = _waypointCache.get(nameKey);
                if (waypoint == null && inDriveDataProvider != null) {
                    waypoint = inDriveDataProvider.getWaypoint(nameKey);
                }

                if (waypoint == null) {
                    waypoint = AgvModelHelper.createAgvWaypoint(tza.getTzaTransferZoneBin(),
                            AhtWaypointTypeEnum.YARD_TZ, tza, transferTypeAtQc, null);
                }
                if (!_waypointCache.containsKey(nameKey)) {
                    _waypointCache.put(waypoint.getNameKey(), waypoint);
                }
            }
        }
    }

    /**
     * A TZA counts as valid only when it is not associated with an X-ray block.
     */
    private static boolean isTransferZoneValid(TransferZoneAssociation inTza) {
        return !inTza.isAssociatedToXrayBlock();
    }

    /**
     * Uses the same lookup order as the TZA caching, keyed by section name. New waypoints are
     * QC_BUFFER type with no TZA and no transfer type, and the first entry for a name is kept.
     */
    private void cacheWaypointsFromPBs(@NotNull List<YardSection> inPBs, @Nullable IDriveDataProvider inDriveDataProvider) {
        for (YardSection pb : inPBs) {
            String nameKey = pb.getAbnName();
            IAhtWaypoint waypoint = _waypointCache.get(nameKey);
            if (waypoint == null && inDriveDataProvider != null) {
                waypoint = inDriveDataProvider.getWaypoint(nameKey);
            }

            if (waypoint == null) {
                waypoint = AgvModelHelper.createAgvWaypoint(pb, AhtWaypointTypeEnum.QC_BUFFER, null, null, null);
            }
            if (!_waypointCache.containsKey(nameKey)) {
                _waypointCache.put(waypoint.getNameKey(), waypoint);
            }
        }
    }

    private List<IAhtWaypoint> createWaypointsFromPBs(@NotNull List<YardSection> inPBs, @NotNull ZoneLocationGroupType inZoneLocationGroupType, @NotNull IZoneType inZoneType) {
        List<IAhtWaypoint> result = new ArrayList<>();
        for (YardSection pb : inPBs) {
            IAhtWaypoint waypoint = AgvModelHelper.createAgvWaypoint(pb, AhtWaypointTypeEnum.QC_BUFFER, null, null, null);
            if (waypoint.getAgvWaypointType().isMatching(inZoneType) && inZoneLocationGroupType.equals(waypoint.getTransferPositionType())) {
                result.add(waypoint);
            }
        }
        return result;
    }

    /**
     * The keys are in list order, and an empty list gives an empty array.
     */
    private Serializable[] listPointOfWorkGKeys(List<PointOfWork> inPowList) {
        Serializable[] gKeys = new Serializable[inPowList.size()];
        int i = 0;
        for (PointOfWork pow : inPowList) {
            gKeys[i++] = pow.getPointofworkGkey();
        }
        return gKeys;
    }

    private Serializable[] listCheGKeys(List<Che> inCheList) {
        Serializable[] gKeys = new Serializable[inCheList.size()];
        int i = 0;
        for (Che che : inCheList) {
            gKeys[i++] = che.getCheGkey();
        }
        return gKeys;
    }

    /**
     * Chooses a Groovy provider script by scheduler type: advanced AGV, advanced ASH, or basic AGV
     * for any other value, including null. A new instance is created on each call. Checked
     * exceptions from script loading are rethrown wrapped in a RuntimeException by
     * Throwables.propagate.
     */
    public static IAhtSchedulerConfigurationProvider getDefaultConfigProvider(AhtSchedulerTypeEnum inAhtSchedulerTypeEnum) {
        try {
            if (AhtSchedulerTypeEnum.AGV_ADVANCED.equals(inAhtSchedulerTypeEnum)) {
                return (IAhtSchedulerConfigurationProvider) ArgoTestUtil.createGroovyClassInstance("extension/system/agv/advanced/" + "AgvSchedulerAdvancedConfigProvider" + ".groovy");
            } else if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(inAhtSchedulerTypeEnum)) {
                return (IAhtSchedulerConfigurationProvider) ArgoTestUtil.createGroovyClassInstance("extension/system/ash/advanced/" + "AshSchedulerAdvancedConfigProvider" + ".groovy");
            } else {
                return (IAhtSchedulerConfigurationProvider) ArgoTestUtil.createGroovyClassInstance("extension/system/agv/basic/" + "AgvSchedulerBasicConfigProvider" + ".groovy");
            }

        } catch (Exception e) {
            throw Throwables.propagate(e);
        }

    }

    private static final int MAX_INCOMPLETE_MOVES_DELAY_BUFFER_TO_INDICATE_INACTIVE_QUEUE = 5;
    /**
     * Push rate used for a new zone queue when its POW has none.
     */
    private static final long DEFAULT_PUSH_RATE = 30L;

    public AhtProblemSnapshot getSnapshot() {
        return _snapshot;
    }

    private static IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    private static IAgvSchedulerDbHelper getAgvSchedulerDbHelper() {
        return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
    }

    private static HibernateApi getHibernateAPI() {
        return HibernateApi.getInstance();
    }

    private static final Logger LOGGER = Logger.getLogger(AhtSnapshotReader.class);
    /**
     * The object that readModelFromDatabase fills and returns. Repeated reads on one instance keep
     * changing this same object.
     */
    protected final AhtProblemSnapshot _snapshot;

    protected final IndexSet<IAhtWaypoint> _registeredWaypoints;
    /**
     * These are the snapshot's own sets, not copies. Clearing or adding to them changes the
     * snapshot directly.
     */
    protected final IndexSet<IAhtZone> _registeredZones;
    protected final IndexSet<IAhtMove> _registeredMoves;
    protected final IndexSet<IAhtWorker> _registeredWorkers;

    protected final Date _snapshotTime = ArgoUtils.timeNow();

    /**
     * Keyed by waypoint name. It is never cleared, so a later read on the same instance reuses
     * waypoints cached by an earlier one.
     */
    protected final Map<String, IAhtWaypoint> _waypointCache = new HashMap<>();
    private Serializable _chePoolGKey;

    private final List<CheKindEnum> _ahtCheKinds = new ArrayList<>();

    /**
     * Null until readModelFromDatabase calls resolvePreferredTransferType. It is then read by the
     * TZA caching and by WI move creation.
     */
    private QueueServerClass _preferredTransferTypeAtQc;
}
