/*
 * Turns the simulated automation world for one pool into an AGV scheduling problem snapshot of
 * waypoints, zones with move queues, moves and workers. The constructor starts from an empty
 * snapshot or from a clone of a given configuration and keeps its four index sets in fields that
 * readModel then edits before returning the snapshot. readModel gathers work from the pool's POWs
 * and repositions from its CHEs, then runs in order: waypoints, zones, work moves (which can add
 * zones and queues), drive moves, workers, the attaching of each worker's assigned moves, and
 * waypoints again. Each registered set is cleared only when fresh data of that kind exists, so
 * configuration content is otherwise kept.
 */
package com.talbero.control.simulation.automation.model.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.control.simulation.automation.model.SimReposition;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.sun.istack.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AgvSchedulerSimModelReader extends BaseAgvSchedulerSimModelReader {

	/**
	 * Start time equals snapshot time and there is no configuration, so readModel starts from an
	 * empty snapshot.
	 */
	public AgvSchedulerSimModelReader(final AutomationWorldModel inModel,final SimPool inPool,final Date inSnapshotTime) {
		this(inModel,inPool,inSnapshotTime,inSnapshotTime,null);
	}
	
	public AgvSchedulerSimModelReader(final AutomationWorldModel inModel,final SimPool inPool,final Date inSnapshotTime,final Date inStartTime,@Nullable final AhtProblemSnapshot inAgvSchedulerConfiguration) {
		super(inModel,inSnapshotTime,inStartTime);

		_pool = inPool;

		// A null configuration gives fresh empty sets; otherwise the reader edits the result of
		// AhtSnapshotReader.cloneSnapshot rather than the passed object.
		if (inAgvSchedulerConfiguration == null) {
			_snapshot = createEmptyAgvProblemSnapshot();
		} else {
			_snapshot = AhtSnapshotReader.cloneSnapshot(inAgvSchedulerConfiguration);
		}

		// readModel adds to, removes from and clears these four sets, then returns _snapshot
		// itself.
		_registeredWaypoints = _snapshot.getWaypoints();
		_registeredZones = _snapshot.getZones();
		_registeredMoves = _snapshot.getMoves();
		_registeredWorkers = _snapshot.getWorkers();

		// The base class's snapshot time replaces whatever time the cloned configuration carried.
		_snapshot.setSnapshotTime(_snapshotTime);
	}

	/**
	 * Every index set gets initial capacity 1 and each maneuver map capacity 5, so later code can
	 * add to any of them without null checks.
	 */
	@Override
	public AhtProblemSnapshot createEmptyAgvProblemSnapshot() {
		LOGGER.debug("Creating Empty AhtProblemSnapshot");

		final AhtProblemSnapshot snapshot = new AhtProblemSnapshot();	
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

	/**
	 * Returns _snapshot; with no POWs, no AGVs and no transfer zones, the result is the starting
	 * snapshot plus any waypoints of moves and workers already in it.
	 */
	@Override
	public IAhtModel readModel() {
		LOGGER.info("Reading Agv Model for pool="+_pool);

		final List<SimPOW> pows = getPowsForPool(_pool);

		List<SimWork> wiList = new ArrayList<SimWork>();		
		// Null and empty POW lists are treated alike: wiList stays empty and zones are not
		// rebuilt.
		if (pows == null || pows.isEmpty()) {
			LOGGER.warn("No POWs could be found with given pool="+_pool+".");
		} else {
			LOGGER.debug("Found # of POWs="+pows.size());

			wiList = collectWork(pows);
			LOGGER.debug("Found # of Work Instructions="+wiList.size());
		}

		final Collection<SimChe> agvList = _pool.getChes();

		List<SimReposition> diList = new ArrayList<SimReposition>();
		if (agvList == null || agvList.isEmpty()) {
			LOGGER.warn("No AGVs could be found with given pool="+_pool+".");
		} else {
			LOGGER.debug("Found # of AGVs="+agvList.size());

			diList = collectRepositions(agvList);
			LOGGER.debug("Found # of Drive Instructions="+diList.size());
		}

		final List<SimBin> wsTzList = getWatersideTransferZones();
		LOGGER.debug("Found # of Water Side Transfer Zones="+wsTzList.size());

		// This first pass covers moves and workers already in the snapshot plus the transfer-zone
		// bins, so createZones below can hand those waypoints to ASC zones.
		createWaypoints(wsTzList);

		// Zones from the configuration are dropped only when the pool has POWs to rebuild them
		// from.
		if (pows != null && !pows.isEmpty()) {
			_registeredZones.clear();
			createZones(pows);
		}

		// Moves are cleared if either list is non-empty, so configuration moves are lost even when
		// only one kind is rebuilt; work moves come first because they also fill zone queues.
		if (!wiList.isEmpty() || !diList.isEmpty()) {
			_registeredMoves.clear();
			createWiMovesAndUpdateZones(wiList);
			createDiMoves(diList);
		}

		if (agvList != null && !agvList.isEmpty()) {
			_registeredWorkers.clear();
			createWorkers(agvList);
		}

		// Must follow move and worker creation, since it looks up moves by work and reposition id
		// and may remove workers and their moves.
		updateBusyWorkersWithMoves();
		// Second pass picks up endpoints of moves and workers created above; the containsKey
		// checks keep waypoints found in the first pass from being added twice.
		createWaypoints(wsTzList);

		return _snapshot;
	}

	/**
	 * Each worker's CHE is looked up by the worker's name key, so every registered worker must
	 * match a CHE in the world model or the next call fails.
	 */
	private void updateBusyWorkersWithMoves() {
		boolean ignoreWorker = false;
		final Collection<IAhtWorker> ignore = new ArrayList<IAhtWorker>();

		for (final IAhtWorker worker : _registeredWorkers) {			
			ignoreWorker = false;

			final SimChe che = _worldModel.getChe(worker.getNameKey());
			final SimAssignment workAssignment = che.getCurrentAssignment();

			if (workAssignment != null) {
				// Only the current assignment decides whether the worker is dropped; moves from
				// pending assignments are added but their result is ignored.
				ignoreWorker = addAssignedMoves(worker, workAssignment);
			}

			final Collection<SimAssignment> pendingAssignments = che.getPendingAssignments();
			for (SimAssignment pendingAssignment:pendingAssignments) {
				addAssignedMoves(worker, pendingAssignment);
			}

			if (ignoreWorker) {
				ignore.add(worker);
			}
		}	

		// Removal happens after the loop so _registeredWorkers is not changed while being
		// iterated; a dropped worker's assigned moves, including any from pending assignments,
		// leave the move set too.
		for (final IAhtWorker worker : ignore) {
			_registeredWorkers.remove(worker);
			for (final IAhtMove move : worker.getAssignedMoves()) {
				_registeredMoves.remove(move);
			}
		}

		LOGGER.debug("# of Workers (Busy with Moves) updated="+_registeredWorkers.size());
	}

	/**
	 * Returns true only when the assignment has no work and no reposition, meaning the worker is
	 * treated as idle and dropped by the caller.
	 */
	private boolean addAssignedMoves(final IAhtWorker inWorker,final SimAssignment inWorkAssignment) {
		boolean ignoreWorker = false;

		// #1 Add Work instructions (parallel or serial! -> complete dependencies)
		final List<SimWork> workInstructions = inWorkAssignment.getAssignedWork();

		if (workInstructions.isEmpty()) {
			ignoreWorker = true;
		}

		for (final SimWork wi : workInstructions) {
			// Work whose move was filtered out or never created is silently skipped.
			final IAhtMove move = _registeredMoves.getByKey(wi.getId());

			if (move != null) {
				final SimWork twin = findScheduledTwinCarryCompanion(wi);
				// With exactly one work in the assignment and a registered twin move that has a
				// job key, both moves are added in dispatch order; e.g. work order 5 and twin
				// order 3 add the twin first, while a missing or lower order adds this work first.
				if(twin != null && workInstructions.size()==1){
					final IAhtMove twinMove = _registeredMoves.getByKey(twin.getId());
					if(twinMove != null && twinMove.getJobGKey() != null){
						Long dispatchOrder = (Long) wi.getAttribute("workItvDispatchOrder");
						Long twinDispatchOrder = (Long) twin.getAttribute("workItvDispatchOrder");
						if(dispatchOrder != null && twinDispatchOrder != null && dispatchOrder > twinDispatchOrder){
							inWorker.addNextAssignedMove(twinMove);
							inWorker.addNextAssignedMove(move);
						}else{
							inWorker.addNextAssignedMove(move);
							inWorker.addNextAssignedMove(twinMove);
						}
						// Skips the single add below, since both moves were already added.
						continue;
					}
				}
				inWorker.addNextAssignedMove(move);
			}
		}

		// #2 Add the first drive instruction
		final List<SimReposition> assignedRepositions = inWorkAssignment.getAssignedRepositions();
		// Only the first reposition of the assignment becomes a move.
		final SimReposition driveInstruction = assignedRepositions.isEmpty()?null:assignedRepositions.get(0);

		if (driveInstruction != null) {
			// Any reposition keeps the worker, even if its move is not registered.
			ignoreWorker = false;
			final IAhtMove move = _registeredMoves.getByKey(driveInstruction.getId());
			if (move != null) {
				inWorker.addNextAssignedMove(move);
			}
		}

		return ignoreWorker;
	}

	private void createWorkers(final Collection<SimChe> inAgvList) {
		for (final SimChe agv : inAgvList) {
			final IAhtWorker worker = createAgvWorker(agv);
			_registeredWorkers.add(worker);
		}
		LOGGER.debug("# of AgvWorkers created="+_registeredWorkers.size());
	}

	private void createDiMoves(final List<SimReposition> inDiList) {
		LOGGER.debug("# of DriveInstructions (to be) added to AgvMoves="+inDiList.size());

		for (final SimReposition di : inDiList) {
			final IAhtMove move = createAgvMove(di);
			_registeredMoves.add(move);
		}

		LOGGER.debug("# of AgvMoves after DriveInstructions were added="+_registeredMoves.size());
	}

	/**
	 * Builds moves for accepted work, files each into a zone queue keyed by its POW and work
	 * queue, then walks every queue to set yard-move crane times and drop suspended tails.
	 */
	private void createWiMovesAndUpdateZones(final List<SimWork> inWiList) {
		final IAhtDriveStage receive = new AhtDriveStage("Fetch");
		final IAhtDriveStage deliver = new AhtDriveStage("Put");

		for (final SimWork wi : inWiList) {			
			boolean createMove = false;

			// Work lacking either location is never turned into a move.
			if (wi.getFromLocation() != null && wi.getToLocation() != null) { // no moves with incomplete source or destination
				// Yard moves and shifts are kept only when they leave their block; e.g. two bins
				// in the same block give no move.
				if (WiMoveKindEnum.YardMove.equals(wi.getAttribute("workMoveKind")) || WiMoveKindEnum.YardShift.equals(wi.getAttribute("workMoveKind"))) {
					createMove = !locationsInSameBlock(wi.getFromLocation(), wi.getToLocation());
					if (!createMove) {
						LOGGER.debug("WorkInstruction was filtered out for Yard Move: " + wi);
					}
				} else if (WiMoveKindEnum.VeslDisch.equals(wi.getAttribute("workMoveKind"))) {
					createMove = wi.getToLocation() != null;
					if (!createMove) {
						LOGGER.debug("WorkInstruction was filtered out for Vessel Discharge: " + wi);
					}
				} else if (WiMoveKindEnum.VeslLoad.equals(wi.getAttribute("workMoveKind"))) {
					createMove = wi.getFromLocation() != null;
					if (!createMove) {
						LOGGER.debug("WorkInstruction was filtered out for Vessel Load: " + wi);
					}					
				} else if (WiMoveKindEnum.RailDisch.equals(wi.getAttribute("workMoveKind"))) {
					createMove = wi.getToLocation() != null;
					if (!createMove) {
						LOGGER.debug("WorkInstruction was filtered out for Rail Discharge: " + wi);
					}
				} else if (WiMoveKindEnum.RailLoad.equals(wi.getAttribute("workMoveKind"))) {
					createMove = wi.getFromLocation() != null;
					if (!createMove) {
						LOGGER.debug("WorkInstruction was filtered out for Rail Load: " + wi);
					}
				} else {
					LOGGER.debug("WorkInstruction was filtered out for un-matching Move Kind: " + wi + " : " + wi.getAttribute("workMoveKind"));
				}
			}

			if (createMove) {
				IAhtMove move = null;

				move = createAgvMove(wi);

				// A null from createAgvMove means no move, no zone and no queue for this work.
				if (move == null) {
					continue;
				}

				_registeredMoves.add(move);

				// From here on the move is registered even if no queue, POW or zone is found for
				// it.
				final SimWorkQueue wq = wi.getQueue();
				if (wq == null) {
					continue;
				}

				final SimPOW pow = wq.getPow();
				if (pow == null) {
					continue;
				}

				// Zones are keyed by POW id; a POW without a zone yet gets one here, and rail or
				// road POWs get none, so their moves are registered but queued nowhere.
				AhtZone zone = (AhtZone) _registeredZones.getByKey(pow.getId());
				if (zone == null) {
					zone = (AhtZone) createAgvZone(pow);
					if (zone == null) {
						continue;
					}
					_registeredZones.add(zone);
				}	

				final Map<Serializable, IAhtZoneQueue> zoneQueueMap = zone.getAgvZoneQueueMap();
				AhtZoneQueue zoneQueue = (AhtZoneQueue) zoneQueueMap.get(wq.getId());
				// Queues are keyed by work queue id; a missing powPushRate gives 30 here, unlike
				// the 0 of the default TEMP queue.
				if (zoneQueue == null) {
					zoneQueue = new AhtZoneQueue(wq.getId(), wq.getId(), zone);

					zoneQueue.setStartTime(_snapshotTime);

					final Long pushRate = (Long) pow.getAttribute("powPushRate");

					zoneQueue.setPushRate(pushRate != null ? pushRate.longValue() : 30); // default push rate
					// This overwrites the start time set just above, so the zone's last activity
					// time is what stays.
					zoneQueue.setStartTime(zone.getLastActivityTime());

					zoneQueueMap.put(wq.getId(), zoneQueue);					
				}

				if (move instanceof AhtMove) {
					final AhtMove agvMove = (AhtMove) move;

					// Discharge moves tie the zone to their Fetch stage; every other accepted kind
					// ties it to Put.
					if (WiMoveKindEnum.VeslDisch.equals(wi.getAttribute("workMoveKind")) 
							|| WiMoveKindEnum.RailDisch.equals(wi.getAttribute("workMoveKind"))) {
						agvMove.setAssociatedZone(receive, zone);
					} else {
						agvMove.setAssociatedZone(deliver, zone);
					}
				}

				zoneQueue.enqueueMove(move, null, false);
			}
		}

		// Queue order matters here: once a Suspended move is seen, it and every later move leave
		// both the queue and the registered moves.
		for (final IAhtZone zone : _registeredZones) {
			for(final IAhtZoneQueue queue : zone.getAgvZoneQueueMap().values()){

				final List<IAhtMove> moveList = queue.getMoveQueue();
				int seqNumber = 0;
				boolean isQueueSuspended = false;
				final Collection<IAhtMove> toRemove = new ArrayList<IAhtMove>();
				for(final IAhtMove move: moveList){
					if(move.getStatus().getNameKey().equals("Suspended")){
						isQueueSuspended = true;
					}

					// Yard moves get crane times from the count of Planned yard moves so far; e.g.
					// Planned, Working, Planned at push rate 30 give offsets 120, 120 and 240 s.
					if(move.getMoveKind().asEnum().equals(WiMoveKindEnum.YardMove)){
						if(move.getStatus().getNameKey().equals("Planned")){
							seqNumber++;
						}
						move.setEstimatedCraneMoveTime(getLatestFetchTime(queue, seqNumber));
					}
					if(isQueueSuspended){
						toRemove.add(move);
					}
				}
				// Removal runs after the walk so moveList is not changed while being iterated.
				for(IAhtMove move: toRemove){
					LOGGER.debug("Removing the move ["+move.getNameKey()+ " because work queue is suspended");
					moveList.remove(move);
					_registeredMoves.remove(move);
				}

			}}


		LOGGER.debug("# of AgvMoves Created="+_registeredMoves.size());
	}

	private boolean locationsInSameBlock (final SimBin inFromLocation, final SimBin inToLocation) {
		// Uses equals on the from bin's block, so a null block there would throw.
		return inFromLocation.getBlock().equals(inToLocation.getBlock());
	}

	/**
	 * The value passed to getSnapshotTime is seqNumber*3600/pushRate. Example: 3 moves at push
	 * rate 30 give 3*3600/30 = 360. Integer division truncates. A push rate of zero gives a fixed
	 * 36000 s (10 hours).
	 */
	private Date getLatestFetchTime(IAhtZoneQueue inQueue, int inSeqNumber){
		long cycleTime = inQueue.getPushRate() == 0 ? 36000 : (inSeqNumber*3600)/(inQueue.getPushRate()); 
		return getSnapshotTime((int) cycleTime);
	}

	/**
	 * ASC zones all receive the same list of every waypoint registered so far, which at this point
	 * comes from the first createWaypoints pass.
	 */
	private void createZones(final List<SimPOW> inPows) {
		final Collection<IAhtWaypoint> tzWaypoints = new ArrayList<IAhtWaypoint>();
		for(final IAhtWaypoint point : _registeredWaypoints.getCollection()){
			tzWaypoints.add(point);
		}

		for(final SimPOW pow : inPows) {
			final IAhtZone zone = createAgvZone(pow);	
			// Rail and road POWs are skipped here as well.
			if (zone == null) {
				continue;
			}

			if (zone.getZoneType().getNameKey().equals("ASC")) {
				((AhtZone)zone).addTransferZoneWaypoints(tzWaypoints);
			}

			_registeredZones.add(zone);
		}

		LOGGER.info("# of AgvZones Created="+_registeredZones.size());
	}

	/**
	 * A POW with a crane CHE becomes a Quay zone, a rail or road POW gives null, and any other
	 * becomes an ASC zone.
	 */
	private static IAhtZone createAgvZone(final SimPOW inPow) {
		final AhtZone agvZone = new AhtZone(inPow.getId(), inPow.getId());
		agvZone.setEligibleForParking(true);

		if (inPow.getCraneChe() != null) {
			final ZoneType zoneType = new ZoneType("Quay");
			agvZone.setZoneType(zoneType);
		} else {
			// rail and road POWs get no zone
			if (Boolean.TRUE.equals(inPow.getAttribute("powIsRail"))) {
				return null;
			}
			if (Boolean.TRUE.equals(inPow.getAttribute("powIsRoad"))) {
				return null;
			}

			final ZoneType zoneType = new ZoneType("ASC");
			agvZone.setZoneType(zoneType);
		}

		final Date lastAccessTime = (Date) inPow.getAttribute("powLastAccessTime");
		agvZone.setLastActivityTime(lastAccessTime);

		//Set Default Zone Queue (Queue Name: TEMP)
		final String tempQueueNamePostfix = "TEMP";

		// The queue gets a generated key, yet the map below stores it under the bare postfix,
		// separate from the work-queue-id keys added later.
		final String agvZoneQueuePrimaryKey = agvZone.generateAgvZoneQueueName(tempQueueNamePostfix);

		final AhtZoneQueue zoneQueue = new AhtZoneQueue(agvZoneQueuePrimaryKey, agvZoneQueuePrimaryKey, agvZone);
		zoneQueue.setStartTime(agvZone.getLastActivityTime());

		final Long pushRate = (Long) inPow.getAttribute("powPushRate");

		// A missing push rate leaves 0, which makes getLatestFetchTime use its fixed offset for
		// yard moves in this queue.
		zoneQueue.setPushRate(pushRate != null ? pushRate.longValue() : 0);

		final Date startTime = (Date) inPow.getAttribute("powLastDispatchTime");

		final Map<Serializable, IAhtZoneQueue> defaultQueue = new HashMap<Serializable, IAhtZoneQueue>();
		defaultQueue.put(tempQueueNamePostfix, zoneQueue);

		agvZone.setAgvZoneQueueMap(defaultQueue);

		LOGGER.debug("AhtZone were created:  " + agvZone + " Last access time: "+agvZone.getLastActivityTime());

		return agvZone;
	}

	/**
	 * Each move, worker and bin is handled in its own try, so one failure is logged and the rest
	 * still run; a start waypoint added before a failure stays.
	 */
	private void createWaypoints(final List<SimBin> inBins) {
		for (final IAhtMove move: _registeredMoves) {
			LOGGER.debug("Creating AgvWaypoints for Move="+move);
			try {
				final IAhtWaypoint startWaypoint = move.getStartWaypoint();
				if (startWaypoint != null && !_registeredWaypoints.containsKey(startWaypoint.getGkey())) {
					_registeredWaypoints.add(startWaypoint);
				}

				final IAhtWaypoint endWaypoint = move.getEndWaypoint();
				if (endWaypoint != null && !_registeredWaypoints.containsKey(endWaypoint.getGkey())) {
					_registeredWaypoints.add(endWaypoint);
				}
			} catch (final Exception e) {
				LOGGER.error("Exception while creating AgvWaypoints with message="+e.getMessage());
			}
		}

		for (final IAhtWorker worker: _registeredWorkers) {
			LOGGER.debug("Creating AgvWaypoints for Worker="+worker);
			try {
				final IAhtWaypoint startWaypoint = worker.getStartWaypoint();
				if (startWaypoint != null && !_registeredWaypoints.containsKey(startWaypoint.getGkey())) {
					_registeredWaypoints.add(startWaypoint);
				}

				final IAhtWaypoint lastKnownWaypoint = worker.getLastKnownWaypoint();
				if (lastKnownWaypoint != null && !_registeredWaypoints.containsKey(lastKnownWaypoint.getGkey())) {
					_registeredWaypoints.add(lastKnownWaypoint);
				}
			} catch (final Exception e) {
				LOGGER.error("Exception while creating AgvWaypoints with message="+e.getMessage());
			}
		}

		for (final SimBin bin: inBins) {
			LOGGER.debug("Creating AgvWaypoints for WS TZs="+bin.getId());
			try {
				// Each transfer-zone bin is passed along with its synchronous flag.
				final IAhtWaypoint waypoint = createAgvWaypoint(bin, bin.isSynchronousBin());
				if (waypoint != null && !_registeredWaypoints.containsKey(waypoint.getGkey())) {
					_registeredWaypoints.add(waypoint);
				}
			} catch (final Exception e) {
				LOGGER.error("Exception while creating AgvWaypoints with message="+e.getMessage());
			}
		}

		LOGGER.debug("# of AgvWaypoints created="+_registeredWaypoints.size());
	}

	/**
	 * Gathers work from every work queue of every POW, keeping only work for which the base
	 * class's filterWork returns false.
	 */
	private List<SimWork> collectWork(final List<SimPOW> inPows) {
		final List<SimWork> workList = new ArrayList<SimWork>();

		for (final SimPOW pow : inPows) {
			for (final SimWorkQueue queue : pow.getWorkQueues().values()) {

				for (final SimWork work : queue.getWork()) {
					if (!filterWork(work)) {
						workList.add(work);
					}	
				}
			}
		}
		return workList;
	}

	/**
	 * Keeps blocks whose isWatersideTz or isColumnsideTz attribute is exactly Boolean.TRUE; a
	 * missing attribute counts as false.
	 */
	private List<SimBin> getWatersideTransferZones () {
		final List<SimBin> transferZones = new ArrayList<SimBin>();
		final Collection<SimBin> blocks = _worldModel.getBlocks();

		for (final SimBin block: blocks) {
			if (Boolean.TRUE.equals(block.getAttribute("isWatersideTz")) || Boolean.TRUE.equals(block.getAttribute("isColumnsideTz"))) {
				transferZones.add(block);
			}
		}

		return transferZones;
	}

	private static final Logger LOGGER = Logger.getLogger(AgvSchedulerSimModelReader.class);

	private final SimPool _pool;

	/**
	 * Final references, but their contents are rebuilt by readModel.
	 */
	private final IndexSet<IAhtWaypoint> _registeredWaypoints;
	private final IndexSet<IAhtZone> _registeredZones;
	private final IndexSet<IAhtMove> _registeredMoves;
	private final IndexSet<IAhtWorker> _registeredWorkers;

	private final AhtProblemSnapshot _snapshot;
}
