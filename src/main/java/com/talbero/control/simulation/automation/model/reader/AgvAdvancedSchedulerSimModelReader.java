/*
 * Builds an AGV scheduling problem from the simulated automation world: zones come from grouped
 * transfer-zone associations, moves come from the work and repositions tied to one CHE pool, and
 * workers come from that pool's CHEs together with their assignments. readModel fixes the call
 * order. provideAgvZones first fills the zone and move registries, links POWs to zones and places
 * moves in zone queues. provideAgvWorkers then builds the workers and attaches moves it finds in
 * the move registry. All phases share the registry maps held as fields, so workers can only
 * receive moves that the zone pass registered and did not delist.
 */
package com.talbero.control.simulation.automation.model.reader;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.agv.IAhtWorkerProvider;
import com.talbero.control.business.agv.IAhtZoneProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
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
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.control.simulation.automation.model.SimReposition;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The zone and worker provider roles share one set of registries; the provide methods add to these
 * maps and never clear them, so each call builds on what earlier calls left behind.
 */
public class AgvAdvancedSchedulerSimModelReader extends BaseAgvSchedulerSimModelReader implements IAhtZoneProvider, IAhtWorkerProvider {


  /**
   * The pool supplies both the POWs, loaded later in provideAgvZones, and the AGVs used for
   * workers and repositions; _powList stays empty until zones are provided.
   */
  public AgvAdvancedSchedulerSimModelReader(AutomationWorldModel inWorldModel, SimPool inChePool, Date inSnapshotTime, Date inStartTime) {
    super(inWorldModel, inSnapshotTime, inStartTime);
    _zonePOWAssociationMap = new HashMap<Serializable, Collection<String>>();
    _simPool = inChePool;
    _powList = new ArrayList<>();
  }


  /**
   * Runs in a fixed order: load the pool's POWs, seed the zone registry from the model, build
   * zones from transfer-zone associations, register the model's moves, then attach work and
   * reposition moves to zones. The result holds the zones linked to the pool's POWs, followed by
   * every registered zone that has a parking waypoint.
   */
  public Collection<IAhtZone> provideAgvZones(@NotNull IAhtModel inAgvModel) throws BizViolation {
    _powList = getPowsForPool(_simPool);
    for (IAhtZone zone : inAgvModel.getZones().getCollection()) {
      _registeredZones.put(zone.getNameKey(), zone);
    }
    // Must run before moves are attached, because it creates the zones and the quay-zone POW links
    // that doesCheOperateInZone reads when it places vessel moves.
    initZones();
    for (IAhtMove move : inAgvModel.getMoves().getCollection()) {
      // Only concrete AhtMove instances are registered, since later steps cast moves to AhtMove to
      // set their associated zones.
      if (move instanceof AhtMove)
      _registeredMoves.put(move.getGkey(), move);
    }
    addMovesToZones();
    Collection<IAhtZone> result = new ArrayList<>();
    // Zones are collected in _powList order and then in each POW's association order; the contains
    // check stops a zone shared by two POWs from appearing twice.
    for (SimPOW pow : _powList) {
      if (_zonePOWAssociationMap.containsKey(pow.getId())) {
        for (String name : _zonePOWAssociationMap.get(pow.getId())) {
          IAhtZone zone = _registeredZones.get(name);
          // A zone name linked to a POW but missing from the registry is skipped rather than
          // failing.
          if (zone != null && !result.contains(zone)) {
            result.add(zone);
          }
        }
      }
    }
    // add AGV buffer zones
    Collection<IAhtInstructionType> parkingTypes = inAgvModel.getParkingTypes().getCollection();
    // A zone with no POW link still joins the result when it offers a waypoint for any parking
    // type, so zones that serve only as AGV buffers reach the scheduler; a null parking collection
    // skips this step.
    if (parkingTypes != null) {
      for (IAhtZone zone : _registeredZones.values()) {
        for (IAhtInstructionType type : parkingTypes) {
          if (!zone.getEligibleWaypoints(type).isEmpty()) {
            if (!result.contains(zone)) {
              result.add(zone);
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Fills the snapshot in stages. A BizViolation is only logged, and the partly filled snapshot is
   * still returned; for example, a failure in provideAgvWorkers leaves the zones already added but
   * no workers or moves.
   */
  public IAhtModel readModel() {
    AhtProblemSnapshot snapshot = (AhtProblemSnapshot) createEmptyAgvProblemSnapshot();
    try {
      snapshot.setSnapshotTime(_snapshotTime);
      // The snapshot itself is passed as the model, so any zones and moves it already holds are
      // seeded into the registries before new ones are built.
      Collection<IAhtZone> zones = provideAgvZones(snapshot);
      snapshot.getZones().addAll(zones);
      Collection<IAhtWorker> workers = provideAgvWorkers(snapshot);
      snapshot.getWorkers().addAll(workers);
      // Published after the worker pass, so it holds every move still registered, that is, moves
      // created for zones minus those removed by delist for suspended queues.
      snapshot.getMoves().addAll(_registeredMoves.values());
      // add all dispatch waypoints
      for (IAhtZone zone : zones) {
        // Only waypoints eligible for the "Dispatch" instruction type are published as snapshot
        // waypoints; parking-only waypoints are reachable through their zones.
        Collection<IAhtWaypoint> waypoints = zone.getEligibleWaypoints(new AhtInstructionType("Dispatch"));
        snapshot.getWaypoints().addAll(waypoints);

      }
    } catch (BizViolation bv) {
      LOGGER.error(bv.getMessage(), bv);
    }
    return snapshot;
  }


  /**
   * Depends on _registeredMoves being filled by provideAgvZones first; every move lookup in the
   * worker pass reads that map, so with an empty registry the workers come back with no assigned
   * moves.
   */
  public Collection<IAhtWorker> provideAgvWorkers(@NotNull IAhtModel inAgvModel) throws BizViolation {
    Collection<IAhtWorker> result = new ArrayList<IAhtWorker>();
    initWorkers();
    addMovesToWorkers();
    result.addAll(_registeredWorkers.values());
    return result;
  }

  /**
   * For each valid association it records the block pair, builds a waypoint from the transfer bin,
   * reuses or creates the zone named by the group and adds the waypoint to it. Afterwards each
   * quay zone is linked to the POWs whose crane transfer zone belongs to the same group.
   */
  private void initZones() {
    // creates zones based on grouped Tz blocks
    for (SimTransferZoneAssociation association : getTzAssociations()) {
      if (isTzAssociationValid(association)) {
        collectBlockGKeys(association);
        // The group name is the same key that findOrCreateZone registers under, so all
        // associations sharing a group feed one zone.
        IAhtZone zone = _registeredZones.get(association.getAttribute("tzaGroupName"));
        IAhtWaypoint waypoint = createAgvWaypoint(association.getTransferBin(), association.getTransferBin().isSynchronousBin());
        // Parking eligibility is only set when the zone is first created here; zones already
        // present, including ones seeded from the input model, keep their own setting.
        if (zone == null) {
          // The first zone type the waypoint matches wins, so the iteration order of ZONE_TYPES
          // decides the type when a waypoint matches more than one.
          for (IZoneType type : getZoneTypes().values()) {
            if (waypoint.getAgvWaypointType().isMatching(type)) {
              zone = findOrCreateZone(association, type);
              zone.setEligibleForParking(true);
              break;
            }
          }
        }
        // When no zone type matches, the waypoint is dropped and no zone is made, although
        // collectBlockGKeys has already recorded the block pair for the group.
        if (zone != null) {
          ((AhtZone) zone).addTransferZoneWaypoint(waypoint);
        }
      }
    }
    for (IAhtZone zone : _registeredZones.values()) {
      // Only quay zones get POW links at this point; other zone types gain them later in
      // addWiBackedMoveToZone, when a work's drive stage lands in them.
      if (isQuayZone(zone)) {
        List<SimPOW> pows = getPowsInZone(zone.getZoneName());
        if (!pows.isEmpty()) {
          for (SimPOW pow : pows) {
            // A POW listed twice by getPowsInZone is stored once, because setPOWAssociation
            // ignores a zone name it already holds.
            setPOWAssociation(zone.getNameKey(), pow.getId());
          }
        }
      }
    }
  }

  /*
  * Returns list of POWs that correspond to the passed in zoneName
   */
  private List<SimPOW> getPowsInZone(String inZoneName) {
    // A POW is added once for each matching association, so a crane transfer zone with two
    // associations in the same group yields that POW twice.
    List<SimPOW> result = new ArrayList<>();
    for (SimPOW pow : _worldModel.getPOWs()) {
      // POWs without a powCraneTz attribute cannot be tied to a zone and are skipped.
      if (pow != null && pow.getAttribute("powCraneTz") != null) {
        SimBin powTz = (SimBin) pow.getAttribute("powCraneTz");
        // get zoneName from TZAs of each POW's craneTzBlock to compare with passed in zone
        for (SimTransferZoneAssociation tza : powTz.getTransferZoneAssociations()) {
          if (inZoneName.equals(tza.getAttribute("tzaGroupName"))) {
            result.add(pow);
          }
        }
      }
    }
    return result;
  }

  /**
   * Only blocks whose isTz attribute is Boolean.TRUE contribute; a null or false flag excludes the
   * block.
   */
  private Collection<SimTransferZoneAssociation> getTzAssociations() {
    List<SimTransferZoneAssociation> tzaList = new ArrayList<>();
    for (SimBin block : _worldModel.getBlocks()) {
      if (Boolean.TRUE.equals(block.getAttribute("isTz"))) {
        tzaList.addAll(block.getTransferZoneAssociations());
      }
    }
    return tzaList;
  }

  /**
   * Works in three phases: place each considered work move in the zones of its drive stages,
   * delist moves from suspended work queues, then place reposition moves, first through their
   * drive stages and then through the QC buffer fallback.
   */
  private void addMovesToZones() throws BizViolation {
    List<SimWork> wiList = collectWorkForPows(_powList);
    // Keyed by (zone name key, work queue id), each entry holds the key of the first suspended
    // work seen for that pair; the containsKey check keeps later suspended works from overwriting
    // it.
    MultiKeyMap suspendedQueues = new MultiKeyMap();
    for (SimWork work : wiList) {
      // Works rejected by considerWork get no move at all, so they never reach a zone or a worker.
      if(!considerWork((work))){
          continue;
      }
      // One move is created per work key and shared by every zone it lands in, so zone assignments
      // made for one stage are visible when the next zone is examined.
      IAhtMove move = findOrCreateMove(work);
      // A move can be placed in several zones, for example receive in one zone and deliver in
      // another.
      for (IAhtZone zone : _registeredZones.values()) {
        Collection<IAhtDriveStage> stages = findAssociatedDriveStages(zone, move);
        if (!stages.isEmpty()) {
          addWiBackedMoveToZone(zone, move, work, stages);
          if (WiSuspendStateEnum.SUSPEND.equals(work.getAttribute("workSuspendState"))) {
            // Suspension is only tracked when the zone has a queue keyed by the work queue id,
            // which is the queue built when the move has no intended crane for that stage.
            if (zone.getAgvZoneQueueMap().containsKey(work.getQueue().getId()) &&!suspendedQueues.containsKey(zone.getNameKey(), work.getQueue().getId()))
              suspendedQueues.put(zone.getNameKey(), work.getQueue().getId(), work.getKey());
          }
        }
      }
    }
    /*
    * we need to delist subsequent moves in the suspended queue.
     */
    MapIterator iter = suspendedQueues.mapIterator();
    while (iter.hasNext()) {
      MultiKey entry = (MultiKey) iter.next();
      try {
        IAhtZone zone = _registeredZones.get(entry.getKey(0));
        IAhtZoneQueue queue = zone.getAgvZoneQueueMap().get(entry.getKey(1));
        List<IAhtMove> moveList = queue.getMoveQueue();
        // The iterator starts at the last position of the suspended work's move, so that move and
        // every move queued after it are passed to delist while earlier moves stay. For example,
        // for the queue [A, B, S, C] with S suspended, S and C are delisted. If the move is not in
        // the list, lastIndexOf gives -1 and listIterator throws, which the catch below logs.
        ListIterator<IAhtMove> moveIter = moveList.listIterator(moveList.lastIndexOf(_registeredMoves.get(suspendedQueues.get(entry.getKey(0), entry.getKey(1)))));
        while (moveIter.hasNext()) {
          delist(moveIter.next());
        }
      } catch (Exception e){
        LOGGER.warn("Failed to suspend AGV moves in the work queue["+entry.getKey(1) + "]: "+e);
      }
    }
    // Repositions of the pool's CHEs become moves that addDiBackedMoveToZone accepts only when
    // they are not dispatch moves.
    List<SimReposition> diList = collectRepositions(_simPool.getChes());
    for (SimReposition di : diList) {
      IAhtMove move = findOrCreateMove(di);
      for (IAhtZone zone : _registeredZones.values()) {
        Collection<IAhtDriveStage> stages = findAssociatedDriveStages(zone, move);
        if (!stages.isEmpty()) {
          addDiBackedMoveToZone(zone, move);
        }
      }
      // A reposition starting at a QC buffer with no deliver zone is added to every zone that has an
      // eligible QC buffer waypoint. It is added once per matching waypoint.
      IAhtZone someZone = move.getAssociatedZone(AhtDriveStage.DELIVER_STAGE);
      // The deliver zone is checked after the drive-stage loop, so a reposition already placed
      // there skips this fallback.
      if (someZone == null && AhtWaypointTypeEnum.QC_BUFFER.equals(move.getStartWaypoint().getAgvWaypointType())) {
        for (IAhtZone agvZone : _registeredZones.values()) {
          for (IAhtWaypoint tzWaypoint : agvZone.getEligibleWaypoints(move.getInstructionType())) {
            if (AhtWaypointTypeEnum.QC_BUFFER.equals(tzWaypoint.getAgvWaypointType())) {
              addDiBackedMoveToZone(agvZone, move);
            }
          }
        }
      }
    }
  }

  /**
   * Accepts only "Dispatch" moves whose work queue has a POW. It records the POW-to-zone link,
   * seeds the zone's activity time, then for each drive stage picks or creates a queue and
   * enqueues the move if that stage has no zone yet.
   */
  private void addWiBackedMoveToZone(IAhtZone inZone, IAhtMove inAgvMove, SimWork inWork, Collection<IAhtDriveStage> inDriveStages) {
    if (!"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
      LOGGER.error("Could not add parking move[" + inAgvMove.getNameKey() + "] to the zone[" + inZone.getNameKey() + "]");
      return;
    }
    SimWorkQueue workQueue = inWork.getQueue();
    SimPOW pow = workQueue != null ? workQueue.getPow() : null;
    if (pow == null) {
      LOGGER.error("Could not add container move[" + inAgvMove.getNameKey() + "] to the zone[" + inZone.getNameKey() + "]");
      return;
    }
    // This is how yard and rail zones become linked to POWs, which later makes provideAgvZones
    // return them for the pool.
    setPOWAssociation(inZone.getNameKey(), pow.getId());
    // Only the first POW seen for a zone sets its activity time, since updateLastActivityTime acts
    // only while that time is null.
    updateLastActivityTime((AhtZone) inZone, pow);
    for (IAhtDriveStage stage : inDriveStages) {
      // A crane key that the world model cannot resolve yields a null CHE, and the move falls into
      // the queue keyed by the work queue id.
      SimChe intendedChe = inAgvMove.getIntendedCraneGkey(stage) != null ?
          _worldModel.getChe((String) inAgvMove.getIntendedCraneGkey(stage)) : null;
      AhtZoneQueue zoneQueue = null;

      if (intendedChe != null) {
        zoneQueue = (AhtZoneQueue) inZone.getAgvZoneQueueMap().get(intendedChe.getKey());
        if (zoneQueue == null) {
          zoneQueue = new AhtZoneQueue(intendedChe.getKey(), intendedChe.getId(), inZone);
          zoneQueue.setStartTime(_snapshotTime);
          setPushRate(zoneQueue, pow);
          setStartTime(zoneQueue, intendedChe);
          // The crane-based setStartTime does nothing, so the zone-based start time is tried when
          // the queue reports no start time and the zone has recorded activity.
          if (zoneQueue.getQueueStartTime() == null && inZone.getLastActivityTime() != null) {
            setStartTime(zoneQueue, inZone);
          }
          inZone.getAgvZoneQueueMap().put(zoneQueue.getGkey(), zoneQueue);
        }
      } else {
        zoneQueue = (AhtZoneQueue) inZone.getAgvZoneQueueMap().get(workQueue.getId());
        if (zoneQueue == null) {
          zoneQueue = new AhtZoneQueue(workQueue.getId(), workQueue.getId(), inZone);
          zoneQueue.setStartTime(_snapshotTime);
          setPushRate(zoneQueue, pow);
          // setStartTime checks whether the zone's queue map is empty before this queue is put in,
          // so only the first queue of a zone can inherit the zone's last activity time.
          setStartTime(zoneQueue, inZone);
          inZone.getAgvZoneQueueMap().put(zoneQueue.getGkey(), zoneQueue);
        }
      }
      // The first zone to claim a stage keeps it; a later zone that matches the same stage creates
      // its queue but does not enqueue the move again.
      if (inAgvMove.getAssociatedZone(stage) == null) {
        ((AhtMove) inAgvMove).setAssociatedZone(stage, inZone);
        // Outside ASC zones, the third argument to enqueueMove is true exactly when the work has
        // no workEstimatedMoveTime attribute.
        if (!isAscZone(inZone)) {
          if(inWork.getAttribute("workEstimatedMoveTime") != null){
            zoneQueue.enqueueMove(inAgvMove, stage, false);
          } else{
            zoneQueue.enqueueMove(inAgvMove, stage, true);
          }
        } else{
          // In ASC zones the flag is true only for a YARD move at its Put stage when neither the
          // Put stage nor the receive stage has an estimated crane move time.
          if ("YARD".equals(inAgvMove.getMoveKind().getNameKey()) && "Put".equals(stage.getNameKey()) &&
            (inAgvMove.getEstimatedCraneMoveTime(stage) == null &&
            inAgvMove.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE) == null)) {
            zoneQueue.enqueueMove(inAgvMove, stage, true);
          } else {
            zoneQueue.enqueueMove(inAgvMove, stage, false);
          }
        }
      }
    }
  }

  /**
   * First collects the stages already tied to this zone. For rail and quay zones any hit is
   * returned at once; for ASC zones a hit is returned unless it is a single stage of a YARD move.
   * Otherwise the zone-type search runs, and zones of any other type yield an empty list.
   */
  private Collection<IAhtDriveStage> findAssociatedDriveStages(IAhtZone inZone, IAhtMove inAgvMove) {
    Collection<IAhtDriveStage> result = new ArrayList<IAhtDriveStage>();
    IAhtDriveStage receiveStage = AhtDriveStage.RECEIVE_STAGE;
    IAhtZone associatedZone = inAgvMove.getAssociatedZone(receiveStage);
    if (associatedZone != null && inZone.equals(associatedZone)) {
      result.add(receiveStage);
    }
    IAhtDriveStage deliverStage = AhtDriveStage.DELIVER_STAGE;
    associatedZone = inAgvMove.getAssociatedZone(deliverStage);
    if (associatedZone != null && inZone.equals(associatedZone)) {
      result.add(deliverStage);
    }
    if (isRailZone(inZone)) {
      if (!result.isEmpty()) {
        return result; // fast-exit
      }
      //drive stage hasn't been assigned yet, find it the old-fashioned way
      return findAssociatedDriveStagesInRailZone(inZone, inAgvMove);
    } else if (isQuayZone(inZone)) {
      if (!result.isEmpty()) {
        return result; // fast-exit
      }
      //drive stage hasn't been assigned yet, find it the old-fashioned way
      return findAssociatedDriveStagesInQuayZone(inZone, inAgvMove);
    } else if (isAscZone(inZone)) {
      // A YARD move may need both stages in one ASC zone. For example, a yard move whose receive
      // stage already points here has one stage, so the full ASC search runs again and may return
      // both receive and deliver.
      if (!result.isEmpty() && !(result.size() == 1 && "YARD".equals(inAgvMove.getMoveKind().getNameKey()))) {
        return result; // fast-exit
      }
      //drive stage hasn't been assigned yet, find it the old-fashioned way
      return findAssociatedDriveStagesInAscZone(inZone, inAgvMove);
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Accepts only non-dispatch moves and puts them into one parking queue per zone type and
   * end-waypoint position type. Both stages are bound to this zone when unset, and the move is
   * enqueued under the receive stage.
   */
  private void addDiBackedMoveToZone(IAhtZone inZone, IAhtMove inAgvMove) {
    if ("Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
      LOGGER.error("Could not add container move[" + inAgvMove.getNameKey() + "] to the zone[" + inZone.getNameKey() + "]");
      return;
    }
    // The queue id joins "Park", the zone type's name key and the end waypoint's position type
    // name; for an ASC zone and position type P it is "ParkASC" followed by the name of P.
    String parkingId = "Park" + inZone.getZoneType().getNameKey() + inAgvMove.getEndWaypoint().getTransferPositionType().name();
    AhtZoneQueue zoneQueue = (AhtZoneQueue) inZone.getAgvZoneQueueMap().get(parkingId);
    if (zoneQueue == null) {
      zoneQueue = new AhtZoneQueue(parkingId, parkingId, inZone);
      // Parking queues use DEFAULT_PUSH_RATE rather than a POW rate, and the rate is set before
      // setStartTime because the start-time cutoff divides by it.
      zoneQueue.setPushRate(DEFAULT_PUSH_RATE);
      setStartTime(zoneQueue, inZone);
      inZone.getAgvZoneQueueMap().put(zoneQueue.getGkey(), zoneQueue);
    }
    IAhtDriveStage receive = AhtDriveStage.RECEIVE_STAGE;
    if (inAgvMove.getAssociatedZone(receive) == null) {
      ((AhtMove) inAgvMove).setAssociatedZone(receive, inZone);
    }
    IAhtDriveStage deliver = AhtDriveStage.DELIVER_STAGE;
    if (inAgvMove.getAssociatedZone(deliver) == null) {
      ((AhtMove) inAgvMove).setAssociatedZone(deliver, inZone);
    }
    zoneQueue.enqueueMove(inAgvMove, receive, false);
  }

  /**
   * A non-dispatch move maps to deliver when its end waypoint is a rail waypoint inside the zone.
   * A dispatch RailLoad checks its end waypoint for deliver, a RailDisch checks its start waypoint
   * for receive, and other move kinds yield nothing.
   */
  private Collection<IAhtDriveStage> findAssociatedDriveStagesInRailZone(IAhtZone inZone, IAhtMove inAgvMove) {
    if (!isRailZone(inZone)) {
      return Collections.emptyList();
    }
    if (!"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
      IAhtWaypoint waypoint = inAgvMove.getEndWaypoint();
      if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("Rail"))) {
        if (isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
          return Arrays.asList(AhtDriveStage.DELIVER_STAGE);
        }
      }
      return Collections.emptyList();
    }
    IAhtWaypoint waypoint = null;
    IAhtDriveStage stage = null;
    if (WiMoveKindEnum.RailLoad.equals(inAgvMove.getMoveKind().asEnum())) {
      stage = AhtDriveStage.DELIVER_STAGE;
      waypoint = inAgvMove.getEndWaypoint();
    } else if (WiMoveKindEnum.RailDisch.equals(inAgvMove.getMoveKind().asEnum())) {
      stage = AhtDriveStage.RECEIVE_STAGE;
      waypoint = inAgvMove.getStartWaypoint();
    }
    if (waypoint != null && waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("Rail"))) {
      if (isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
        return Arrays.asList(stage);
      }
    }
    return Collections.emptyList();
  }

  /**
   * A non-dispatch move delivers here when its end is a quay waypoint: a QC work-queue waypoint
   * qualifies through its crane's POW link, any other through the geographic check. A dispatch
   * VeslDisch maps to receive and a VeslLoad to deliver, each only when the intended crane for
   * that stage operates in the zone.
   */
  private Collection<IAhtDriveStage> findAssociatedDriveStagesInQuayZone(IAhtZone inZone, IAhtMove inAgvMove) {
    if (!isQuayZone(inZone)) {
      return Collections.emptyList();
    }
    if (!"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
      IAhtWaypoint waypoint = inAgvMove.getEndWaypoint();
      if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("Quay"))) {
        if (waypoint instanceof QcWorkQueueAhtWaypoint) {
          Serializable craneKey = ((QcWorkQueueAhtWaypoint) waypoint).getQcGkey();
          if (doesCheOperateInZone(inZone, craneKey)) {
            return Arrays.asList(AhtDriveStage.DELIVER_STAGE);
          }
        } else if (isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
          return Arrays.asList(AhtDriveStage.DELIVER_STAGE);
        }
      }
      return Collections.emptyList();
    }
    IAhtDriveStage stage = null;
    if (WiMoveKindEnum.VeslDisch.equals(inAgvMove.getMoveKind().asEnum())) {
      stage = AhtDriveStage.RECEIVE_STAGE;
    } else if (WiMoveKindEnum.VeslLoad.equals(inAgvMove.getMoveKind().asEnum())) {
      stage = AhtDriveStage.DELIVER_STAGE;
    }
    Serializable intendedCraneId = inAgvMove.getIntendedCraneGkey(stage);
    // Both the stage and the intended crane key must be known, so a dispatch move of any other
    // kind, or one without an intended crane, is not placed in a quay zone.
    if (stage != null && intendedCraneId != null) {
      if (doesCheOperateInZone(inZone, intendedCraneId)) {
        return Arrays.asList(stage);
      }
    }
    return Collections.emptyList();
  }

  /**
   * Dispatch yard moves and shifts add receive for each origin transfer zone inside this zone and
   * deliver for each destination one, so two matching origins give [RECEIVE, RECEIVE];
   * addWiBackedMoveToZone enqueues only once because the second copy finds the stage already
   * bound.
   */
  private Collection<IAhtDriveStage> findAssociatedDriveStagesInAscZone(IAhtZone inZone, IAhtMove inAgvMove) {
    if (!isAscZone(inZone)) {
      return Collections.emptyList();
    }
    if (!"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
      IAhtWaypoint waypoint = inAgvMove.getEndWaypoint();
      if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC"))) {
        if (isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
          return Arrays.asList(AhtDriveStage.DELIVER_STAGE);
        }
      }
      return Collections.emptyList();
    }
    if (WiMoveKindEnum.YardMove.equals(inAgvMove.getMoveKind().asEnum()) ||
        WiMoveKindEnum.YardShift.equals(inAgvMove.getMoveKind().asEnum())) {
      Collection<IAhtDriveStage> result = new ArrayList<IAhtDriveStage>();
      IAhtDriveStage fromStage = AhtDriveStage.RECEIVE_STAGE;
      Collection<IAhtWaypoint> waypoints = inAgvMove.getEligibleTransferZonesAtOrigin().values();
      for (IAhtWaypoint waypoint : waypoints) {
        if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC"))) {
          if (isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
            result.add(fromStage);
          }
        }
      }
      waypoints = inAgvMove.getEligibleTransferZonesAtDestination().values();
      IAhtDriveStage toStage = AhtDriveStage.DELIVER_STAGE;
      for (IAhtWaypoint waypoint : waypoints) {
        if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC"))) {
          if (isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
            result.add(toStage);
          }
        }
      }
      return result;
    }
    IAhtWaypoint waypoint = null;
    IAhtDriveStage stage = null;
    // For yard zones the direction is reversed from the quay and rail zones: discharges deliver
    // into the yard at their end waypoint, and loads receive from the yard at their start
    // waypoint.
    if (WiMoveKindEnum.VeslDisch.equals(inAgvMove.getMoveKind().asEnum()) || WiMoveKindEnum.RailDisch.equals(inAgvMove.getMoveKind().asEnum())) {
      stage = AhtDriveStage.DELIVER_STAGE;
      waypoint = inAgvMove.getEndWaypoint();
    } else if (WiMoveKindEnum.VeslLoad.equals(inAgvMove.getMoveKind().asEnum()) || WiMoveKindEnum.RailLoad.equals(inAgvMove.getMoveKind().asEnum())) {
      stage = AhtDriveStage.RECEIVE_STAGE;
      waypoint = inAgvMove.getStartWaypoint();
    }
    if (waypoint != null && waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC"))) {
      if (isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
        return Arrays.asList(stage);
      }
    }
    return Collections.emptyList();
  }

  /**
   * Removes the move from every queue that holds it in its receive and deliver zones, then drops
   * it from the registry so neither the snapshot nor any worker sees it; the move's zone bindings
   * are left unchanged.
   */
  private void delist(IAhtMove inAgvMove) {
    LOGGER.warn("Removing the move [" + inAgvMove.getNameKey() + " because work queue is suspended");
    IAhtDriveStage receiveStage = AhtDriveStage.RECEIVE_STAGE;
    IAhtZone associatedZone = inAgvMove.getAssociatedZone(receiveStage);
    if (associatedZone != null) {
      Collection<IAhtZoneQueue> queues = findAssociatedQueuesInTheZone(inAgvMove, associatedZone);
      for (IAhtZoneQueue queue : queues) {
        queue.dequeueMove(inAgvMove);
      }
    }
    IAhtDriveStage deliverStage = AhtDriveStage.DELIVER_STAGE;
    associatedZone = inAgvMove.getAssociatedZone(deliverStage);
    if (associatedZone != null) {
      Collection<IAhtZoneQueue> queues = findAssociatedQueuesInTheZone(inAgvMove, associatedZone);
      for (IAhtZoneQueue queue : queues) {
        queue.dequeueMove(inAgvMove);
      }
    }
    _registeredMoves.remove(inAgvMove.getGkey());
  }
  /**
   * Scans every queue of the zone, so a move queued in both a crane queue and a parking queue is
   * found in both.
   */
  private Collection<IAhtZoneQueue> findAssociatedQueuesInTheZone(IAhtMove inAgvMove, IAhtZone inZone) {
    Collection<IAhtZoneQueue> result = new ArrayList<IAhtZoneQueue>();
    for (IAhtZoneQueue queue : inZone.getAgvZoneQueueMap().values()) {
      if (queue.getMoveQueue().contains(inAgvMove)) {
        result.add(queue);
      }
    }
    return result;
  }

  /**
   * The crane start time is ignored here, so a crane-keyed queue keeps the snapshot time set when
   * it was created unless the zone-based fallback applies.
   */
  private void setStartTime(AhtZoneQueue inZoneQueue, SimChe inCrane) {
    // no crane-based start time adjustment
  }

  /**
   * Uses the zone's last activity time only for the zone's first queue, and only when the push
   * rate is positive and that activity falls within the buffer before the snapshot; otherwise it
   * uses the snapshot time.
   */
  private void setStartTime(AhtZoneQueue inZoneQueue, IAhtZone inZone) {
    if (inZone.getAgvZoneQueueMap().isEmpty() && inZone.getLastActivityTime() != null) {
      if (inZoneQueue.getPushRate() > 0) {
        // The window is 5 times the seconds per move at the push rate; for example, at 30 moves
        // per hour 3600/30 = 120 s, times 5 gives 600 s, so activity in the last 10 minutes keeps
        // the queue's start at that activity time.
        Date lastMoveTimeCutoff = DateUtils.addSeconds(_snapshotTime, -1 * MAX_INCOMPLETE_MOVES_DELAY_BUFFER_TO_INDICATE_INACTIVE_QUEUE * new Double(3600 / inZoneQueue.getPushRate()).intValue());
        if (inZone.getLastActivityTime().after(lastMoveTimeCutoff)) {
          inZoneQueue.setStartTime(inZone.getLastActivityTime());
          return;
        }
      }
    }
    inZoneQueue.setStartTime(_snapshotTime);
  }

  /**
   * Sets the rate only while it is still 0, so the first POW to reach a queue fixes it;
   * powPushRate must be stored as a Long, or the cast fails.
   */
  private void setPushRate(AhtZoneQueue inAgvZoneQueue, SimPOW inPointOfWork) {
    if (inAgvZoneQueue.getPushRate() == 0) {
      Long powPushRate = (Long) inPointOfWork.getAttribute("powPushRate");
      Long pushRate = (powPushRate != null) ? powPushRate.longValue() : DEFAULT_PUSH_RATE;
      inAgvZoneQueue.setPushRate(pushRate);
    }
  }

  /**
   * Prefers powLastAccessTime and falls back to powLastDispatchTime; if both are null the zone
   * stays without an activity time and the next POW may set it.
   */
  private void updateLastActivityTime(AhtZone inAgvZone, SimPOW inPow) {
    if (inPow != null && inAgvZone.getLastActivityTime() == null) {
      Date lastAccess = (Date) inPow.getAttribute("powLastAccessTime");
      if (lastAccess != null) {
        inAgvZone.setLastActivityTime(lastAccess);
      } else {
        inAgvZone.setLastActivityTime((Date) inPow.getAttribute("powLastDispatchTime"));
      }
    }
  }

  /**
   * True when any POW whose crane CHE id equals the given key is linked to this zone's name, using
   * the links made in initZones and addWiBackedMoveToZone.
   */
  private boolean doesCheOperateInZone(IAhtZone inAgvZone, Serializable inCheId) {
    List<SimPOW> powKeys = findPowsByCheId(inCheId);
    for (SimPOW pow : powKeys) {
      if (_zonePOWAssociationMap.containsKey(pow.getId())) {
        if (_zonePOWAssociationMap.get(pow.getId()).
            contains(inAgvZone.getNameKey())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Transfer-zone and QC buffer waypoints are in the zone when they equal one of its eligible
   * waypoints for the instruction type. Transfer points climb to their level-2 ancestor bin and
   * compare its primary key with the transfer block keys recorded for the zone's group. Every
   * other waypoint type is outside.
   */
  private boolean isWaypointGeographicallyLocatedInTheZone(IAhtWaypoint inWaypoint, IAhtZone inZone, IAhtInstructionType inInstructionType) {
    if (AhtWaypointTypeEnum.YARD_TZ.equals(inWaypoint.getAgvWaypointType()) ||
        AhtWaypointTypeEnum.RAIL_TZ.equals(inWaypoint.getAgvWaypointType()) ||
        AhtWaypointTypeEnum.QC_BUFFER.equals(inWaypoint.getAgvWaypointType())) {
      // shortcut - we're already in the TZ area
      for (IAhtWaypoint tzWaypoint : inZone.getEligibleWaypoints(inInstructionType)) {
        if (tzWaypoint.equals(inWaypoint)) {
          return true;
        }
      }
    } else if (AhtWaypointTypeEnum.YARD_TP.equals(inWaypoint.getAgvWaypointType()) ||
        AhtWaypointTypeEnum.RAIL_TP.equals(inWaypoint.getAgvWaypointType())) {
      AbstractBin binWaypointBlockAncestor = ((BinBackedAhtWaypoint) inWaypoint).getBin().findAncestorBinAtLevel(2L);
      Serializable blockKey = binWaypointBlockAncestor.getPrimaryKey();
      for (BlockTzPair pair : _tzGroupStowBlockGkeyMap.get(inZone.getNameKey())) {
        if (pair.getTzBlockKey().equals(blockKey)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A null CHE id returns an empty list, and POWs without a crane CHE never match.
   */
  private List<SimPOW> findPowsByCheId(Serializable inCheId) {
    List<SimPOW> result = new ArrayList<SimPOW>();
    for (SimPOW pow : _worldModel.getPOWs()) {
      if (inCheId == null) {
        break;
      }
      if (pow.getCraneChe() != null && inCheId.equals(pow.getCraneChe().getId())) {
        result.add(pow);
      }
    }
    return result;
  }

  /**
   * Keyed by the reposition's key; a newly created move has its job key cleared so that only the
   * worker pass assigns one.
   */
  public IAhtMove findOrCreateMove(SimReposition inDriveInstruction) throws BizViolation {
    if (!_registeredMoves.containsKey(inDriveInstruction.getKey())) {
      IAhtMove move = createAgvMove(inDriveInstruction);
      move.setJobGKey(null);
      _registeredMoves.put(inDriveInstruction.getKey(), move);
    }
    return _registeredMoves.get(inDriveInstruction.getKey());
  }

  /**
   * Same registry as repositions, keyed by the work's key, so a work handled in several zones
   * shares one move object.
   */
  private IAhtMove findOrCreateMove(SimWork inWork) throws BizViolation {
    if (!_registeredMoves.containsKey(inWork.getKey())) {
      IAhtMove move = createAgvMove(inWork);
      move.setJobGKey(null);
      _registeredMoves.put(inWork.getKey(), move);
    }
    return _registeredMoves.get(inWork.getKey());
  }

  /**
   * The zone takes its id from the first association of its group; later associations in the group
   * reuse the zone unchanged.
   */
  private IAhtZone findOrCreateZone(SimTransferZoneAssociation inAssociation, IZoneType inZoneType) {
    String tzaGroupName = (String) inAssociation.getAttribute("tzaGroupName");
    if (!_registeredZones.containsKey(tzaGroupName)) {
      AhtZone zone = new AhtZone(inAssociation.getId(), tzaGroupName);
      zone.setZoneType(inZoneType);
      _registeredZones.put(tzaGroupName, zone);
      LOGGER.debug("Created AGV zone: " + zone);
    }
    return _registeredZones.get(tzaGroupName);
  }

  private String getTzaGroupName(SimTransferZoneAssociation inAssociation) {
    return (String) inAssociation.getAttribute("tzaGroupName");
  }

  /**
   * Maps a POW id to the zone name keys it serves, without duplicates; one POW can serve several
   * zones.
   */
  private void setPOWAssociation(String inZoneNameKey, Serializable inPowId) {
    if (!_zonePOWAssociationMap.containsKey(inPowId)) {
      _zonePOWAssociationMap.put(inPowId, new ArrayList<String>(1));
    }
    Collection<String> zones = _zonePOWAssociationMap.get(inPowId);
    if (!zones.contains(inZoneNameKey)) {
      zones.add(inZoneNameKey);
    }
  }

  /**
   * Rejects an association whose stowage bin is flagged isPb or which has no group name; both
   * cases log the same debug message.
   */
  private boolean isTzAssociationValid(SimTransferZoneAssociation inTza) {
    if ((Boolean.TRUE.equals(inTza.getStowageBin().getAttribute("isPb"))) || (inTza.getAttribute("tzaGroupName") == null)) {
      LOGGER.debug(String.format("Transfer zone association has no group assigned, will not be considered for AGV zone..Stow block name=%s, Tz block name=%s",
          inTza.getStowageBin().getId(), inTza.getTransferBin().getId()));
      return false;
    }
    return true;
  }

  private boolean isQuayZone(IAhtZone inZone) {
    return "Quay".equals(inZone.getZoneType().getNameKey());
  }

  private boolean isRailZone(IAhtZone inZone) {
    return "Rail".equals(inZone.getZoneType().getNameKey());
  }

  private boolean isAscZone(IAhtZone inZone) {
    return "ASC".equals(inZone.getZoneType().getNameKey());
  }

  private static Map<String, IZoneType> getZoneTypes() {
    return ZoneType.ZONE_TYPES;
  }

  /**
   * Records one (stowage bin id, transfer bin id) pair per association under its group name,
   * without removing duplicates, and before any zone exists for the group.
   */
  private void collectBlockGKeys(SimTransferZoneAssociation inAssociation) {
    String tzaGroupName = getTzaGroupName(inAssociation);
    if (!_tzGroupStowBlockGkeyMap.containsKey(tzaGroupName)) {
      _tzGroupStowBlockGkeyMap.put(tzaGroupName, new ArrayList<BlockTzPair>());
    }
    _tzGroupStowBlockGkeyMap.get(tzaGroupName).add(new BlockTzPair(inAssociation.getStowageBin().getId(), inAssociation.getTransferBin().getId()));
  }


  /**
   * Pairs a stowage block id with its transfer-zone block id for one association; the geographic
   * check compares waypoints against the transfer-zone key.
   */
  private class BlockTzPair {

    private BlockTzPair(Serializable inInStowBlockKey, Serializable inInTzBlockKey) {
      _stowBlockKey = inInStowBlockKey;
      _tzBlockKey = inInTzBlockKey;
    }

    public Serializable getStowBlockKey() {
      return _stowBlockKey;
    }

    public Serializable getTzBlockKey() {
      return _tzBlockKey;
    }

    private Serializable _stowBlockKey;
    private Serializable _tzBlockKey;
  }

  /**
   * Creates one worker per CHE in the pool and registers it by the worker's gkey.
   */
  private void initWorkers() {
    for (SimChe agv : _simPool.getChes()) {
      IAhtWorker worker = createAgvWorker(agv);
      _registeredWorkers.put(worker.getGkey(), worker);
    }
  }

  /**
   * Runs three passes: each worker's current assignment, a transient-state check for workers not
   * yet in limbo, then pending assignments for workers still not in limbo. A worker that fails any
   * pass is logged and, if it is an AhtWorker, has auto-dispatch switched off.
   */
  private void addMovesToWorkers() throws BizViolation {
    Serializable[] cheKeys = new Serializable[_registeredWorkers.size()];
    cheKeys = _registeredWorkers.keySet().toArray(cheKeys);
    Collection<IAhtWorker> workersInLimbo = new ArrayList<IAhtWorker>();
    for (SimAssignment wa : findActiveWorkAssignments()) {
      // findActiveWorkAssignments adds a null for every CHE without a current assignment, and
      // those nulls are skipped here.
      if (wa == null) {
        continue;
      }
      if (!processWorkerAssignment(wa)) {
        IAhtWorker worker = _registeredWorkers.get(wa.getChe().getKey());
        workersInLimbo.add(worker);
      }
    }
    for(IAhtWorker worker : _registeredWorkers.values()){
      // A worker already in limbo after the first pass skips the transient-state check.
      if (!workersInLimbo.contains(worker)) {
        if (!processWorkerIfInTransientState(worker.getGkey())) {
          workersInLimbo.add(worker);
        }
      }
    }
    // Pending assignments are handled after the current ones, so their moves are added to a worker
    // after the moves of its current assignment.
    for (SimAssignment wa : findPendingWorkAssignments()) {
      IAhtWorker worker = _registeredWorkers.get(wa.getChe().getKey());
      if (!workersInLimbo.contains(worker)) {
        if (!processWorkerAssignment(wa)) {
          workersInLimbo.add(worker);
        }
      }
    }

    for (IAhtWorker worker : workersInLimbo) {
      LOGGER.warn("Discovered AGV worker in limbo: " + worker);
      if (worker instanceof AhtWorker) {
        ((AhtWorker) worker).setAutoDispatched(false);
      }
    }
  }
  /**
   * Collects one entry per worker with a known CHE, which may be null when that CHE has no current
   * assignment.
   */
  private Collection<SimAssignment> findActiveWorkAssignments() {
    Collection<SimAssignment> activeWorks = new ArrayList<SimAssignment>();
    for (IAhtWorker worker : _registeredWorkers.values()) {
      SimChe che = _worldModel.getChe(worker.getNameKey());
      if (che != null) {
        activeWorks.add(che.getCurrentAssignment());
      }
    }
    return activeWorks;
  }
  /**
   * Flattens the pending assignments of every worker's CHE into one list.
   */
  private Collection<SimAssignment> findPendingWorkAssignments() {
    Collection<SimAssignment> activeWorks = new ArrayList<SimAssignment>();
    for (IAhtWorker worker : _registeredWorkers.values()) {
      SimChe che = _worldModel.getChe(worker.getNameKey());
      if (che != null) {
        activeWorks.addAll(che.getPendingAssignments());
      }
    }
    return activeWorks;
  }

  /**
   * Returns true, meaning nothing to do, for an unknown worker, an IDLE worker or a busy worker.
   * Otherwise it looks for an ITV-dispatched work with a registered move and a transport
   * assignment, and falls back to the CHE's current assignment. It returns true when that is
   * absent and false when the CHE is unknown.
   */
  public boolean processWorkerIfInTransientState(Serializable inCheGkey) throws BizViolation {
    IAhtWorker worker = _registeredWorkers.get(inCheGkey);
    if (worker == null) {
      LOGGER.warn("Could not find an AGV worker for the CHE gkey = " + inCheGkey);
      return true;
    }
    if ("IDLE".equals(worker.getJobStepType().getNameKey()) ||
        worker.isBusy()) {
      return true;
    }
    List<SimWork> dispatchedWis = findActiveWorkInstruction(worker);
    SimAssignment wa = null;
    for (SimWork wi : dispatchedWis) {
      IAhtMove move = _registeredMoves.get(wi.getKey());
      if (move != null && Boolean.TRUE.equals(wi.getAttribute("workIsItvDispatch")) && wi.getTransportAssignment() != null) {
        SimAssignment waCandidate = wi.getTransportAssignment();
        // A later candidate replaces an earlier one only when it is not completed; for example,
        // with W1 completed and W2 open, W2 is chosen, while with both completed W1 stays.
        if (waCandidate != null && !waCandidate.isWorkAssignmentAbortedOrRejected() && (wa == null || !waCandidate.isCompleted())) {
          wa = waCandidate;
        }
      }
    }
    if (wa == null) {
      SimChe che = _worldModel.getChe(worker.getNameKey());
      if (che != null) {
        if (che.getCurrentAssignment() == null) {
          return true;
        }
        wa = che.getCurrentAssignment();
      }
    }
    if (wa != null) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Found " + wa);
      }
      return processWorkerAssignment(wa);
    }
    return false;
  }

  /**
   * Returns false for an assignment without a CHE, for an orphaned pending assignment, or when
   * nothing new was added, and true otherwise. A single-work assignment whose twin companion has a
   * move adds both moves under one job key and returns at once.
   */
  public boolean processWorkerAssignment(SimAssignment inWorkAssignment)
      throws BizViolation {
    if (inWorkAssignment == null || inWorkAssignment.getChe() == null) {
      return false;
    }
    SimChe che = inWorkAssignment.getChe();
    IAhtWorker worker = _registeredWorkers.get(che.getKey());
    if (worker == null) {
      LOGGER.warn("Could not find an AGV worker for the CHE[" + che.getId()
          + "]: ignoring the WA[" + inWorkAssignment);
      return true;
    }
    // The queue size is captured before any change so that the final comparison can tell whether
    // this call added a move.
    int assignedMovesQueueSize = worker.getAssignedMoves().size();

    List<SimWork> workInstructions = inWorkAssignment.getAssignedWork();
    Serializable jobGKey = inWorkAssignment.getId();
    // The twin lookup runs only for single-work assignments, since a two-work assignment already
    // lists both works.
    boolean shouldLoookupTwin = workInstructions.size() == 1;
    for (SimWork wi : workInstructions) {
      IAhtMove move = _registeredMoves
          .get(wi.getKey());
      if (move != null) {
        // Finding a move already assigned means this assignment was handled earlier, so the method
        // returns true at once.
        if (!worker.getAssignedMoves().contains(move)) {
          if (shouldLoookupTwin) {
            SimWork twin = findScheduledTwinCarryCompanion(wi);
            if (twin != null) {
              IAhtMove twinMove = _registeredMoves
                  .get(twin.getKey());
              if (twinMove != null) {
                move.setJobGKey(jobGKey);
                twinMove.setJobGKey(jobGKey);
                worker.addNextAssignedMove(move);
                worker.addNextAssignedMove(twinMove);
                return true;
              }
            }
          }
          worker.addNextAssignedMove(move);
          move.setJobGKey(jobGKey);
        } else {
          //we've already processed this work assignment
          return true;
        }
      } else {
        // When this work has no registered move but its twin does, only the twin is assigned and
        // the method returns without looking at later works.
        SimWork twin = findScheduledTwinCarryCompanion(wi);
        if (twin != null) {
          IAhtMove twinMove = _registeredMoves
              .get(twin.getKey());
          if (twinMove != null) {
            worker.addNextAssignedMove(twinMove);
            twinMove.setJobGKey(jobGKey);
            return true;
          }
        }
        // A work in its carry or put-complete stage has no move left to schedule, so the worker is
        // reset to idle instead.
        if (wi.isCarryOrPutCompleteStage()) {
          //we've already processed this work assignment
          resetAssignedWorker(inWorkAssignment);
          return true;
        }
      }
    }
    // Reposition-only assignments are resolved by their first reposition.
    if (workInstructions.isEmpty()) {
      Iterator<SimReposition> repositionIterator = inWorkAssignment
          .getAssignedRepositions().iterator();
      SimReposition driveInstruction = repositionIterator.hasNext() ? repositionIterator
          .next()
          : null;
      if (driveInstruction == null) {
        if (!inWorkAssignment.isCompleted()) {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Encountered an orphaned/de-referenced " + inWorkAssignment);
          }
          // A non-pending orphan keeps the worker dispatchable by returning true; a pending orphan
          // returns false, which puts the worker in limbo.
          if (!WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getAttribute("assignmentStatus"))) {
            if (LOGGER.isInfoEnabled()) {
              LOGGER.info("Ignoring the orphaned WA and keep dispatching to " + worker);
            }
            return true;
          } else {
            if (LOGGER.isInfoEnabled()) {
              LOGGER.info("The orphaned WA is pending which indicates a move being re-dispatched");
            }
            return false;
          }
        } else {
          return true; // things are good, not code failures here
        }
      }
      IAhtMove move = _registeredMoves.get(driveInstruction.getKey());
      if (move != null) {
        if (!worker.getAssignedMoves().contains(move)) {
          move.setJobGKey(jobGKey);
          worker.addNextAssignedMove(move);
          return true;
        } else {
          return true;
        }
      }

    }
    // Reached when works were present but none produced a move, or when a reposition's move is not
    // registered; an unchanged queue size returns false.
    if (assignedMovesQueueSize == worker.getAssignedMoves().size()) {
      return false;
    }
    return true;
  }
  /**
   * Resets only a worker that is neither busy nor already IDLE: it becomes IDLE and starts at the
   * end of the assignment's projected IDLE step, or at the snapshot time if there is no such step.
   */
  public void resetAssignedWorker(SimAssignment inWorkAssignment){
    if (inWorkAssignment == null || inWorkAssignment.getChe() == null) {
      return;
    }
    IAhtWorker worker = _registeredWorkers.get(inWorkAssignment.getChe().getKey());
    if (worker == null) {
      LOGGER.warn("Could not find an AGV worker for the CHE[" + inWorkAssignment.getChe().getId()
          + "]: ignoring the WA[" + inWorkAssignment);
      return;
    }
    if(!worker.isBusy()){
      if(!"IDLE".equals(worker.getJobStepType().getNameKey())){
        worker.setJobStepType(AhtJobStepType.IDLE);
        // The step name is read after the type was set to IDLE, so this looks up the projected
        // IDLE step.
        SimJobStep step = inWorkAssignment.getProjectedStep(worker.getJobStepType().getEnum().getName());
        if (step != null) {
          worker.setStartTime(getAbsoluteTime(step.getEstimatedEndTime().intValue()));
        } else {
          worker.setStartTime(_snapshotTime);
        }
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("Reset the AGV worker[" + worker.getNameKey() + "] to be: " + worker);
        }
      }
    }
  }

  /**
   * Like processWorkerAssignment, but it adds moves without checking for duplicates, resets the
   * worker at the first work without a move or twin, and then adds the first reposition's move. It
   * returns false for a null assignment, an unknown worker, or an empty work list without a
   * registered reposition move.
   */
  private boolean addUnderwayMoveToWorker(SimAssignment inWA) throws BizViolation {
    boolean result = true;
    if (inWA == null) {
      return false;
    }
    SimChe che = inWA.getChe();
    IAhtWorker worker = _registeredWorkers.get(che.getKey());
    if (worker == null) {
      LOGGER.warn("Could not find the AGV worker[" + che.getId() + "]: ignoring the WA[" + inWA.getId());
      return false;
    }

    List<SimWork> workInstructions = inWA.getAssignedWork();
    Serializable jobGKey = inWA.getId();
    if (workInstructions.isEmpty()) {
      result = false;
    }
    for (SimWork wi : workInstructions) {
      IAhtMove move = _registeredMoves.get(wi.getKey());
      if (move != null) {
        SimWork twin = findScheduledTwinCarryCompanion(wi);
        if (twin != null) {
          // With a single work both moves are added and the loop stops; otherwise the move is
          // added alone below.
          if (workInstructions.size() == 1) {
            IAhtMove twinMove = _registeredMoves.get(twin.getKey());
            if (twinMove != null) {
              move.setJobGKey(jobGKey);
              twinMove.setJobGKey(jobGKey);
              worker.addNextAssignedMove(move);
              worker.addNextAssignedMove(twinMove);
              break;
            }
          }
        }
        worker.addNextAssignedMove(move);
        move.setJobGKey(jobGKey);
      } else {
        SimWork twin = findScheduledTwinCarryCompanion(wi);
        if (twin != null) {
          IAhtMove twinMove = _registeredMoves.get(twin.getKey());
          if (twinMove != null) {
            worker.addNextAssignedMove(twinMove);
            twinMove.setJobGKey(jobGKey);
            break;
          }
        }
        // A work with neither its own move nor a registered twin ends the loop after putting the
        // worker back to idle.
        resetWorker(worker, inWA);
        break;
      }
    }
    List<SimReposition> driveInstructions = inWA.getAssignedRepositions();
    SimReposition driveInstruction = !driveInstructions.isEmpty() ? driveInstructions.get(0) : null;
    if (driveInstruction != null) {
      IAhtMove move = _registeredMoves.get(driveInstruction.getKey());
      if (move != null) {
        result = true;
        move.setJobGKey(jobGKey);
        worker.addNextAssignedMove(move);
      }
    }
    return result;
  }

  /**
   * Same reset as resetAssignedWorker except that busy workers are reset too; an IDLE worker is
   * left untouched.
   */
  private void resetWorker(IAhtWorker inWorker, SimAssignment inWorkAssignment) {
    if ("IDLE".equals(inWorker.getJobStepType().getNameKey())) {
      return;
    }
    inWorker.setJobStepType(AhtJobStepType.IDLE);
    SimJobStep step = inWorkAssignment.getProjectedStep(inWorker.getJobStepType().getEnum().getName());
    if (step != null) {
      inWorker.setStartTime(getAbsoluteTime(step.getEstimatedEndTime().intValue()));
    } else {
      inWorker.setStartTime(_snapshotTime);
    }
  }

  /**
   * Returns true whenever the worker's CHE has any current or pending work, even if none of that
   * work has a registered move; the moves found are added without a job key.
   */
  private boolean processWorkerInLimbo(IAhtWorker inWorker) throws BizViolation {
    boolean result = false;
    if (inWorker == null) return result;
    List<SimWork> dispatchedWis = findActiveWorkInstruction(inWorker);
    for (SimWork wi : dispatchedWis) {
      result = true;
      IAhtMove move = _registeredMoves.get(wi.getKey());
      if (move != null) {
        inWorker.addNextAssignedMove(move);
      }
    }
    return result;
  }

  /**
   * Yields null when the worker's CHE is unknown or has no current assignment.
   */
  private SimAssignment findActiveWorkAssignment(IAhtWorker inWorker) throws BizViolation {
    SimChe che = _worldModel.getChe(inWorker.getNameKey());
    return(che != null) ? che.getCurrentAssignment() : null;
  }

  /**
   * Lists the current assignment's work first and then the work of each pending assignment in
   * order; an unknown CHE gives an empty list.
   */
  private List<SimWork> findActiveWorkInstruction(IAhtWorker inAgvWorker) {
    List<SimWork> works = new ArrayList<SimWork>();
    SimChe che = _worldModel.getChe(inAgvWorker.getNameKey());
    if (che != null && che.getCurrentAssignment() != null) {
      works.addAll(che.getCurrentAssignment().getAssignedWork());
    }
    if (che != null) {
      for(SimAssignment assignment : che.getPendingAssignments()){
        works.addAll(assignment.getAssignedWork());
      }
    }
    return works;
  }

  /**
   * Adds the assignment's moves that the worker does not hold yet, ordering a single work and its
   * twin by dispatch order. The worker is reset when it ends up holding no more moves than the
   * assignment has works, and the first reposition's move is added afterwards.
   */
  private void addPendingMoveToWorker(SimAssignment inWorkAssignment) throws BizViolation {
    if (inWorkAssignment == null) return;
    SimChe che = inWorkAssignment.getChe();
    IAhtWorker worker = _registeredWorkers.get(che.getId());
    if (worker == null) {
      LOGGER.warn("Could not find the AGV worker[" + che.getId() + "]: ignoring the WA[" + inWorkAssignment.getId());
      return;
    }
    Serializable jobGKey = inWorkAssignment.getId();
    List<SimWork> workInstructions = inWorkAssignment.getAssignedWork();
    for (SimWork wi : workInstructions) {
      IAhtMove move = _registeredMoves.get(wi.getKey());
      if (move != null && !worker.getAssignedMoves().contains(move)) {
        SimWork twin = findScheduledTwinCarryCompanion(wi);
        if (twin != null) {
          if (workInstructions.size() == 1) {
            IAhtMove twinMove = _registeredMoves.get(twin.getKey());
            if (twinMove != null) {
              Long wiItvDispatchOrder = (Long) wi.getAttribute("workItvDispatchOrder");
              Long twinItvDispatchOrder = (Long) twin.getAttribute("workItvDispatchOrder");
              // The work with the larger dispatch order goes second; for example, a work with
              // order 5 and a twin with order 3 queue the twin first. If either order is missing,
              // the work goes first.
              if (wiItvDispatchOrder != null && twinItvDispatchOrder != null && (wiItvDispatchOrder > twinItvDispatchOrder)) {
                worker.addNextAssignedMove(twinMove);
                worker.addNextAssignedMove(move);
              } else {
                worker.addNextAssignedMove(move);
                worker.addNextAssignedMove(twinMove);
              }
              move.setJobGKey(jobGKey);
              twinMove.setJobGKey(jobGKey);
              break;
            }
          }
        }
        move.setJobGKey(jobGKey);
        worker.addNextAssignedMove(move);
      }
    }
    // For example, with two works and two assigned moves the worker is reset to idle, while a
    // third move already held keeps its state.
    if(worker.getAssignedMoves().size() <= workInstructions.size()){
      resetWorker(worker, inWorkAssignment);
    }
    List<SimReposition> driveInstructions = inWorkAssignment.getAssignedRepositions();
    SimReposition driveInstruction = !driveInstructions.isEmpty() ? driveInstructions.get(0) : null;
    if (driveInstruction != null) {
      IAhtMove move = _registeredMoves.get(driveInstruction.getKey());
      if (move != null) {
        move.setJobGKey(jobGKey);
        worker.addNextAssignedMove(move);
        // A reposition that becomes the worker's only assigned move also resets the worker to
        // idle.
        if(worker.getAssignedMoves().size() == 1){
          resetWorker(worker, inWorkAssignment);
        }
      }
    }
  }

  /**
   * Zones by name key; zones built from associations use their group name, which is also the key
   * for _tzGroupStowBlockGkeyMap.
   */
  private Map<String, IAhtZone> _registeredZones = new HashMap<String, IAhtZone>();
  /**
   * Moves keyed by work key, reposition key or the input model's move gkey; delist removes
   * entries, and readModel publishes what remains.
   */
  private Map<Serializable, IAhtMove> _registeredMoves = new HashMap<Serializable, IAhtMove>();
  /**
   * Workers keyed by their gkey, read by CHE key in the assignment methods.
   */
  private Map<Serializable, IAhtWorker> _registeredWorkers = new HashMap<Serializable, IAhtWorker>();
  /**
   * POW id to the zone name keys it serves; read by provideAgvZones to choose the returned zones
   * and by doesCheOperateInZone.
   */
  private Map<Serializable, Collection<String>> _zonePOWAssociationMap;
  /**
   * Group name to recorded block pairs; read by the geographic check for transfer-point waypoints.
   */
  private Map<String, List<BlockTzPair>> _tzGroupStowBlockGkeyMap = new HashMap<String, List<BlockTzPair>>();
  private final SimPool _simPool;
  /**
   * Replaced with the pool's POWs on each provideAgvZones call and read when moves for the pool's
   * work are collected.
   */
  private List<SimPOW> _powList;

  /**
   * Number of push-rate intervals before the snapshot within which a zone's last activity still
   * counts as an active queue start.
   */
  private static final int MAX_INCOMPLETE_MOVES_DELAY_BUFFER_TO_INDICATE_INACTIVE_QUEUE = 5;
  private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerSimModelReader.class);
}
