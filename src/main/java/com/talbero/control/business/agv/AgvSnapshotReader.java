/*
 * Builds the AGV scheduling model, held in an AgvProblemSnapshot, from database state for one CHE
 * pool. readModelFromDatabase loads points of work, work instructions, AGVs, their incomplete work
 * assignments and drive instructions. It then rebuilds zones, moves and workers in that order,
 * because moves are attached to zones looked up by POW key and assignments are resolved against
 * registered workers. The _registered* fields are the snapshot's own index sets, so every add,
 * remove or clear changes the returned snapshot directly. Transfer-zone and parallel-buffer
 * waypoints pass through a name-keyed cache, which zone building reads afterwards.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AgvWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.IAgvInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.control.portal.optimization.agv.model.IAgvZone;
import com.talbero.control.portal.optimization.agv.model.IAgvZoneQueue;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AgvProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AgvZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AgvZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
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

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reader for AGV schedulers.
 * <p>
 * <code>AgvSnapshotReader</code> reads from the DB and build the domain model via {@link AgvModelHelper}. Then
 * it cleans up the data model by removing the moves of suspended work queues.
 * </p>
 */
public class AgvSnapshotReader {

    private static final Logger LOGGER = Logger.getLogger(AgvSnapshotReader.class);

    /**
     * Time buffer to indicate inactive queue using ({@code n x (3600 / push_rate)}); where n=1/2/3/4 ... etc.
     */
    private static final int MAX_INCOMPLETE_MOVES_DELAY_BUFFER_TO_INDICATE_INACTIVE_QUEUE = 5;

    /**
     * Default push rate to be used for work queues if none is set for their POW
     */
    private static final long DEFAULT_PUSH_RATE = 30;
    /**
     * Model being built; it is either a deep copy of the caller's snapshot or a fresh empty one,
     * and readModelFromDatabase returns this same instance.
     */
    protected final AgvProblemSnapshot _snapshot;
    /**
     * The four _registered* sets are bound once in the constructor to the snapshot's own sets, so
     * clearing or filling them edits the snapshot in place.
     */
    protected final IndexSet<IAgvWaypoint> _registeredWaypoints;
    protected final IndexSet<IAgvZone> _registeredZones;
    protected final IndexSet<IAgvMove> _registeredMoves;
    protected final IndexSet<IAgvWorker> _registeredWorkers;
    /**
     * Taken when the reader is constructed, not when the database is read, and copied into the
     * snapshot as its snapshot time.
     */
    protected final Date _snapshotTime = new Date();
    /**
     * Caches waypoints by name so that each TZA or Parallel Buffer yields a single waypoint.
     */
    protected final Map<String, IAgvWaypoint> _waypointCache = new HashMap<>();
    /**
     * Key of the CHE pool whose points of work and AGVs are read; it is passed to every
     * pool-scoped database query.
     */
    private Serializable _chePoolGKey;


    /**
     * Starts from an empty snapshot, so every set is filled only from the database.
     */
    public AgvSnapshotReader(@NotNull Serializable inChePoolGKey) {
        this(inChePoolGKey, null);
    }

    /**
     * With a given snapshot, its configuration survives a read, and any of zones, moves or workers
     * for which the database returns nothing are kept from the copy rather than cleared.
     */
    public AgvSnapshotReader(@NotNull Serializable inChePoolGKey, @Nullable AgvProblemSnapshot inAgvProblemSnapshot) {
        _chePoolGKey = inChePoolGKey;
        if (inAgvProblemSnapshot != null) {
            // Deep clone the snapshot by serialization so the given instance is not shared.
            _snapshot = cloneSnapshot(inAgvProblemSnapshot);
        } else {
            _snapshot = createEmptyAgvProblemSnapshot();
        }
        _registeredWaypoints = _snapshot.getWaypoints();
        _registeredZones = _snapshot.getZones();
        _registeredMoves = _snapshot.getMoves();
        _registeredWorkers = _snapshot.getWorkers();

        // Stamps the snapshot with this reader's construction time before any data is loaded.
        _snapshot.setSnapshotTime(_snapshotTime);
    }


    /**
     * Each section is rebuilt only when fresh rows exist. For example, with POWs found but no work
     * instructions or drive instructions, zones are rebuilt while the moves of the starting
     * snapshot stay in place.
     */
    public IAgvModel readModelFromDatabase() throws BizViolation {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Reading Agv Model from Database with ChePool gkey=" + _chePoolGKey);
        }

        // The DB helper is looked up by bean name on each call, not held in a field.
        final IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");

        // Load POWs
        List<PointOfWork> pows = dbHelper.listPointOfWorks(_chePoolGKey);
        // Starts empty so the move-building check below still works when no POWs are found and no
        // work instructions are queried.
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        if (pows == null || pows.isEmpty()) {
            LOGGER.warn("No POWs could be found with given ChePool gkey=" + _chePoolGKey + ". Check POWs and their dispatch mode (should be [A4])!");
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found # of POWs=" + pows.size());
            }

            // Load WIs for POW
            Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);
            // Work instructions are loaded only for the POW keys of this pool.
            wiList = dbHelper.listWorkInstructions(powPrimaryKeys);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found # of Work Instructions=" + wiList.size());
            }
        }

        // Load AGVs
        List<Che> agvList = dbHelper.listChes(_chePoolGKey, CheKindEnum.AGV);
        List<DriveInstruction> diList = new ArrayList<>();
        List<WorkAssignment> pendingDispatchWAs = new ArrayList<>();
        List<WorkAssignment> activeWAs = new ArrayList<>();
        List<WorkAssignment> pendingWAs = new ArrayList<>();
        if (agvList == null || agvList.isEmpty()) {
            LOGGER.warn("No AGVs could be found with given ChePool gkey=" + _chePoolGKey + ". Check AGVs and their Status (should be [WORKING])!");
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found # of AGVs=" + agvList.size());
            }

            // Load WAs for AGVs
            Serializable[] agvPrimaryKeys = listCheGKeys(agvList);
            IAgvSchedulerDbHelper agvDbHelper = getAgvSchedulerDbHelper();
            // Only incomplete work assignments of this pool's AGVs are loaded; they are then split
            // by status.
            List<WorkAssignment> relevantWas = agvDbHelper.findIncompleteWorkAssignments(agvPrimaryKeys);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found # of WAs=" + relevantWas.size());
            }

            // Pending-dispatch and pending-rejection assignments are collected apart; every other
            // status falls into the active list.
            for (WorkAssignment wa : relevantWas) {
                if (WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())) {
                    pendingDispatchWAs.add(wa);
                } else if (WaStatusEnum.PENDING_REJECTION.equals(wa.getWorkassignmentStatusEnum())) {
                    pendingWAs.add(wa);
                } else { // ACTIVE !
                    activeWAs.add(wa);
                }
            }
            // Merge Pending-Dispatch WA's with Pending-WA's
            pendingWAs.addAll(pendingDispatchWAs);

            // Load DIs for AGVs
            diList = dbHelper.listDriveInstructions(agvPrimaryKeys);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found # of Drive Instructions=" + diList.size());
            }
        }

        // (Re-)Build Zones
        if (pows != null && !pows.isEmpty()) {
            // Zones are rebuilt before moves because createWiMovesAndUpdateZones finds each move's
            // zone in this set by POW key.
            _registeredZones.clear();
            createZones(pows);
        }

        // Build Moves from WIs and DIs
        if (!wiList.isEmpty() || !diList.isEmpty()) {
            // Work instruction moves are added before drive instruction moves, and both replace
            // any moves from the starting snapshot.
            _registeredMoves.clear();
            createWiMovesAndUpdateZones(wiList);
            createDiMoves(diList);
        }

        // Build Fleet > Workers/AGVs
        if (agvList != null && !agvList.isEmpty()) {
            _registeredWorkers.clear();
            // Workers must be registered before updateBusyWorkersWithMoves, since it looks them up
            // by CHE key and removes the ones it cannot resolve.
            createWorkers(agvList);
        }

        // Assigns AGVs to "In Progress" Moves
        if (activeWAs != null && pendingWAs != null) {
            // Runs even when no AGVs were found; the assignment lists are then empty, so nothing
            // is assigned.
            updateBusyWorkersWithMoves(activeWAs, pendingWAs);
        }

        // Returns the AGV Model
        return _snapshot;
    }

    /**
     * Fills the waypoint cache first, then creates one zone per POW. With parking types
     * configured, each zone gets the cached waypoints that match its zone and location; without
     * them, only ASC zones receive waterside transfer-zone waypoints.
     */
    private void createZones(List<PointOfWork> inPows) {
        Yard yard = ContextHelper.getThreadYard();
        // Without a thread yard, no TZAs or parallel buffers are read, and the cache only keeps
        // what earlier reads put in it.
        List<TransferZoneAssociation> tzaList = Collections.emptyList();
        List<YardSection> pbList = new ArrayList<>();
        if (yard != null) {
            tzaList = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(YardBinModel.downcast(yard.getYrdBinModel()));

            // Parallel buffers are the yard sections of every parallel-buffer stack block of the
            // yard's bin model.
            List<StackBlock> parallelBuffersBlocks = StackBlock.findParallelBuffersBlocks(getYardBinModel(yard.getPrimaryKey()));
            for (StackBlock parallelBuffersBlock : parallelBuffersBlocks) {
                List<YardSection> parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
                pbList.addAll(parallelBuffers);
            }
        }

        IDriveDataProvider dtmProvider = (IDriveDataProvider) Roastery.getBean("binBackedDriveDataProvider");

        // The cache must be complete before the zone loop, because addTransferZones picks its
        // waypoints only from the cache.
        cacheWaypointsFromTZAs(tzaList, dtmProvider);

        // Cache waypoints of the parallel buffers
        cacheWaypointsFromPBs(pbList, dtmProvider);

        IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");

        // The parking types come from the snapshot's configuration; an empty reader snapshot has
        // none, so it takes the else branch.
        if (!_snapshot.getParkingTypes().isEmpty()) {
            // Attach the matching parking waypoints to each zone
            for (PointOfWork pow : inPows) {
                IAgvZone zone = AgvModelHelper.createAgvZone(pow);
                addTransferZones((AgvZone) zone);
                _registeredZones.add(zone);
            }
        } else {
            for (PointOfWork pow : inPows) {
                /* Snapshot does not contain any parking types */
                IAgvZone zone = AgvModelHelper.createAgvZone(pow);
                // Only zones whose zone type name key is exactly "ASC" get waterside TZAs; other
                // zones are registered without waypoints on this path.
                if (zone.getZoneType().getNameKey().equals("ASC")) {
                    // Add Water-side TZAs for ASC Zones !
                    ((AgvZone) zone).setTransferZoneWaypoints((IAgvInstructionType) _snapshot.getParkingTypes().findByNameKey(IAgvInstructionType.PARKING_AT_WATERSIDE_ASC),
                                                              createYardAgvWaypointsFromTZAs(dbHelper.listAscWaterSideTransferZones()));
                }

                _registeredZones.add(zone);
            }
        }
    }

    /**
     * Loads the yard again through Hibernate by its key to reach its bin model.
     */
    private static YardBinModel getYardBinModel(@NotNull Serializable inYardKey) {
        Yard yard = (Yard) HibernateApi.getInstance().get(Yard.class, inYardKey);

        return YardBinModel.downcast(yard.getYrdBinModel());
    }

    /**
     * For each parking type, reads the ZONE and LOCATION entries of its structured representation.
     * When the zone name maps through ZoneType.ZONE_TYPES to this zone's type, every cached
     * waypoint whose type matches the zone type and whose transfer position equals the location
     * group is added. A parking type missing either entry adds nothing.
     */
    private void addTransferZones(@NotNull AgvZone inZone) {
        // Add the cached waypoints matching each parking type's zone and location
        for (IAgvInstructionType agvInstructionType : _snapshot.getParkingTypes()) {
            String zoneType = (String) agvInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.ZONE);
            String locationType = (String) agvInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION);

            if (zoneType != null
                && locationType != null
                && inZone.getZoneType().equals(ZoneType.ZONE_TYPES.get(zoneType))) {
                for (IAgvWaypoint waypoint : _waypointCache.values()) {
                    if (waypoint.getAgvWaypointType().isMatching(inZone.getZoneType())
                        && ZoneLocationGroupType.valueOf(locationType).equals(waypoint.getTransferPositionType())) {
                        inZone.addTransferZoneWaypoint(waypoint);
                    }
                }
            }

            // Log the eligible parking waypoints
            Collection<IAgvWaypoint> parkingZones = inZone.getEligibleWaypoints(agvInstructionType);
            if (LOGGER.isInfoEnabled() && !parkingZones.isEmpty()) {
                LOGGER.info("Added " + parkingZones.size() + " eligible parking areas to [" + inZone.getNameKey() + "] for [" + agvInstructionType.getNameKey() + "]");
            }
        }
    }

    /**
     * Creates the WI moves and enqueues them on the queues of their zones.
     *
     * @param inWiList
     */
    private void createWiMovesAndUpdateZones(List<WorkInstruction> inWiList) {
        // The two drive stages are created once per call and shared by all moves associated with a
        // zone here.
        IAgvDriveStage receive = new AgvDriveStage("Fetch");
        IAgvDriveStage deliver = new AgvDriveStage("Put");
        for (WorkInstruction wi : inWiList) {
            IAgvMove move = null;
            // A failure on one work instruction is logged and that instruction is skipped, so the
            // rest are still built.
            try {
                move = AgvModelHelper.createAgvMove(wi);
                // The job key is cleared on every move created here, as it is for drive
                // instruction moves.
                move.setJobGKey(null); // Remove Job

            } catch (BizViolation inBizViolation) {
                // Log Error but don't throw exception as something went wrong in a specific a WI move
                LOGGER.warn("Could not create AGV move for : " + wi.describeWi(), inBizViolation);
            }
            if (move == null) {
                continue; // No Move was created, will not process
            }

            // The move is registered even if it has no work queue, POW or matching zone; only the
            // queue steps below depend on those.
            _registeredMoves.add(move);

            // Estimate start times for zone queues, if source/destination is a zone queue
            WorkQueue wq = wi.getWiWorkQueue();
            if (wq != null) {
                PointOfWork pow = wq.getWqPowViaWorkShift();
                if (pow != null) {
                    // Zones are keyed by POW gkey, so this finds the zone that createZones built
                    // for the queue's POW.
                    AgvZone zone = (AgvZone) _registeredZones.getByKey(pow.getPointofworkGkey());
                    if (zone != null) {
                        // Queue Exists (or not)
                        Map<Serializable, IAgvZoneQueue> zoneQueueMap = zone.getAgvZoneQueueMap();
                        // Queues are keyed by work queue name within a zone, so work instructions
                        // of the same queue share one AgvZoneQueue.
                        AgvZoneQueue zoneQueue = (AgvZoneQueue) zoneQueueMap.get(wq.getWqName());
                        if (zoneQueue == null) {
                            // Create Zone queue if needed
                            zoneQueue = new AgvZoneQueue(wq.getWqGkey(), wq.getWqName(), zone);
                            // Falls back to 30 when the POW has no push rate.
                            long pushRate = (pow.getPointofworkPushRate() != null) ? pow.getPointofworkPushRate().longValue() : DEFAULT_PUSH_RATE;
                            zoneQueue.setPushRate(pushRate);

                            // Example with push rate 30: 3600 / 30 is 120 by integer division,
                            // times 5 gives a 600-second buffer. A last activity 8 minutes ago is
                            // after the cutoff and becomes the start time; one 12 minutes ago
                            // leaves the start time unset.
                            if (zoneQueueMap.isEmpty() && zone.getLastActivityTime() != null && pushRate > 0) {
                                /*
                                 * Anchor the queue start time to the zone's last activity, only for the zone's first
                                 * queue and only if that activity lies within the inactivity buffer.
                                 */
                                Date lastMoveTimeCutoff = DateUtils.addSeconds(new Date(), -MAX_INCOMPLETE_MOVES_DELAY_BUFFER_TO_INDICATE_INACTIVE_QUEUE * new Double(3600 / pushRate).intValue());
                                if (zone.getLastActivityTime().after(lastMoveTimeCutoff)) {
                                    zoneQueue.setStartTime(zone.getLastActivityTime());
                                }
                            } else {
                                /*
                                 * Attempting to approximate a more specific queue start time for the successive
                                 * queue given at least one preceding queue has finished.
                                 */
                                Date lastQueueCompletionTime = null;
                                // Takes the latest end time of the queues already in this zone.
                                // For example, with end times 10:05 and 10:20 (and one queue with
                                // none), the new queue starts at 10:20.
                                for (IAgvZoneQueue queue : zoneQueueMap.values()) {
                                    Date completion = queue.getQueueEndTime();
                                    if (completion != null) {
                                        if (lastQueueCompletionTime == null || lastQueueCompletionTime.before(completion)) {
                                            lastQueueCompletionTime = completion;
                                        }
                                    }
                                }
                                if (lastQueueCompletionTime != null) {
                                    zoneQueue.setStartTime(lastQueueCompletionTime);
                                }
                            }

                            zoneQueueMap.put(wq.getWqName(), zoneQueue);
                        }

                        // Associate moves/work instruction with queue
                        if (move instanceof AgvMove) {
                            AgvMove agvMove = (AgvMove) move;
                            if (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())
                                || WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind())) {
                                // Ship/Rail discharge
                                agvMove.setAssociatedZone(receive, zone);
                            } else {
                                // All other moves deliver to the zone
                                agvMove.setAssociatedZone(deliver, zone);
                            }
                        }
                        // Moves enter the queue in the order of the work instruction list, which
                        // the suspension pass below relies on.
                        zoneQueue.enqueueMove(move);
                    }
                }
            }
        }

        // Removes the moves of suspended work queues from all zone queues
        for (IAgvZone zone : _registeredZones) {
            for (IAgvZoneQueue queue : zone.getAgvZoneQueueMap().values()) {
                List<IAgvMove> moveList = queue.getMoveQueue();
                boolean isQueueSuspended = false;
                // Removals are collected first and applied after the scan, so the move list is not
                // changed while it is iterated.
                Collection<IAgvMove> toRemove = new ArrayList<>();
                for (IAgvMove move : moveList) {
                    if (move.getStatus().getNameKey().equals("Suspended")) {
                        isQueueSuspended = true;
                    }
                    if (isQueueSuspended) {
                        toRemove.add(move);
                    }
                }

                for (IAgvMove move : toRemove) {
                    LOGGER.warn("Removing the move [" + move.getNameKey() + " because work queue[" + queue.getNameKey() + "] is suspended");
                    queue.dequeueMove(move);
                    // The move also leaves the snapshot's move set, so no move of a suspended
                    // queue remains in the model.
                    _registeredMoves.remove(move); // Remove Related Move from Global Set
                }

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Built: " + queue);
                }
            }
        }
    }

    /**
     * Adds one move per drive instruction with its job key cleared; unlike work instruction moves,
     * these are not attached to any zone queue.
     */
    private void createDiMoves(List<DriveInstruction> inDiList) {
        // Creates the Control Moves
        for (DriveInstruction di : inDiList) {
            IAgvMove move = AgvModelHelper.createAgvMove(di);
            move.setJobGKey(null); // Remove Job
            _registeredMoves.add(move);
        }
    }

    /**
     * A BizViolation from any AGV stops worker creation and is passed on to readModelFromDatabase.
     */
    private void createWorkers(List<Che> inAgvList) throws BizViolation {
        for (Che agv : inAgvList) {
            IAgvWorker worker = AgvModelHelper.createAgvWorker(agv);
            _registeredWorkers.add(worker);
        }
    }

    /**
     * Works in three passes: active assignments, then transient-state checks for workers not yet
     * in limbo, then pending assignments for workers not in limbo. Any worker whose assignment or
     * state cannot be processed is marked in limbo and finally dropped from the snapshot.
     */
    private void updateBusyWorkersWithMoves(@NotNull List<WorkAssignment> inActiveWAs, @NotNull List<WorkAssignment> inPendingWAs) throws BizViolation {
        Collection<IAgvWorker> workersInLimbo = new ArrayList<IAgvWorker>();

        // Assigns [active] WAs -> moves/work instructions
        for (WorkAssignment wa : inActiveWAs) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found " + wa.describeWa());
            }

            // Processing is delegated to AgvModelHelper against the snapshot; a false result marks
            // the assignment's AGV worker as in limbo, if it is registered.
            if (!AgvModelHelper.processWorkerAssignment(wa, getSnapshot())) {
                IAgvWorker worker = getSnapshot().findWorker(wa.getWorkassignmentChe().getPrimaryKey());
                if (worker != null) {
                    LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                    workersInLimbo.add(worker);
                }
            }
        }

        // Processes the workers that are in a transient state
        for (IAgvWorker worker : _registeredWorkers) {
            if (!workersInLimbo.contains(worker)) {
                if (!AgvModelHelper.processWorkerIfInTransientState(worker.getGkey(), getSnapshot())) {
                    LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                    workersInLimbo.add(worker);
                }
            }
        }

        // Assigns pending (pending rejection or pending dispatch) WAs -> moves/work instructions
        for (WorkAssignment wa : inPendingWAs) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found " + wa.describeWa());
            }

            // A pending assignment for a worker already in limbo is skipped, so active work
            // failures take precedence over pending ones.
            IAgvWorker worker = getSnapshot().findWorker(wa.getWorkassignmentChe().getPrimaryKey());
            // Skip workers already in limbo
            if (!workersInLimbo.contains(worker)) {
                if (!AgvModelHelper.processWorkerAssignment(wa, getSnapshot())) {
                    LOGGER.warn("Discovered AGV worker in limbo: " + worker);
                    workersInLimbo.add(worker);
                }
            }
        }

        // Remove the Workers in Limbo which could not be dealt with
        for (IAgvWorker worker : workersInLimbo) {
            _registeredWorkers.remove(worker);
        }
    }

    /**
     * Creates yard waypoints for the given TZAs.
     *
     * @param inTZAs The list of TZA entities relevant for the system.
     * @return The list of yard {@link IAgvWaypoint} instances created for the AGV model.
     */
    private List<IAgvWaypoint> createYardAgvWaypointsFromTZAs(List<TransferZoneAssociation> inTZAs) {

        List<IAgvWaypoint> wayPointList = new ArrayList<IAgvWaypoint>();
        for (TransferZoneAssociation tza : inTZAs) {
            wayPointList.add(
                    /* Yard Waypoint */AgvModelHelper.createAgvWaypoint(
                            tza.getTzaTransferZoneBin(),
                            AgvWaypointTypeEnum.YARD_TZ,
                            tza,
                            null
                    )
            );
        }
        return wayPointList;
    }

    /**
     * For each TZA, the waypoint named after its transfer-zone bin is taken from the cache, else
     * from the drive data provider, else built as a yard transfer-zone waypoint. The first
     * waypoint for a name is kept, so repeated TZAs yield one waypoint.
     */
    private void cacheWaypointsFromTZAs(@NotNull List<TransferZoneAssociation> inTransferZoneAssociations,
                                        @Nullable IDriveDataProvider inDriveDataProvider) {

        for (TransferZoneAssociation tza : inTransferZoneAssociations) {
            String nameKey = tza.getTzaTransferZoneBin().getAbnName();
            IAgvWaypoint waypoint = _waypointCache.get(nameKey);
            if (waypoint == null && inDriveDataProvider != null) {
                waypoint = inDriveDataProvider.getWaypoint(nameKey);
            }

            if (waypoint == null) {
                waypoint = AgvModelHelper.createAgvWaypoint(tza.getTzaTransferZoneBin(), AgvWaypointTypeEnum.YARD_TZ, tza, null);
            }

            if (!_waypointCache.containsKey(nameKey)) {
                _waypointCache.put(waypoint.getNameKey(), waypoint);
            }
        }

    }

    /**
     * Same lookup order as for TZAs: cache, drive data provider, then a new QC buffer waypoint
     * built from the yard section, with the first waypoint per name kept.
     */
    private void cacheWaypointsFromPBs(@NotNull List<YardSection> inPBs, @Nullable IDriveDataProvider inDriveDataProvider) {
        for (YardSection pb : inPBs) {
            String nameKey = pb.getAbnName();
            IAgvWaypoint waypoint = _waypointCache.get(nameKey);
            if (waypoint == null && inDriveDataProvider != null) {
                waypoint = inDriveDataProvider.getWaypoint(nameKey);
            }

            if (waypoint == null) {
                waypoint = AgvModelHelper.createAgvWaypoint(pb, AgvWaypointTypeEnum.QC_BUFFER, null, null);
            }

            if (!_waypointCache.containsKey(nameKey)) {
                _waypointCache.put(waypoint.getNameKey(), waypoint);
            }
        }
    }

    /**
     * Builds a QC buffer waypoint for each section and keeps only those whose type matches the
     * zone type and whose transfer position equals the given location group.
     */
    private List<IAgvWaypoint> createWaypointsFromPBs(@NotNull List<YardSection> inPBs, @NotNull ZoneLocationGroupType inZoneLocationGroupType, @NotNull IZoneType inZoneType) {
        List<IAgvWaypoint> result = new ArrayList<IAgvWaypoint>();

        for (YardSection pb : inPBs) {
            IAgvWaypoint waypoint = AgvModelHelper.createAgvWaypoint(pb, AgvWaypointTypeEnum.QC_BUFFER, null, null);

            if (waypoint.getAgvWaypointType().isMatching(inZoneType)
                && inZoneLocationGroupType.equals(waypoint.getTransferPositionType())) {
                result.add(waypoint);
            }
        }

        return result;
    }

    /**
     * Loads the CHE for the worker's key and finds the work instructions dispatched to it in the
     * planned, carry-ready, carry-underway or fetch-underway stage.
     */
    private List<WorkInstruction> findActiveWorkInstruction(IAgvWorker inWorker) {
        Che che = (Che) getHibernateAPI().get(Che.class, inWorker.getGkey());
        return getControlFinder().findWisDispatchedToItvOrChe(che, Arrays.asList(WiMoveStageEnum.PLANNED,
                                                                                 WiMoveStageEnum.CARRY_READY,
                                                                                 WiMoveStageEnum.CARRY_UNDERWAY,
                                                                                 WiMoveStageEnum.FETCH_UNDERWAY));
    }

    /**
     * Builds a fresh rail transfer-zone waypoint for each TZA, in list order, without using the
     * cache.
     */
    private List<IAgvWaypoint> createRailAgvWaypointsFromTZAs(List<TransferZoneAssociation> inTZAs) {
        List<IAgvWaypoint> wayPointList = new ArrayList<IAgvWaypoint>();
        for (TransferZoneAssociation tza : inTZAs) {
            wayPointList.add(
                    /* Rail Waypoint */AgvModelHelper.createAgvWaypoint(
                            tza.getTzaTransferZoneBin(),
                            AgvWaypointTypeEnum.RAIL_TZ,
                            tza,
                            null
                    )
            );
        }

        return wayPointList;
    }

    /**
     * Returns the POW keys in the same order as the list; an empty list gives an empty array.
     */
    private Serializable[] listPointOfWorkGKeys(List<PointOfWork> inPowList) {
        Serializable[] gKeys = new Serializable[inPowList.size()];
        int i = 0;
        for (PointOfWork pow : inPowList) {
            gKeys[i++] = pow.getPointofworkGkey();
        }

        return gKeys;
    }

    /**
     * Returns the CHE keys in list order, used to scope the work assignment and drive instruction
     * queries.
     */
    private Serializable[] listCheGKeys(List<Che> inCheList) {
        Serializable[] gKeys = new Serializable[inCheList.size()];
        int i = 0;
        for (Che che : inCheList) {
            gKeys[i++] = che.getCheGkey();
        }

        return gKeys;
    }

    /**
     * Returns the same snapshot instance that readModelFromDatabase fills and returns.
     */
    public AgvProblemSnapshot getSnapshot() {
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

    /**
     * Every configuration and model set starts as an empty IndexSet with capacity 1 and both
     * maneuver maps as empty HashMaps, so later reads and parking-type checks find empty
     * collections.
     */
    public static AgvProblemSnapshot createEmptyAgvProblemSnapshot() {
        LOGGER.debug("Creating Empty AgvProblemSnapshot");

        // Fresh new ChePool configuration instance
        AgvProblemSnapshot snapshot = new AgvProblemSnapshot();

        // Set snapshot elements/details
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

        // Storing the points of the networks
        snapshot.setWaypoints(new IndexSet<>(1));

        // Registering the zones
        snapshot.setZones(new IndexSet<>(1));

        // Registering the moves
        snapshot.setMoves(new IndexSet<>(1));

        // Registering the workers
        snapshot.setWorkers(new IndexSet<>(1));

        LOGGER.debug("Empty AgvProblemSnapshot was created");
        return snapshot;
    }

    /**
     * Returns null for a null snapshot; otherwise a serialization copy, so the reader's changes
     * never reach the caller's instance.
     */
    public static AgvProblemSnapshot cloneSnapshot(AgvProblemSnapshot inAgvProblemSnapshot) {
        LOGGER.debug("Cloning AgvProblemSnapshot Configuration");

        if (inAgvProblemSnapshot == null) {
            return null;
        }

        // Clone existing snapshot
        AgvProblemSnapshot snapshot = AscSchedulerUtils.copySerializableObject(inAgvProblemSnapshot);
        LOGGER.debug("AgvProblemSnapshot Configuration was cloned");

        return snapshot;
    }


}
