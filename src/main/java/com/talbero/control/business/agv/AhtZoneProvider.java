/*
 * Builds the AGV zone layout for one pool snapshot and fills it with the moves to schedule.
 * provideAgvZones first records the pool key, the pool's POW keys, the model's zones, zone types
 * and parking types, and the QC transfer type. initZones then turns each named transfer zone
 * association into a zone waypoint (or into one zone per QC for quay crane blocks) and adds
 * parallel buffer parking waypoints. addMovesToZones then builds moves from work instructions and
 * drive instructions. The findAssociatedDriveStages family decides which stage of each move
 * belongs to which zone, and each move is queued per crane, per work queue or per parking type.
 * Everything lives in instance maps filled in that order, so an instance holds the state of a
 * single run.
 */
package com.talbero.control.business.agv;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.pushrate.PushrateOffsetUtils;
import com.talbero.control.business.qc.CraneEciPositionHelper;
import com.talbero.control.business.qc.CraneInventoryHelper;
import com.talbero.control.eci.EciQcPosition;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueMap;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of zone provider
 *
 */
public class AhtZoneProvider implements IAhtZoneProvider{

  /**
   * Builds the AGV zones of the model and adds the moves to them.
   *
   * @return the zones associated with active POWs or eligible for parking
   */
  @Override
  public Collection<IAhtZone> provideAgvZones(@NotNull IAhtModel inAgvModel) throws BizViolation {
    // The pool key and POW keys are read later by the DB helper calls for work instructions, drive
    // instructions and max PM decrements, so they must be set before initZones and addMovesToZones
    // run.
    _agvPoolKey = inAgvModel.getAgvPoolKey();
    _agvModelDate = inAgvModel.getSnapshotTime();
    _powKeys = getAgvSchedulerDbHelper().listPointOfWorkKeys(_agvPoolKey);
    // Zones that already exist in the model are registered by name key first, so initZones adds
    // transfer zone waypoints to them instead of creating a second zone with the same group name.
    for (IAhtZone zone: inAgvModel.getZones().getCollection()) {
      _registeredZones.put(zone.getNameKey(), zone);
    }
    for(IZoneType type: inAgvModel.getZoneTypes()) {
      _zoneTypes.put(type.getNameKey(), type);
    }

    _parkingTypes.addAll(inAgvModel.getParkingTypes().getCollection());

    // Must run before initZones, because createQcZones, the waypoint builder and findOrCreateMove
    // all pass _preferredTransferTypeAtQc along.
    resolvePreferredTransferType((AhtProblemSnapshot)inAgvModel);

    initZones((AhtProblemSnapshot)inAgvModel);
    // Only AhtMove instances are pre-registered, keyed by move gkey. findOrCreateMove looks moves
    // up by work instruction primary key, so a pre-registered move is reused only when its gkey
    // equals that key.
    for (IAhtMove move: inAgvModel.getMoves().getCollection()){
      if (move instanceof AhtMove) {
        _registeredMoves.put(move.getGkey(), move);
      }
    }

    addMovesToZones((AhtProblemSnapshot)inAgvModel);

    // The result keeps first-seen order and uses contains to skip duplicates. A zone is included
    // when its name is associated with any of the pool's POW keys. Those associations are made by
    // createQcZones and by addWiBackedMoveToZone.
    Collection<IAhtZone> result = new ArrayList();
    // Collecting the AGV Zones assigned only to active POWs
    for (Serializable key : _powKeys) {
      if (_zonePOWAssociationMap.containsKey(key)) {
        for (String name : _zonePOWAssociationMap.get(key)) {
          IAhtZone zone=_registeredZones.get(name);
          if (zone != null && !result.contains(zone)) {
            result.add(zone);
          }
        }
      }
    }

    // Adding all AGV Zones eligible for parking
    Collection<IAhtInstructionType> parkingTypes = inAgvModel.getParkingTypes().getCollection();
    // Second pass: a zone with at least one eligible waypoint for any parking type is added even
    // without an active POW. For example, a zone that received parallel buffer waypoints in
    // initZones qualifies here.
    if(parkingTypes != null) {
      for (IAhtZone zone : _registeredZones.values()) {
        for (IAhtInstructionType type : parkingTypes) {
          if ((!zone.getEligibleWaypoints(type).isEmpty()) && !result.contains(zone)) {
            result.add(zone);
          }
        }
      }
    }
    return result;
  }



  /**
   * Returns a map of registered moves for job creation
   *
   * @return Map of registered moves
   */
  @Override
  public Multimap<Long, IAhtMove> getMovesMap() {
      // Returns the live multimap keyed by POW gkey. Entries are added only by findOrCreateMove
      // for valid work-instruction moves, so drive-instruction moves never appear in it.
      return _movesMap;
  }

  /**
   * Pairs the stowage bin gkey with the transfer zone bin gkey of one association.
   * collectBlockGKeys keeps a list of these per group name, and both the YARD_TP/RAIL_TP match and
   * collectTzBlockNames read only the transfer zone side.
   */
  protected static class BlockTzPair {
    private BlockTzPair(Serializable inStowBlockGKey, Serializable inTzBlockGKey) {
      _stowBlockGKey = inStowBlockGKey;
      _tzBlockGKey = inTzBlockGKey;
    }

    public Serializable getStowBlockGKey() {
      return _stowBlockGKey;
    }

    public Serializable getTzBlockGKey() {
      return _tzBlockGKey;
    }

    private Serializable _stowBlockGKey;
    private Serializable _tzBlockGKey;
  }

  /**
   * Scans every queue of the zone, because a move can sit in more than one queue of the same zone,
   * for example once per stage. All matching queues are returned so each can dequeue it.
   */
  protected Collection<IAhtZoneQueue> findAssociatedQueuesInTheZone(IAhtMove inAgvMove, IAhtZone inZone) {
    Collection<IAhtZoneQueue> result = new ArrayList<IAhtZoneQueue>();
    for(IAhtZoneQueue queue : inZone.getAgvZoneQueueMap().values()) {
      if(queue.getMoveQueue().contains(inAgvMove)) {
        result.add(queue);
      }
    }
    return result;
  }

   /**
    * First collects the stages whose associated zone is already this zone, as set by the
    * addWi/addDi methods. It then falls back to the type-specific geometric checks for Rail, Quay
    * and ASC zones.
    */
   protected Collection<IAhtDriveStage> findAssociatedDriveStages(IAhtZone inZone, IAhtMove inAgvMove) {
    Collection<IAhtDriveStage> result = new ArrayList<IAhtDriveStage>();

    IAhtDriveStage receiveStage = AhtDriveStage.RECEIVE_STAGE;
    IAhtZone fetchZone = inAgvMove.getAssociatedZone(receiveStage);
    if (fetchZone != null && inZone.equals(fetchZone)) {
      result.add(receiveStage);
    }

    IAhtDriveStage deliverStage = AhtDriveStage.DELIVER_STAGE;
    IAhtZone putZone = inAgvMove.getAssociatedZone(deliverStage);
    if (putZone != null && inZone.equals(putZone)) {
      result.add(deliverStage);
    }

    try
    {
      // When both the receive zone and the deliver zone are already set, the move is fully placed.
      // Only the stages naming this zone are returned, possibly none, so the move is not claimed
      // by yet another zone.
      if (fetchZone != null && putZone != null)
      {
        return result;
      }
      // For rail and quay zones, a direct match is enough; the geometric search runs only when the
      // move names no stage of this zone.
      if(isRailZone(inZone)) {
        if (!result.isEmpty()) {
          return result;
        }
        return findAssociatedDriveStagesInRailZone(inZone, inAgvMove);
      } else if(isQuayZone(inZone)) {
        if (!result.isEmpty()) {
          return result;
        }
        return findAssociatedDriveStagesInQuayZone(inZone, inAgvMove);
      } else if(isAscZone(inZone)) {
        // For ASC zones the direct match is kept unless the move is YARD and exactly one stage
        // matched. Example: a YARD move whose receive zone is this zone and whose deliver zone is
        // unset gives a result of size 1, so the ASC search runs and can report both receive and
        // deliver.
        if (!result.isEmpty() && !("YARD".equals(inAgvMove.getMoveKind().getNameKey())&& result.size() == 1)) {
          return result;
        }
        return findAssociatedDriveStagesInAscZone(inZone, inAgvMove);
      }

    }
    catch (Exception e)
    {
      // A failure for one move and zone is only logged, so the caller keeps iterating the
      // remaining zones.
      LOGGER.warn("Exception in findAssociatedDriveStages(), zone= "+ inZone.getZoneName()+"move="+inAgvMove.getNameKey(), e);
    }

      // Reached for zone types other than Rail, Quay and ASC, and after an exception. In both
      // cases the result is empty even when a direct match was found above.
      return Collections.emptyList();
  }

  /**
   * Only these two maps are created here; the other collections are initialised at their
   * declarations.
   */
  public AhtZoneProvider(){
    _tzGroupStowBlockGkeyMap = new HashMap<String, List<BlockTzPair>>();
    _zonePOWAssociationMap = new HashMap<Serializable, Collection<String>>();
  }

  /**
   * Unmodifiable views over the live maps, so zones or moves registered or removed later show
   * through them.
   */
  public Collection<IAhtZone> getRegisteredZones(){
    return Collections.unmodifiableCollection(_registeredZones.values());
  }

  public Collection<IAhtMove> getRegisteredMoves() {
    return Collections.unmodifiableCollection(_registeredMoves.values());
  }

  /**
   * Returns an empty list unless the drive data provider is a parallel buffer provider and the
   * zone type matches QC_BUFFER. Otherwise it collects parking waypoints from the parallel buffer
   * ranges near each Dispatch-eligible waypoint of the zone.
   */
  protected Collection<IAhtWaypoint> generatePBWaypoints(@NotNull IAhtZone inAgvZone, @Nullable IDriveDataProvider inDriveDataProvider){
    Collection<IAhtWaypoint> result = new ArrayList<IAhtWaypoint>();

    boolean isPbDataProvider = inDriveDataProvider instanceof IParallelBufferDataProvider;
    if (!isPbDataProvider || ! AhtWaypointTypeEnum.QC_BUFFER.isMatching(inAgvZone.getZoneType())){
      return result;
    }

    try {
      // NAME is used to look the waypoint up in the drive data, and KEY serves as the bin gkey
      // when that lookup fails.
      List<String> metafields = Arrays.asList("NAME", "KEY");
      IParallelBufferDataProvider pbProvider = getPbDataProvider(inDriveDataProvider);
      if (pbProvider == null) {
        LOGGER.error("generatePBWaypoints(): pbProvider is null");
        return result;
      }

      Collection<IAhtWaypoint> tzWaypoints = inAgvZone.getEligibleWaypoints(new AhtInstructionType("Dispatch"));
      for (IAhtWaypoint tzWaypoint : tzWaypoints) {
        IParallelBufferDataProvider.ParallelBufferRangeType pbRangeType = null;
        if(tzWaypoint instanceof QcWorkQueueAhtWaypoint){
          WorkQueue queue = ((QcWorkQueueAhtWaypoint) tzWaypoint).getWorkQueue();
          if(queue != null)
          {
            // A DISCH work queue asks for the ENTRY range and any other queue type for
            // UNALLOCATED. A waypoint that is not a QC work queue waypoint, or that has no queue,
            // leaves the range type null.
            pbRangeType = WqTypeEnum.DISCH.equals(queue.getWqType())
                    ? IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY
                    : IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED;
          }
        }
        List<Map<String, Object>> pbRecords = pbProvider.findParallelBufferRange(tzWaypoint, metafields, pbRangeType,
                Arrays.asList(QueueingModel.TrafficRegime.LIGHT));

        // When an ENTRY or null-typed query returns nothing, the query is repeated with
        // UNALLOCATED. An UNALLOCATED query that came back empty is not retried.
        if(!IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED.equals(pbRangeType) && pbRecords.isEmpty()){
          logTrace("UNALLOCATED PB ranges are used to find the Parking slot");
          pbRecords = pbProvider.findParallelBufferRange(tzWaypoint, metafields,
                  IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED,
                  Arrays.asList(QueueingModel.TrafficRegime.LIGHT));
        }

        for(Map<String, Object> pbRecord: pbRecords){
          IAhtWaypoint waypoint = null;
          // A waypoint from the drive data is preferred. Otherwise one is built from the bin
          // loaded by KEY and typed as QC_BUFFER.
          if (inDriveDataProvider != null) {
            waypoint = inDriveDataProvider.getWaypoint((String) pbRecord.get("NAME"));
          }
          if (waypoint == null) {
            Serializable pbBinGkey = (Serializable) pbRecord.get("KEY");
            AbstractBin pbBin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, pbBinGkey);
            waypoint = AgvModelHelper.createAgvWaypoint(pbBin, AhtWaypointTypeEnum.QC_BUFFER, null, null, null);
          }
          result.add(waypoint);
        }
      }

    } catch (Exception e) {
      // Waypoints collected before a failure are still returned, so a zone can get a partial set.
      LOGGER.warn("Exception while generating nearby parallel buffer range waypoints for AGV Zone["+inAgvZone.getNameKey()+"]: ", e);
    }
    return result;
  }

  /**
   * Walks every named transfer zone association, builds a waypoint for it and attaches it to the
   * zone named by the association's group, creating that zone from the first matching zone type
   * when needed. QC transfer zones go to createQcZones instead. Afterwards every registered zone
   * can receive parallel buffer parking waypoints.
   */
  protected void initZones(AhtProblemSnapshot inProblemSnapshot) {
    List<TransferZoneAssociation> tzAssociations = getAgvSchedulerDbHelper().listNamedTransferZones();
    IDriveDataProvider dtp = resolveDriveDataProvider(inProblemSnapshot);

    for (TransferZoneAssociation association : tzAssociations) {
      // Associations without a group name are skipped before collectBlockGKeys, so the block pair
      // map is keyed only by non-null group names.
      if(!isTzAssociationValid(association)) continue;
      // Block pairs are recorded even for QC transfer zones and for associations whose waypoint
      // creation fails below. The YARD_TP/RAIL_TP geometry check still sees them.
      collectBlockGKeys(association);

      IAhtZone zone = _registeredZones.get(association.getTzaGroupName());
      IAhtWaypoint waypoint = null;

      try {
        boolean isQcTz = isQcTransferZone( association.getTzaTransferZoneBin());
        // A QC transfer zone bin creates no zone for its group. createQcZones instead makes one
        // zone per QC in the block.
        if (isQcTz) {
          createQcZones(inProblemSnapshot, association.getTzaTransferZoneBin());
          continue;
        }
        waypoint = AgvModelHelper.createAgvWaypoint(
                     association.getTzaTransferZoneBin(),
                     null,
                     association,
                     null,
                     _preferredTransferTypeAtQc);
      }
      catch (Exception e) {
        // Any failure to build the waypoint skips just this association; the loop continues with
        // the next one.
        logTrace("The TZA[" + association + "] with the group name ["+ association.getTzaGroupName() + "] is not a valid AGV zone");
        LOGGER.warn("Unable to create AGV waypoint for the TZA[" + association + "] with the group name ["+ association.getTzaGroupName() + "]:" + e.getMessage());
        continue;  // Ignore unknown AGV waypoints and/or zone types
      }
      // create a new agv zone
      if (zone == null) {
        // Only when no zone is registered under the group name, the first zone type whose type
        // matches the waypoint is used. If no type matches, zone stays null and the waypoint is
        // dropped.
        for (IZoneType type : getZoneTypes().values()) {
          if (waypoint.getAgvWaypointType().isMatching(type)) {
            zone = findOrCreateZone(association, type);
            break;
          }
        }
      }
      // populate the tz it spans
      if (zone instanceof AhtZone) {
        ((AhtZone) zone).addTransferZoneWaypoint(waypoint);
        logTrace("Zone ["+zone.getNameKey()+" spans "+waypoint);
      }
    }

    //Adding parallel buffer parking waypoints in all zones
    for(IAhtZone zone : _registeredZones.values()){
      // A zone gets parallel buffer waypoints for each parking type whose ZONE part names this
      // zone's type and whose LOCATION part is PARALLEL. With two such parking types, the
      // waypoints are generated and added twice.
      for(IAhtInstructionType parkingType : getParkingTypes()){
        String zoneType = parkingType.getStructuredRepresentation().get(ControlActionTypeCategory.ZONE);
        String locationType = parkingType.getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION);
        if(zoneType != null && zone.getZoneType().equals(getZoneTypes().get(zoneType)) && IAhtInstructionType.PARALLEL.equals(locationType)){
          Collection<IAhtWaypoint> pbs = generatePBWaypoints(zone, dtp);
          if (zone instanceof AhtZone) {
            ((AhtZone) zone).addTransferZoneWaypoints(pbs);
          }
          // The count is written at info level but only when debug logging is enabled.
          if (LOGGER.isDebugEnabled() && !pbs.isEmpty()) {
            LOGGER.info("Added " + pbs.size() + " eligible parking areas to he zone [" + zone.getNameKey() + "] for [" + parkingType.getNameKey() + "]");
          }
        }
      }
    }
  }

  protected boolean isQcTransferZone(AbstractBin inBin)
  {
    // The QC transfer zone test is delegated entirely to the yard utils bean.
    IArgoYardUtils argoYardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    return  argoYardUtils.isBlockQuayCraneTransferZone(inBin);
  }

  /**
   * Creates one zone per QC with zones in the given block. The zone is keyed by the crane's POW
   * gkey and named by its short name, and holds the crane's refined work queue waypoint. Cranes
   * with no refined waypoint, no POW or no matching zone type are skipped. When dispatch-to-busy
   * is enabled, crane position and occupancy data is attached.
   */
  protected void createQcZones(@NotNull AhtProblemSnapshot inSnapshot, @NotNull AbstractBin inTzBin)
  {
    IArgoControlManager manager = (IArgoControlManager) Roastery.getBean("controlManager");
    IDriveDataProvider dtp = resolveDriveDataProvider(inSnapshot);

    List<Che> cheList = manager.getChesWithZonesInBlock(inTzBin, CheKindEnum.QC);

    for (Che qc : cheList) {
      QcWorkQueueAhtWaypoint qcWaypoint = AgvModelHelper.getQcWaypoint(qc, _preferredTransferTypeAtQc);
      // Returns null when the crane's current waypoint has no work queue, or when the next queue's
      // type has no move-kind mapping. It may also replace the waypoint with the next work queue's
      // waypoint.
      qcWaypoint = validateAndRefineDynamicWaypoint(qcWaypoint, dtp, inSnapshot.getConfigProvider());
      if (qcWaypoint == null)
      {
        logTrace("Skipping Qc Pow [" + qc.getCheShortName() + "] because it has no active work for AHTs!");
        continue;
      }

      PointOfWork pow = PointOfWork.findPowByChe(qc);
      if (pow == null) {
        LOGGER.warn("Skipping Qc Che [" + qc.getCheShortName() + "] because there is no corresponding POW entity found!");
        continue;
      }

      IZoneType zoneType = resolveZoneType(qcWaypoint);
      if (zoneType == null) {
        logDebug("No matching zone type for waypoint " + qcWaypoint + "; no zone is created.");
        continue;
      }

      // The zone gkey is the POW gkey, which lets modifyMaxPmByMoveKind find this zone's decrement
      // count. Putting it by name replaces any earlier zone registered under the same crane short
      // name.
      AhtZone zone = new AhtZone(pow.getPointofworkGkey(), qc.getCheShortName());
      zone.setZoneType(zoneType);
      // Uses the POW's maximum PMs, or the configured default when it is unset. A negative value
      // is clamped, for example -2 becomes 0.
      long maxPm = pow.getPointofworkMaximumPms() != null ? pow.getPointofworkMaximumPms().longValue() : inSnapshot.getConfigProvider().getDefaultMaxPm();
      zone.setMaxPm(Math.max(maxPm, 0L));
      zone.setPushRateFactor(inSnapshot.getConfigProvider().getPushRateFactor());
      _registeredZones.put(zone.getNameKey(), zone);
      // This POW association is what lets provideAgvZones return the zone when the POW is in the
      // pool's POW key list.
      setPOWAssociation(zone.getNameKey(), pow.getPrimaryKey());
      zone.addTransferZoneWaypoint(qcWaypoint);

      IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = inSnapshot.getConfigProvider().getDispatchToBusyConfiguration();
      if(dispatchToBusyConfiguration.isDispatchToBusyEnabled()){
        try{
          // Position and occupancy data is gathered only for cranes that are not single-trolley,
          // and only when load-to-discharge or load-to-load dispatch-to-busy is enabled.
          if( (dispatchToBusyConfiguration.isDispatchToBusyLoadToDischargeEnabled() ||
                  dispatchToBusyConfiguration.isDispatchToBusyLoadToLoadEnabled()) && !qc.isSingleTrolleyQc()) {
            Map<String, EciQcPosition> eciPositionsMap = CraneEciPositionHelper.getEcsEciQcPositionMap(qc.getCheShortName(), true);
            // Units on the crane positions, filled in by the helper below
            Map<String, List<ValueMap>> inOutPositionUnitVhMap = new HashMap<>();
            // The helper fills inOutPositionUnitVhMap with the units on the platform, trolley and
            // apron, and returns the last main trolley activity time.
            zone.setLastQcMainTrolleyActivityTime(CraneInventoryHelper.populateUnitsOnPlatformTrolleyAndApronForPushrate(eciPositionsMap, inOutPositionUnitVhMap,
                    qc.getCheShortName(), dispatchToBusyConfiguration.getQcActivityTimeoutInSeconds()));

            // When the inventory shows no recent move, EC events are tried instead. The positions
            // and occupancy are stored only when one of the two sources shows recent activity.
            if(!zone.hasQcPerformedMoveRecently()) {
              zone.setLastQcMainTrolleyActivityTime(CraneInventoryHelper.determineQcActivityThroughEcEvents(dispatchToBusyConfiguration.getQcActivityTimeoutInSeconds(),
                      qc.getCheShortName(), dispatchToBusyConfiguration.getQcActivityTimeoutInSeconds()));
            }

            if(zone.hasQcPerformedMoveRecently()) {
              zone.setQcPositionsMap(eciPositionsMap);
              zone.setQcOccupancy(inOutPositionUnitVhMap);
            }
          }

        } catch (Exception inException){
          // Only the message is logged. The zone stays registered, because it was put before this
          // block, but it has no dispatch-to-busy data.
          LOGGER.error(inException.getMessage());
        }
      }
    }
  }

  public IArgoYardUtils getYardUtils() {
    return (IArgoYardUtils)Roastery.getBean("argoYardUtils");
  }

  /**
   * Counts, per POW gkey, one unit for each work instruction carried by an idle AHT (a twin pair
   * counts once) plus one unit for each work queue served by an extra AHT. modifyMaxPmByMoveKind
   * subtracts the count from the zone's max PM.
   */
  protected Multiset<Long> getPowMaxPmDecrementMap() {

    Multiset<Long> powMaxPmDecrementMultiSet = HashMultiset.create();

    updateMaxPmDecrementCountByWorkInstructions(powMaxPmDecrementMultiSet);

    updateMaxPmDecrementCountByDriveInstructions(powMaxPmDecrementMultiSet);

    return powMaxPmDecrementMultiSet;
  }

  void updateMaxPmDecrementCountByDriveInstructions(Multiset<Long> inOutPowMaxPmDecrementMultiSet) {
    // Each work queue in the set adds one count to its POW. Null entries and queues without a POW
    // are skipped.
    Set<WorkQueue> workQueuesServicedByAdditionalAht = getAgvSchedulerDbHelper().listWorkQueuesServedByExtraAht(_agvPoolKey);

    for (WorkQueue wq : workQueuesServicedByAdditionalAht) {
      if (wq == null) {
        continue;
      }
      if (wq.getWqPowViaWorkShift() != null) {
        inOutPowMaxPmDecrementMultiSet.add(wq.getWqPowViaWorkShift().getPointofworkGkey());
      }
    }
  }

  void updateMaxPmDecrementCountByWorkInstructions(Multiset<Long> inOutPowMaxPmDecrementMultiSet) {
    List<WorkInstruction> maxPmExcludedWi = getAgvSchedulerDbHelper().listWisCarriedByIdleAhts(_agvPoolKey);

    // Example: WI A and its twin companion B are both listed. A is counted and B's gkey is
    // recorded, so when B comes up it is skipped and the POW gets one count, not two.
    Set<Long> ignoreTwinGkey = new HashSet<>();
    for (WorkInstruction wi : maxPmExcludedWi) {
      PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();
      if (pow == null) {
        continue;
      }
      if (!ignoreTwinGkey.contains(wi.getWiGkey())) {
        inOutPowMaxPmDecrementMultiSet.add(pow.getPointofworkGkey());
        if (wi.isTwinLiftAtQCIntended()) {
          WorkInstruction twinCompanion = wi.getTwinCompanion();
          if (twinCompanion != null) {
            ignoreTwinGkey.add(twinCompanion.getWiGkey());
          }
        }
      }
    }
  }

  /**
   * Returns the first zone type the waypoint type matches, in map iteration order, or null when
   * none matches.
   */
  protected IZoneType resolveZoneType(@NotNull IAhtWaypoint inWaypoint) {
    for (IZoneType type : getZoneTypes().values()) {
      if (inWaypoint.getAgvWaypointType().isMatching(type)) {
        return type;
      }
    }

    return null;
  }

  protected IParallelBufferDataProvider getPbDataProvider(@Nullable IDriveDataProvider inDriveDataProvider){
    return inDriveDataProvider instanceof IParallelBufferDataProvider ?
            (IParallelBufferDataProvider)inDriveDataProvider : null;
  }

  @Nullable
  protected QcWorkQueueAhtWaypoint validateAndRefineDynamicWaypoint(@NotNull QcWorkQueueAhtWaypoint inQcWaypoint,
                                                      @Nullable IDriveDataProvider inDriveDataProvider,
                                                      IAhtSchedulerConfigurationProvider inConfigurationProvider) {
    // Without a current work queue the crane is treated as having no AHT work, and the caller
    // skips it.
    WorkQueue currentWq = inQcWaypoint.getWorkQueue();
    if (currentWq == null)
    {
      return null;
    }
    // The original waypoint is kept unless a next active queue exists, its waypoint is known to
    // the drive data, and that queue restarts within the horizon.
    WorkQueue nextWq = getWorkFinder().findNextActiveWorkQueueForPOW(currentWq);
    if (nextWq != null) {
      // Use the waypoint of the next work queue if it restarts within the time horizon
      IAhtWaypoint nextQcWaypoint = null;
      if (inDriveDataProvider != null) {
        nextQcWaypoint = inDriveDataProvider.getWaypoint(
          DriveTimeCacheAccessor.getCompoundKey(inQcWaypoint.getQcName(), nextWq.getWqName()));
        if (nextQcWaypoint instanceof QcWorkQueueAhtWaypoint) {
          //Adjust the actual next wq time based on the time horizon length
          String moveKindString = getEquivalentMoveKindString(nextWq.getWqType());
          // A next queue whose type has no move-kind mapping makes the whole crane drop out,
          // because createQcZones skips on null even though a current queue exists.
          if (moveKindString == null) {
            return null;
          }
          double totalDuration = inConfigurationProvider.getTotalPeriodDurationForMoveKind(moveKindString);
          // The configured period is read here as seconds. Example: 3600 becomes a 3600
          // second horizon.
          long timeHorizon = (long) totalDuration;
          // Only when the next queue's estimated restart falls inside the horizon does its
          // waypoint replace the current one.
          if (nextWq.getEstimatedRestartTimeAfterLastStatusChange(timeHorizon)) {
            return (QcWorkQueueAhtWaypoint) nextQcWaypoint;
          }
        }
      }
    }
    return inQcWaypoint;
  }

  @Nullable
  protected String getEquivalentMoveKindString(WqTypeEnum inWqTypeEnum) {
    // Maps the three handled work queue types to the move-kind name keys used for configuration
    // lookups; DISCH maps to DSCH. Any other type yields null.
    if (WqTypeEnum.DISCH.equals(inWqTypeEnum)) {
      return "DSCH";
    } else if (WqTypeEnum.LOAD.equals(inWqTypeEnum)) {
      return "LOAD";
    } else if (WqTypeEnum.YARD.equals(inWqTypeEnum)) {
      return "YARD";
    }
    return null;
  }

  protected IWorkFinder getWorkFinder() {
    return (IWorkFinder) Roastery.getBean("workFinder");
  }

  @Nullable
  protected IDriveDataProvider resolveDriveDataProvider(AhtProblemSnapshot inSnapshot) {

    // Null unless both the drive time manager and its drive model exist.
    return inSnapshot.getDriveTimeManager() != null
            && inSnapshot.getDriveTimeManager().getDriveModel() != null
            ? inSnapshot.getDriveTimeManager().getDriveModel().getDriveDataProvider()
            : null;
  }

  /**
   * Work-instruction moves are added first and drive-instruction moves second. Max PM is adjusted
   * only afterwards, because modifyMaxPmByMoveKind reads the queues both passes built.
   */
  protected void addMovesToZones(AhtProblemSnapshot inProblemSnapshot) {
    addMovesCreatedFromWIToZone(inProblemSnapshot); // Create and add move
    addMovesCreatedFromDIToZone(); //Create and add parking move

    for (IAhtZone zone : _registeredZones.values()) {

      // Same test as isQuayZone, written inline.
      if ("Quay".equals(zone.getZoneType().getNameKey())) {
        modifyMaxPmByMoveKind(zone, inProblemSnapshot);
      }

      for (IAhtZoneQueue queue : zone.getAgvZoneQueueMap().values()) {
        LOGGER.info("Built: " + queue);
      }
    }
  }

  /**
   * Takes the zone queue with the earliest start time and the move kind of that queue's first
   * move. It applies the configured max PM modifier for that kind, then subtracts this zone's
   * decrement count. Example: max PM 4, modifier gives 5, count 2, result 3; with count 6 the
   * result is clamped to 0.
   */
  protected void modifyMaxPmByMoveKind(IAhtZone inZone, AhtProblemSnapshot inAhtProblemSnapshot) {
    Map<Serializable, IAhtZoneQueue> zoneQueues = inZone.getAgvZoneQueueMap();

    if (!zoneQueues.isEmpty()) {
      List<IAhtZoneQueue> zoneQueueList = new ArrayList<IAhtZoneQueue>(zoneQueues.values());
      Collections.sort(zoneQueueList, new Comparator<IAhtZoneQueue>() {
        @Override
        public int compare(IAhtZoneQueue inQ1, IAhtZoneQueue inQ2) {
          return inQ1.getQueueStartTime().compareTo(inQ2.getQueueStartTime());
        }
      });

      IAhtZoneQueue zoneQueue = zoneQueueList.get(0);
      if (!zoneQueue.getMoveQueue().isEmpty()) {
        IMoveKind moveKind = zoneQueue.getMoveQueue().get(0).getMoveKind();
        LOGGER.info("The first queue in the zone is of type " + moveKind);
        LOGGER.info("Original maxpm " + inZone.getMaxPm());

        // The decrement multiset is rebuilt for each quay zone, so the DB helper is queried once
        // per zone.
        Multiset<Long> maxPmDecrement = getPowMaxPmDecrementMap();

        long maxPm = inAhtProblemSnapshot.getConfigProvider().getMaxPmModifier().apply(moveKind, inZone.getMaxPm());
        LOGGER.info("Queue modified maxpm " + maxPm);

        // The lookup uses the zone gkey. This equals the POW gkey only for zones built in
        // createQcZones, so other quay zones get no decrement.
        if (maxPmDecrement.contains(inZone.getGkey())) {
          maxPm -= maxPmDecrement.count(inZone.getGkey());
        }
        inZone.setMaxPm(Math.max(maxPm, 0L));
        LOGGER.info("Queue modified maxpm after decrement " + inZone.getMaxPm());
      }
    }
  }

  /**
   * When configured to ignore the ASC fetch time before AHT assignment, this clears the
   * Fetch-stage crane move time of LOAD and YARD moves. The time is kept when an intended CHE's
   * work assignment is still incomplete.
   */
  protected void adjustEstimatedFetchCraneMoveTime(@NotNull IAhtMove inAgvMove, @NotNull WorkInstruction inWorkInstruction, @NotNull IAhtSchedulerConfigurationProvider inConfigProvider) {
    if (!inConfigProvider.ignoreAscFetchTimeBeforeAhtAssignment()) {
      return;
    }

    String moveKindName = inAgvMove.getMoveKind().getNameKey();
    if (!"LOAD".equals(moveKindName) && !"YARD".equals(moveKindName)) {
      return;
    }

    // don't clear out estimated fetch time while the work assignment of an intended che is incomplete
    if(inWorkInstruction.getWiIntendedChe() != null && inWorkInstruction.getWiItvWorkAssignment() != null && inWorkInstruction.getWiItvWorkAssignment().isWorkAssignmentIncomplete()) {
      return;
    }

    // A Fetch stage built by name, the same way getMoveEMTDriveStage builds it for non-LOAD moves.
    AhtDriveStage fetchStage = new AhtDriveStage("Fetch");

    if (inAgvMove.getEstimatedCraneMoveTime(fetchStage) != null) {
      LOGGER.debug("Ignoring ASC fetch time for move " + inAgvMove.getNameKey());
      inAgvMove.setEstimatedCraneMoveTime(fetchStage, null);
    }
  }

  /**
   * Returns the current date unchanged. The dropped move has therefore still used its push rate
   * cycle, and the next work instruction's emt follows on from the advanced date.
   */
  protected Date incrementEmtsForMovesOutOfSchedulingHorizon(Date inPrevDate, Date inCurrentDate) {
    return inCurrentDate;
  }

  /**
   * Precedence is the pushrate offset, then the internal push rate, then XPS EMT. With a null
   * provider the error is logged and the XPS line is still written.
   */
  protected void logAhtSchedulerEmtSource(AhtProblemSnapshot inProblemSnapshot) {
    IAhtSchedulerConfigurationProvider configurationProvider = inProblemSnapshot.getConfigProvider();
    if (configurationProvider == null) {
      LOGGER.error("Could not log Aht Scheduler emt source...configuration provider was null");
    } else if (configurationProvider.getUsePushrateOffset()) {
      LOGGER.debug("AGV Scheduler using externally calculated PUSHRATE_OFFSET");
      return;
    } else if (configurationProvider.usePushRateForCraneEmt()) {
      LOGGER.debug("AGV Scheduler using internally calculated PUSHRATE EMT");
      return;
    }
    LOGGER.debug("AGV Scheduler using externally calculated XPS EMT");
  }

  /**
   * Orders are compared exactly: 1.0 against 1.0 is no switch, and 1.0 against 2.0 is a switch.
   */
  protected boolean wqSwitchDetected(Double inCurrentWqOrder, Double inNextWqOrder) {
    return inCurrentWqOrder.compareTo(inNextWqOrder) != 0;
  }

  protected IWiMoveTimeProvider getMoveTimeProvider() {
    return (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
  }

  /**
   * For each POW, walks its work instructions in the helper's order and creates or finds a move
   * for each. Moves are numbered per POW, and with push rate enabled their emt is advanced one
   * crane cycle per instruction. Moves past the cutoff are dropped, and the rest are queued into
   * every zone that claims one of their stages. Queues that contain a suspended instruction are
   * trimmed at the end.
   */
  protected void addMovesCreatedFromWIToZone(AhtProblemSnapshot inProblemSnapshot) {
    boolean usePushRateForCraneEmt = inProblemSnapshot.getConfigProvider().usePushRateForCraneEmt();
    boolean completeCurrentWq = inProblemSnapshot.getConfigProvider().getCompleteCurrentWqBeforeStartingNext();
    IWiMoveTimePredicateProvider wiMoveTimePredicateProvider = (IWiMoveTimePredicateProvider) Roastery.getBean("wiMoveTimePredicateProvider");
    boolean isUsePushrateTimeOn = wiMoveTimePredicateProvider.isMoveTimeSourceSetToGlobalPushrateTime();
    Long pushRate = null;
    Date currentDate = null;
    logAhtSchedulerEmtSource(inProblemSnapshot);


    IAhtSchedulerConfigurationProvider configProvider = inProblemSnapshot.getConfigProvider();
    // The POW keys set in provideAgvZones select which POWs' work instructions are loaded.
    Map<PointOfWork, Collection<WorkInstruction>> wiList = getAgvSchedulerDbHelper().getPowToWIMap(_powKeys, inProblemSnapshot).asMap();
    // Keyed by zone name and work queue primary key, it holds the first suspended work instruction
    // found in that zone queue. removeMovesAddedFromSuspendedWq uses it as the cut point.
    MultiKeyMap suspendedQueues = new MultiKeyMap();
    // Keyed by work instruction gkey. Twin companions and tandem partners are entered here with
    // the emt of the first set member processed, so they share one crane cycle.
    Map<Long, Date> moveCraneEmtCache = new HashMap<Long, Date>();
    IWiMoveTimeProvider moveTimeProvider = getMoveTimeProvider();
    for (Map.Entry<PointOfWork, Collection<WorkInstruction>> powWiMapping : wiList.entrySet()) {
      boolean existsWiNotDispatchedForWq = false;
      Collection<WorkInstruction> wis = powWiMapping.getValue();
      // Stays 0.0 when completeCurrentWq is off. In that case isInFirstActiveWq is always true, so
      // the value is never compared.
      Double firstWqOrder = 0.0;
      PointOfWork currentPow = powWiMapping.getKey();
      if (!wis.isEmpty() && completeCurrentWq) {
        final WorkQueue wq = Iterables.get(wis, 0).getWiWorkQueue();
        firstWqOrder = wq.getWqOrder();
        logDebug("First Wq for pow: " + currentPow.getPointofworkName() + " is " + wq.getWqName());
      }

      // pushRate and currentDate are set only when the global pushrate time source is off; every
      // use of them below is guarded the same way.
      if (!isUsePushrateTimeOn) {
        pushRate = currentPow.getPointofworkPushRate();
        // When push rate drives the emt, a POW with a null or zero push rate contributes no moves
        // at all.
        if (usePushRateForCraneEmt && (pushRate == null || pushRate == 0)) {
          LOGGER.warn("PushRate is null or zero, skipping WIs for : " + currentPow);
          continue;
        }
        currentDate = getPowReferenceTime(currentPow, inProblemSnapshot);
        logTrace("Reference time for first Aht Move created for POW : " + currentPow + " is : " + currentDate);
      }

      // Counts only the instructions that yield a move, starting at 1 for each POW.
      int moveSequence = 0;
      boolean pushRateEmtExceeded = false;
      logWiList(wis);
      for (WorkInstruction wi : wis) {
        WorkQueue wq = wi.getWiWorkQueue();
        Double newWqOrder = wq.getWqOrder();
        // Example: the first queue has order 1.0, all its instructions are dispatched, and the
        // next instruction has order 2.0. Queue 2.0 then becomes the first active queue. Once any
        // undispatched instruction has set the flag, it is never reset for this POW, so no further
        // switch happens.
        if(completeCurrentWq && wqSwitchDetected(firstWqOrder, newWqOrder) && !existsWiNotDispatchedForWq){
          LOGGER.debug("Updating firstWq to " + wi.getWiWorkQueue() + " due to all move in prior Wq already dispatched");
          firstWqOrder = newWqOrder;
        }

        PointOfWork pow = wq.getWqPowViaWorkShift();
        // The effective move kind depends on the instruction's move kind and its to-position.
        WiMoveKindEnum moveKindEnum = InventoryUtil.getEffectiveMoveKind(wi.getWiMoveKind(), wi.getWiToPosition());

        IMoveKind moveKind = new MoveKind(moveKindEnum.getName());


        Date pushrateOffsetEmt = null;
        // An offset emt is looked up only for DSCH and LOAD, and for YARD when the POW uses the
        // inter or intra push rate strategy. Otherwise move creation gets null.
        if(inProblemSnapshot.getConfigProvider().getUsePushrateOffset()){
          if ("DSCH".equals(moveKind.getNameKey()) || ("LOAD".equals(moveKind.getNameKey())) ||
                  ("YARD".equals(moveKind.getNameKey()) && (pow != null) && pow.isPushRateStrategyTypeSetToInterOrIntra())) {
            pushrateOffsetEmt = moveTimeProvider.getWiMoveTime(wi, inProblemSnapshot.getSnapshotTime());
          }
        }

        try {
          // With load swaps at the ASC allowed, a LOAD instruction that has an active CHE swap
          // gets no move.
          if( "LOAD".equals(moveKind.getNameKey()) && configProvider.isAgvLoadSwapAtAscAllowed()) {
            CheSwap cheSwap = getControlFinder().findActiveSwapForItvWi(wi.getWiGkey());
            if (cheSwap != null) {
              LOGGER.info("Skipping " + wi + " as it has an active " + cheSwap.describeCheSwap());
              continue;
            }
          }

          logDebug("Currently processing: " + wi.getWiWorkQueue().getWqName() + " with Wq order is: " + newWqOrder + " and wi sequence: " + wi.getWiSequence());

          // A prohibited instruction gets no move, but it still advances currentDate by one cycle
          // (the move is null), so later instructions keep their crane slot.
          if(isWiHandledByQcButShouldNotBeScheduled(wi)) {
            if (!isUsePushrateTimeOn) {
              currentDate = updateMoveEmt(currentDate, moveCraneEmtCache, wi, null, pushRate, configProvider);
              if(configProvider.usePushRateForCraneEmt()) {
                LOGGER.debug("Current pushrate emt updated to " + currentDate + " for " + wi.getWiUfv().getUfvUnit().getUnitId());
              }
            }
            continue;
          }

          // if wi could be scheduled at this point, keep track and skip creating aht move if the emt is outside the horizon
          if (pushRateEmtExceeded && !isWiActiveOnAnAgv(wi))
          {
            // After one move has fallen past the cutoff, later instructions of this POW are
            // skipped unless they are active on an AGV.
            LOGGER.warn("Not creating move for " + wi.getWiUfv().getUfvUnit().getUnitId() + " emt is outside of scheduling horizon");
            continue;
          }

          // Only the ASH_ADVANCED scheduler drops instructions outside the first active queue.
          // Other scheduler types still create the move, passing the flag along.
          boolean isInFirstActiveWq = completeCurrentWq ? newWqOrder.compareTo(firstWqOrder) == 0 : true;
          if (!isInFirstActiveWq && AhtSchedulerTypeEnum.ASH_ADVANCED.equals(inProblemSnapshot.getSchedulerType())) {
            LOGGER.debug("Wi not in the current work queue, will not be considered for scheduling " + wi.describeWi());
            continue;
          }

          // One undispatched instruction in the first active queue is enough to block the queue
          // switch above.
          if (isInFirstActiveWq && !wi.getWiEcStateItvDispatch())
          {
            existsWiNotDispatchedForWq = true;
          }

          // Null when move creation failed or the move kind is not in the snapshot.
          IAhtMove move = findOrCreateMove(wi, inProblemSnapshot, isInFirstActiveWq, pushrateOffsetEmt, currentPow.getPointofworkGkey());
          if(move == null) {
            continue;
          }
          ++moveSequence;
          move.setWiSequenceByWqPos(moveSequence);

          if(!isUsePushrateTimeOn) {
            moveKind = move.getMoveKind();
            // The emt is updated only when push rate drives it, for LOAD and DSCH moves in the
            // accepted stages.
            if (shouldUpdateMoveEmt(inProblemSnapshot.getSchedulerType(), usePushRateForCraneEmt, wi.getWiMoveStage(), moveKind)) {
              Date prevDate = currentDate;
              currentDate = updateMoveEmt(currentDate, moveCraneEmtCache, wi, move, pushRate, configProvider);

              // if emt is too far out of the horizon, don't include it
              if (dateAfterEmtCutOff(getMoveEmt(move), moveKind, inProblemSnapshot.getConfigProvider()) && !isWiActiveOnAnAgv(wi)) {
                // The move is unregistered and never queued, pushRateEmtExceeded makes later
                // inactive instructions of this POW skip, and the hook sets the next emt.
                logDebug("Emt calculated is after cutoff, not including " + move.getNameKey());
                _registeredMoves.remove(move.getGkey());
                currentDate = incrementEmtsForMovesOutOfSchedulingHorizon(prevDate, currentDate);
                pushRateEmtExceeded = true;
                continue;
              }
            }
            adjustEstimatedFetchCraneMoveTime(move, wi, configProvider);
          }

          // otherwise, proceed as usual
          for (IAhtZone zone : _registeredZones.values()) {
            // Every move is tested against every zone, so one move can be queued in several zones,
            // one per matching stage.
            Collection<IAhtDriveStage> stages = findAssociatedDriveStages(zone, move);
            if (!stages.isEmpty()) {
              addWiBackedMoveToZone(zone, move, wi, stages, usePushRateForCraneEmt);
              // A suspended instruction is recorded only when the zone has a queue keyed by its
              // work queue (such queues are built when no intended crane is set), and only the
              // first one per zone and queue is kept.
              if (WiSuspendStateEnum.SUSPEND.equals(wi.getWiSuspendState()) &&
                  zone.getAgvZoneQueueMap().containsKey(wi.getWiWorkQueue().getPrimaryKey()) &&
                  !suspendedQueues.containsKey(zone.getNameKey(), wi.getWiWorkQueue().getPrimaryKey())
                  ) {
                suspendedQueues.put(zone.getNameKey(), wi.getWiWorkQueue().getPrimaryKey(), wi.getPrimaryKey());
              }
            }
          } // for (IAhtZone zone : _registeredZones.values())
        }
        catch (Exception e) {
          // A failure for one instruction is logged and the loop moves on to the next instruction.
          LOGGER.warn("Error while adding move to associated zone " + wi.describeWi(), e);
        }
      }
    }
    // Trimming runs once, after all POWs have been processed.
    removeMovesAddedFromSuspendedWq(suspendedQueues);
  }

  protected boolean isWiHandledByQcButShouldNotBeScheduled(@NotNull WorkInstruction inWi) {
    // Plugged reefers and VeslDisch instructions decked to EQPC are both reported as prohibited
    // and excluded from scheduling.
    if (AgvSchedulerDbHelper.isReeferPlugged(inWi)) {
      LOGGER.warn(String.format("%s is prohibited as it is for a plugged in reefer; will NOT " + "be considered for scheduling now.", ControlUtils.describeWi(inWi)));
      return true;
    }

    if (WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind())) {
      if (inWi.getWiToPosition() != null && inWi.getWiToPosition().isEQPC()) {
        LOGGER.warn(String.format("%s is prohibited as it is decked to EQPC; will NOT be considered for scheduling now.", ControlUtils.describeWi(inWi)));
        return true;
      }
    }
    return false;
  }

  protected boolean isWiActiveOnAnAgv(@NotNull WorkInstruction inWi) {
    // Active when any of these holds: a work assignment exists, the stage is CARRY_UNDERWAY, or
    // the dispatch flag is set.
    if (inWi.getWiItvWorkAssignment() == null && !WiMoveStageEnum.CARRY_UNDERWAY.equals(inWi.getWiMoveStage())
      && !inWi.getWiEcStateItvDispatch()) {
      return false;
    }

    return true;
  }

  protected void logWiList(Collection<WorkInstruction> inWis) {
    if (LOGGER.isTraceEnabled()) {
      logTrace("Moves retrieved from DB...");
      for (WorkInstruction wi : inWis) {
        logTrace(wi.describeWi());
      }
    }
    return;
  }

  /**
   * Example: with a threshold of 10 minutes, a last crane access 5 minutes ago becomes the
   * reference time, while one 15 minutes ago gives the current time. A null or zero push rate also
   * gives the current time.
   */
  protected Date getPowReferenceTime(PointOfWork inPow, AhtProblemSnapshot inProblemSnapshot) {
    Long pushRate = inPow.getPointofworkPushRate();
    Date currentDate = ArgoUtils.timeNow();

    if (pushRate == null || pushRate == 0) {
        return currentDate;
    }

    Date lastCraneActivityTime = inPow.getPointofworkLastQuayOrRailAccess();
    int lastQuayAccessTimeThreshold = inProblemSnapshot.getConfigProvider().getLastQuayAccessTimeThresholdInMinutes();
    Date referenceTimeCutoff = DateUtils.addMinutes(ArgoUtils.timeNow(), -1 * lastQuayAccessTimeThreshold);

    if (lastCraneActivityTime != null && lastCraneActivityTime.after(referenceTimeCutoff)) {
        currentDate = lastCraneActivityTime;
    }
    return currentDate;
  }

  protected long getCycleTimeInMillis(long inPushRate) {
    // The seconds from PushrateOffsetUtils are converted to milliseconds for Date arithmetic.
    return PushrateOffsetUtils.getCycleTimeInSeconds(inPushRate) * 1000L;
  }

  /**
   * On a cache hit the move takes the cached emt and the running date is returned unchanged, so
   * twins and tandem partners take no extra cycle. Otherwise the partners are cached with the
   * current emt, the move is stamped, and the running date is advanced by one cycle. With a null
   * move only the date advances.
   */
  protected Date updateMoveEmt(Date inWiEmt, Map<Long, Date> inMoveCraneEmtCache, WorkInstruction inWi, @Nullable IAhtMove inMove, long inPushRate, IAhtSchedulerConfigurationProvider inConfigProvider) {
    if (inMoveCraneEmtCache.containsKey(inWi.getWiGkey())) {
      Date currentDate = inMoveCraneEmtCache.get(inWi.getWiGkey());
      updateMoveEmt(inMove, currentDate);
      return inWiEmt;
    }

    WorkInstruction twinCompanion = inWi.getTwinCompanion();
    if (twinCompanion != null) {
      inMoveCraneEmtCache.put(twinCompanion.getWiGkey(), inWiEmt);
    }

    Set<WorkInstruction> tandemSet = inWi.getOtherWorkInstructionsInTandemSet();
    if (!tandemSet.isEmpty()) {
      for (WorkInstruction tandemWi : tandemSet) {
        inMoveCraneEmtCache.put(tandemWi.getWiGkey(), inWiEmt);
      }
    }

    updateMoveEmt(inMove, inWiEmt);
    long pushRate = inPushRate;
    if (!tandemSet.isEmpty()) {
      // Example: push rate 30 with multiplier 1.5 gives 30 * 1.5 / 2.0 = 22.5, truncated to 22 by
      // the long cast.
      pushRate = (long) (inPushRate * inConfigProvider.getTandemPushRateMultiplier() / 2.0);
    }
    return new Date(inWiEmt.getTime() + getCycleTimeInMillis(pushRate));
  }

  protected AhtDriveStage getMoveEMTDriveStage(IAhtMove inMove) {
    IMoveKind moveKind = inMove.getMoveKind();
    // The emt sits on the Put stage for LOAD moves and on the Fetch stage for every other move
    // kind.
    return "LOAD".equals(moveKind.getNameKey()) ? new AhtDriveStage("Put") : new AhtDriveStage("Fetch");
  }

  protected void updateMoveEmt(IAhtMove inMove, Date inUpdatedEmt) {
    if (inMove == null) {
      return;
    }
    inMove.setEstimatedCraneMoveTime(getMoveEMTDriveStage(inMove), inUpdatedEmt);
    LOGGER.debug("Altering move time for " + inMove + " to " + inUpdatedEmt);
  }

  protected Date getMoveEmt(IAhtMove inMove) {
    return inMove.getEstimatedCraneMoveTime(getMoveEMTDriveStage(inMove));
  }

  /**
   * Requires push rate. LOAD accepts PLANNED, CARRY_READY, FETCH_UNDERWAY and CARRY_UNDERWAY. DSCH
   * accepts the first three, and every other kind is rejected.
   */
  protected boolean shouldUpdateMoveEmt(AhtSchedulerTypeEnum inSchedulerTypeEnum, boolean inUsingPushRate, WiMoveStageEnum inWiMoveStageEnum, IMoveKind inMoveKind) {
    if (!inUsingPushRate) {
      return false;
    }

    boolean isLoad = inMoveKind.getNameKey().equals("LOAD");
    boolean isDischarge = inMoveKind.getNameKey().equals("DSCH");
    List<WiMoveStageEnum> moveStageList = Lists.newArrayList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.FETCH_UNDERWAY);
    // for loads, carry underway is accepted too
    if (isLoad) {
      moveStageList.add(WiMoveStageEnum.CARRY_UNDERWAY);
    }
    return moveStageList.contains(inWiMoveStageEnum) && (isLoad || isDischarge);
  }

  protected boolean dateAfterEmtCutOff(Date inDate, IMoveKind inMoveKind, IAhtSchedulerConfigurationProvider inConfigurationProvider) {
    // The cutoff is now plus the configured total period in seconds for the move kind. Example:
    // 3600 rejects any emt later than one hour from now.
    int emtCutOff = inConfigurationProvider.getTotalPeriodDurationForMoveKind(inMoveKind.getNameKey());
    Date emtCutoffDate = DateUtils.addSeconds(ArgoUtils.timeNow(), emtCutOff);

    logTrace(inDate + " cutOff " + emtCutoffDate);
    return inDate.after(emtCutoffDate);
  }

  /**
   * Builds a move for each drive instruction of the pool's AGV CHEs and queues it into every zone
   * that claims one of its stages. A move starting at a QC_BUFFER waypoint with no deliver zone is
   * additionally queued into each zone that has a QC_BUFFER eligible waypoint for its instruction
   * type.
   */
  protected void addMovesCreatedFromDIToZone() {
    List<DriveInstruction> diList = getAgvSchedulerDbHelper().listDriveInstructions(getAgvSchedulerDbHelper().listCheKeys(_agvPoolKey, Arrays.asList(CheKindEnum.AGV)));

    for (DriveInstruction di : diList) {
      try {
        IAhtMove move = findOrCreateMove(di);
        //For every DI create a new Move-Zonequeue entry for each
        for (IAhtZone zone : _registeredZones.values()) {
          Collection<IAhtDriveStage> stages = findAssociatedDriveStages(zone, move);
          if (!stages.isEmpty()) {
            addDiBackedMoveToZone(zone, move);
          }
        }
        IAhtZone someZone = move.getAssociatedZone(AhtDriveStage.DELIVER_STAGE);
        if(someZone == null && AhtWaypointTypeEnum.QC_BUFFER.equals(move.getStartWaypoint().getAgvWaypointType())){
          for (IAhtZone agvZone : _registeredZones.values()) {
            for(IAhtWaypoint tzWaypoint : agvZone.getEligibleWaypoints(move.getInstructionType())){
              // The add runs once per matching QC_BUFFER waypoint of the zone, not once per zone.
              if(AhtWaypointTypeEnum.QC_BUFFER.equals(tzWaypoint.getAgvWaypointType())) {
                addDiBackedMoveToZone(agvZone, move);
              }
            }
          }
        }
      }
      catch (Exception e) {
        // A failing drive instruction is logged and the loop continues with the next one.
        LOGGER.warn("Exception while adding drive instruction to the zone " + di.getPrimaryKey(), e);
      }
    }
  }

  /**
   * For each recorded zone and queue, finds the last position of the suspended instruction's move
   * and delists it and every move after it. Example: queue [m1, m2, m3] with m2 suspended delists
   * m2 and m3. If the move is absent, lastIndexOf gives -1, the iterator call throws, and only the
   * warning is logged.
   */
  protected void removeMovesAddedFromSuspendedWq(MultiKeyMap inSuspendedQueues) {
    final MapIterator iter = inSuspendedQueues.mapIterator();
    while (iter.hasNext()) {
      MultiKey entry = (MultiKey) iter.next();
      try {
        Object zoneGkey = entry.getKey(0);
        Object wqPkey = entry.getKey(1);
        IAhtZone zone = _registeredZones.get(zoneGkey);
        IAhtZoneQueue queue = zone.getAgvZoneQueueMap().get(wqPkey);
        List<IAhtMove> moveList = queue.getMoveQueue();
        Object wiToRemove = inSuspendedQueues.get(zoneGkey, wqPkey);
        IAhtMove moveToRemove = _registeredMoves.get(wiToRemove);
        ListIterator<IAhtMove> moveIter = moveList.listIterator(moveList.lastIndexOf(moveToRemove));
        while (moveIter.hasNext()) {
          deListAgvMoveFromSuspendedWq(moveIter.next());
        }
      } catch (Exception e) {
        LOGGER.warn("Failed to suspend AGV moves in the work queue["+entry.getKey(1)+"]: "+e);
      }
    }
  }

   /**
    * Removes the move from every queue holding it in its receive zone and in its deliver zone,
    * then unregisters it.
    */
   protected void deListAgvMoveFromSuspendedWq(IAhtMove inAgvMove) {
      LOGGER.warn("Removing the move [" + inAgvMove.getNameKey() + " because work queue is suspended");
      IAhtDriveStage receiveStage = AhtDriveStage.RECEIVE_STAGE;
      IAhtZone associatedZone = inAgvMove.getAssociatedZone(receiveStage);
      if (associatedZone != null) {
        Collection<IAhtZoneQueue>queues = findAssociatedQueuesInTheZone(inAgvMove, associatedZone);
        for(IAhtZoneQueue queue : queues) {
          queue.dequeueMove(inAgvMove);
        }
      }
      IAhtDriveStage deliverStage = AhtDriveStage.DELIVER_STAGE;
      associatedZone = inAgvMove.getAssociatedZone(deliverStage);
      if (associatedZone != null) {
        Collection<IAhtZoneQueue>queues = findAssociatedQueuesInTheZone(inAgvMove, associatedZone);
        for(IAhtZoneQueue queue : queues) {
          queue.dequeueMove(inAgvMove);
        }
      }

      _registeredMoves.remove(inAgvMove.getGkey());
    }

  /**
   * A non-Dispatch (chute) move claims Deliver when its end waypoint is an ASC-type waypoint in
   * the zone. YARD moves and shifts claim Receive and Deliver from their origin and destination
   * transfer zones. Discharges claim Deliver at the destination and loads claim Receive at the
   * origin.
   */
  protected Collection<IAhtDriveStage> findAssociatedDriveStagesInAscZone(IAhtZone inZone, IAhtMove inAgvMove) {
    if(!isAscZone(inZone)) {
      return Collections.emptyList();
    }

    if( !"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())){
      //Chute Move
      IAhtWaypoint waypoint = inAgvMove.getEndWaypoint();

      if(waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC")) &&
              isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())){
        return Arrays.asList(AhtDriveStage.DELIVER_STAGE);
      }
      return Collections.emptyList();

    } else if (WiMoveKindEnum.YardMove.equals(inAgvMove.getMoveKind().asEnum()) ||
            WiMoveKindEnum.YardShift.equals(inAgvMove.getMoveKind().asEnum())) {
      //Yard move
      Collection<IAhtDriveStage> result = new ArrayList();
      {
        IAhtDriveStage fromStage = AhtDriveStage.RECEIVE_STAGE;
        Collection<IAhtWaypoint> waypoints = inAgvMove.getEligibleTransferZonesAtOrigin().values();
        // Each matching origin waypoint adds Receive again, so the result can hold the same stage
        // more than once.
        for (IAhtWaypoint waypoint : waypoints) {
          if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC")) &&
                  isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
            result.add(fromStage);
          }
        }
      }

      {
        Collection<IAhtWaypoint> waypoints = inAgvMove.getEligibleTransferZonesAtDestination().values();
        IAhtDriveStage toStage = AhtDriveStage.DELIVER_STAGE;
        for (IAhtWaypoint waypoint : waypoints) {
          if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC")) &&
                  isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
            result.add(toStage);
          }
        }
      }

      return result;
    }

    //Container load/disch move
    IAhtDriveStage stage = null;
    Collection<IAhtWaypoint> waypoints = null;
    // Move kinds not listed here leave waypoints null and fall through to an empty result.
    if (WiMoveKindEnum.VeslDisch.equals(inAgvMove.getMoveKind().asEnum()) ||
            WiMoveKindEnum.RailDisch.equals(inAgvMove.getMoveKind().asEnum())) {
      stage = AhtDriveStage.DELIVER_STAGE;
      waypoints = inAgvMove.getEligibleTransferZonesAtDestination().values();
    } else if(WiMoveKindEnum.VeslLoad.equals(inAgvMove.getMoveKind().asEnum()) ||
            WiMoveKindEnum.RailLoad.equals(inAgvMove.getMoveKind().asEnum())
            ) {
      stage = AhtDriveStage.RECEIVE_STAGE;
      waypoints = inAgvMove.getEligibleTransferZonesAtOrigin().values();
    }

    if(waypoints != null) {
      for(IAhtWaypoint waypoint : waypoints) {
        if(waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC")) &&
            isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
          return Arrays.asList(stage);
        }
      }
    }

    return Collections.emptyList();
  }

  /**
   * The match rule depends on the waypoint type. YARD_TZ, RAIL_TZ and QC_BUFFER match by name
   * against the zone's eligible waypoints. YARD_TP and RAIL_TP match by transfer zone block gkey.
   * QUAY_TZ and QUAY_TP match by quay transfer zone name, and other QC work queue waypoints match
   * by QC name.
   */
  protected boolean isWaypointGeographicallyLocatedInTheZone(IAhtWaypoint inWaypoint, IAhtZone inZone,
                                                             IAhtInstructionType inInstructionType) {
    // The way the waypoint is matched against the zone depends on the waypoint type.

    if(AhtWaypointTypeEnum.YARD_TZ.equals(inWaypoint.getAgvWaypointType()) ||
            AhtWaypointTypeEnum.RAIL_TZ.equals(inWaypoint.getAgvWaypointType()) ||
            AhtWaypointTypeEnum.QC_BUFFER.equals(inWaypoint.getAgvWaypointType())) {
      for(IAhtWaypoint tzWaypoint : inZone.getEligibleWaypoints(inInstructionType)) {
        if(tzWaypoint.getNameKey().equals(inWaypoint.getNameKey())) {
          return true;
        }
      }
    }
    else if(AhtWaypointTypeEnum.YARD_TP.equals(inWaypoint.getAgvWaypointType()) ||
      AhtWaypointTypeEnum.RAIL_TP.equals(inWaypoint.getAgvWaypointType())) {
      // Example: a YARD_TP waypoint whose block key equals the transfer zone block gkey of any
      // association in this zone's group is inside the zone.
      for (BlockTzPair pair : _tzGroupStowBlockGkeyMap.get(inZone.getNameKey())) {
        if (pair.getTzBlockGKey().equals(((BinBackedAhtWaypoint) inWaypoint).getBlockKey())) {
          return true;
        }
      }
    }

    else if(AhtWaypointTypeEnum.QUAY_TZ.equals(inWaypoint.getAgvWaypointType()) ||
            AhtWaypointTypeEnum.QUAY_TP.equals(inWaypoint.getAgvWaypointType())
            ) {
      // QUAY_TP uses its parent's name and QUAY_TZ uses its own. Either is found in a QC
      // waypoint's transfer zone name keys or in a QUAY_TZ eligible waypoint with that name.
      String qcTzName = AhtWaypointTypeEnum.QUAY_TP.equals(inWaypoint.getAgvWaypointType()) ? ((BinBackedAhtWaypoint)inWaypoint).getParentName() :
              inWaypoint.getNameKey();
      for (IAhtWaypoint waypoint : inZone.getEligibleWaypoints(inInstructionType)) {
        if (waypoint instanceof QcWorkQueueAhtWaypoint) {
          if (((QcWorkQueueAhtWaypoint) waypoint).getQcTzNameKeys().contains(qcTzName)) {
            return true;
          }
        }
        if(AhtWaypointTypeEnum.QUAY_TZ.equals(waypoint.getAgvWaypointType())) {
          if(waypoint.getNameKey().equals(qcTzName)) {
            return true;
          }
        }
      }
    }
    else if( inWaypoint instanceof QcWorkQueueAhtWaypoint)
    {
      // Reached only for types not covered above. A QC work queue waypoint matches when an
      // eligible QC waypoint of the zone has the same QC name.
      for (IAhtWaypoint waypoint : inZone.getEligibleWaypoints(inInstructionType)){
        if(waypoint instanceof QcWorkQueueAhtWaypoint){
          if(((QcWorkQueueAhtWaypoint) waypoint).getQcName().equals(((QcWorkQueueAhtWaypoint) inWaypoint).getQcName())) {
            return true;
          }
        }
      }
    }
    return false;
  }

   /**
    * Non-Dispatch moves claim Deliver at a quay end waypoint. VeslDisch claims Receive at the
    * origin and VeslLoad claims Deliver at the destination. If no waypoint matches, the move's
    * intended crane for that stage is mapped to POW keys and checked against this zone's POW
    * associations.
    */
   private Collection<IAhtDriveStage> findAssociatedDriveStagesInQuayZone(IAhtZone inZone, IAhtMove inAgvMove) {
     if(!isQuayZone(inZone)) {
       return Collections.emptyList();
     }

     if(!"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
       IAhtWaypoint waypoint = inAgvMove.getEndWaypoint();

       if(waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("Quay")) &&
               isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
         return Arrays.asList(AhtDriveStage.DELIVER_STAGE);
       }

       return Collections.emptyList();
     }

     IAhtDriveStage stage = null;
     Collection<IAhtWaypoint> waypoints = null;

     if(WiMoveKindEnum.VeslDisch.equals(inAgvMove.getMoveKind().asEnum())) {
       stage = AhtDriveStage.RECEIVE_STAGE;
       waypoints= inAgvMove.getEligibleTransferZonesAtOrigin().values();
     } else if (WiMoveKindEnum.VeslLoad.equals(inAgvMove.getMoveKind().asEnum())) {
       stage = AhtDriveStage.DELIVER_STAGE;
       waypoints = inAgvMove.getEligibleTransferZonesAtDestination().values();
     }

     if(waypoints != null) {
       for(IAhtWaypoint waypoint : waypoints) {
         if(waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("Quay")) &&
           isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
           return Arrays.asList(stage);
         }
       }
     }

     if(stage != null) {
       Serializable intendedCraneGkey = inAgvMove.getIntendedCraneGkey(stage);
       // POW associations are added while moves are queued, so this fallback can depend on which
       // moves were processed earlier.
       if(intendedCraneGkey != null) {
         Serializable[] powKeys = getControlFinder().findPowGKeysByCheGkeys(new Serializable[]{intendedCraneGkey});
         for (Serializable powKey : powKeys) {
           if (_zonePOWAssociationMap.containsKey(powKey) && _zonePOWAssociationMap.get(powKey).contains(inZone.getNameKey())) {
             return Arrays.asList(stage);
           }
         }
       }
     }
     return Collections.emptyList();
   }

   /**
    * Same pattern as the quay check, for Rail: RailDisch claims Receive at the origin, RailLoad
    * claims Deliver at the destination, and chute moves claim Deliver at a rail end waypoint.
    */
   protected Collection<IAhtDriveStage> findAssociatedDriveStagesInRailZone(IAhtZone inZone, IAhtMove inAgvMove) {
     if(!isRailZone(inZone)) {
       return Collections.emptyList();
     }
     if( !"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())){
       //Chute Move
       IAhtWaypoint waypoint = inAgvMove.getEndWaypoint();

       if(waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("Rail")) &&
               isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())){
         return Arrays.asList(AhtDriveStage.DELIVER_STAGE);
       }
       return Collections.emptyList();
     }

     Collection<IAhtWaypoint> waypoints = null;
     IAhtDriveStage stage = null;
     if (WiMoveKindEnum.RailDisch.equals(inAgvMove.getMoveKind().asEnum()))
     {
       stage = AhtDriveStage.RECEIVE_STAGE;
       waypoints = inAgvMove.getEligibleTransferZonesAtOrigin().values();
     } else if(WiMoveKindEnum.RailLoad.equals(inAgvMove.getMoveKind().asEnum()))
     {
       stage = AhtDriveStage.DELIVER_STAGE;
       waypoints = inAgvMove.getEligibleTransferZonesAtDestination().values();
     }

     if(waypoints != null) {
       for(IAhtWaypoint waypoint : waypoints) {
         if(waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("Rail")) &&
                 isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
           return Arrays.asList(stage);
         }
       }
     }

     return Collections.emptyList();
   }

  /**
   * Loads each transfer zone bin of the group's block pairs and returns their names, in pair
   * order.
   */
  private List<String> collectTzBlockNames(String inZoneName) {
    List<String> tzBlockNames = new ArrayList<String>();
    HibernateApi ha = getHibernatApi();
    for (BlockTzPair pair : _tzGroupStowBlockGkeyMap.get(inZoneName)) {
      AbstractBin bin = (AbstractBin) ha.get(AbstractBin.class, pair.getTzBlockGKey());
      tzBlockNames.add(bin.getAbnName());
    }
    return tzBlockNames;
  }
  /**
   * Finds an IAhtMove in the registered moves list with the specified work instruction's GKey, or if one
   * does not exist, creates a new IAhtMove object from the work instruction, registers it in the list, and
   * returns it.
   *
   * @param inWorkInstruction A WorkInstruction object associated with the IAhtMove desired.
   * @return An IAhtMove object that is in the registered moves list and represents the specified
   * work instruction.
   */
  public IAhtMove findOrCreateMove(WorkInstruction inWorkInstruction, AhtProblemSnapshot inProblemSnapshot, boolean inIsInFirstActiveWorkqueue, @Nullable Date inEmt, Long inPowGkey) {
    // Moves from work instructions are looked up and stored by the instruction's primary key.
    if (_registeredMoves.containsKey(inWorkInstruction.getPrimaryKey())) {
      return _registeredMoves.get(inWorkInstruction.getPrimaryKey());
    }
    try {
      IAhtMove move = AgvModelHelper.createAhtMove(inWorkInstruction,inProblemSnapshot.getCanFetchTwinsFromDiffOrigins(), _preferredTransferTypeAtQc, null, true, inIsInFirstActiveWorkqueue, inEmt);
      // The move is created without a job gkey
      move.setJobGKey(null);
      // A move whose kind is not in the snapshot is not registered, so the final lookup returns
      // null. The service event acknowledgement still runs for it.
      if (isMoveValid(inProblemSnapshot, (AhtMove) move)) {
        _registeredMoves.put(inWorkInstruction.getPrimaryKey(), move);
        _movesMap.put(inPowGkey, move);
      } else {
        LOGGER.warn("Unsupported move kind, move won't be considered for scheduling -" + inWorkInstruction.describeWi());
      }
      acknowledgeServiceEventForMoveCreation(inWorkInstruction);
    } catch (Exception inEx) {
      String msg = "Could not create AGV move for : " + inWorkInstruction.describeWi() + "; move will not be considered for scheduling.";
      LOGGER.warn(msg);
      // A failure event is recorded only for a BizViolation carrying the
      // location-not-valid-for-move-kind key; other failures are just logged.
      recordServiceEventForMoveCreationFailureIfNecessary(inWorkInstruction, msg + " Location is not valid for move kind", inEx);
    }
    return _registeredMoves.get(inWorkInstruction.getPrimaryKey());
  }

  protected void resolvePreferredTransferType(@NotNull AhtProblemSnapshot inProblemSnapshot) {
    // ASH_ADVANCED asks for the asynchronous transfer type at the QC, and every other scheduler
    // type asks for the synchronous one.
    if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(inProblemSnapshot.getSchedulerType())) {
      _preferredTransferTypeAtQc = QueueServerClass.getAsynchronousTransferTypeRequest(true);
    } else {
      _preferredTransferTypeAtQc = QueueServerClass.getSynchronousTransferTypeRequest(true);
    }
  }

  protected void recordServiceEventForMoveCreationFailureIfNecessary(@NotNull WorkInstruction inWorkInstruction, @NotNull String inMsg, Exception inEx) {
    if ((inEx instanceof BizViolation) && (((BizViolation) inEx).getMessageKey()).equals(ControlPropertyKeys.ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND)) {
      recordServiceEventForMoveCreationFailure(inWorkInstruction, inMsg);
    }
  }

  void recordServiceEventForMoveCreationFailure(@NotNull WorkInstruction inWorkInstruction, @NotNull String inMsg) {
    getAgvSchedulerDbHelper().recordServiceEventForMoveCreationFailure(inWorkInstruction, inMsg);
  }

  protected void acknowledgeServiceEventForMoveCreation(@NotNull WorkInstruction inWorkInstruction) {
    getAgvSchedulerDbHelper().acknowledgeServiceEventForMoveCreation(inWorkInstruction);
  }

  protected boolean isMoveValid(AhtProblemSnapshot inSnapshot, AhtMove inAhtMove) {
    // Valid only when the snapshot's move kinds contain the move kind's gkey.
    return inSnapshot.getMoveKinds().containsKey(inAhtMove.getMoveKind().getGkey());
  }

  /**
   * A new move is built on every call, replacing any registered move with the same gkey. It is not
   * added to _movesMap, and a failure propagates to addMovesCreatedFromDIToZone, which catches it.
   */
  public IAhtMove findOrCreateMove(DriveInstruction inDriveInstruction) throws BizViolation {
    IAhtMove move = AgvModelHelper.createAgvMove(inDriveInstruction);
    // The move is created without a job gkey
    move.setJobGKey(null);
    _registeredMoves.put(move.getGkey(), move);
    return move;
  }

  protected void collectBlockGKeys(TransferZoneAssociation inAssociation)
  {
    // The list for a group is created the first time the group is seen, and each association
    // appends one pair without a duplicate check.
    List<BlockTzPair> blockTzPairList = _tzGroupStowBlockGkeyMap.get(inAssociation.getTzaGroupName());
    if (blockTzPairList == null) {
      blockTzPairList =  new ArrayList<BlockTzPair>();
      _tzGroupStowBlockGkeyMap.put(inAssociation.getTzaGroupName(), blockTzPairList);
    }
    blockTzPairList.add(new BlockTzPair(inAssociation.getTzaStowageBin().getAbnGkey(), inAssociation.getTzaTransferZoneBin().getAbnGkey()));
  }

  protected void setPOWAssociation(String inZoneNameKey, Serializable inPOWPrimaryKey) {
    // Maps a POW key to the zone names serving it, and a zone name is added to a POW only once.
    if(!_zonePOWAssociationMap.containsKey(inPOWPrimaryKey)) {
        _zonePOWAssociationMap.put(inPOWPrimaryKey, new ArrayList(1));
    }
    Collection<String> zones = _zonePOWAssociationMap.get(inPOWPrimaryKey);
    if(!zones.contains(inZoneNameKey)) {
        zones.add(inZoneNameKey);
    }
  }

  protected void setStartTime(AhtZoneQueue inZoneQueue, Che inCrane) {
    // The crane's dispatch time becomes the queue start time only when it is set.
    if(inCrane.getCheTimeDispatch() != null) {
      inZoneQueue.setStartTime(inCrane.getCheTimeDispatch());
    }
  }

  protected void setStartTime(AhtZoneQueue inZoneQueue, IAhtZone inZone) {
    // An empty zone with a last activity time starts the queue at that time. Otherwise the latest
    // end time among the existing queues is used. If no queue has an end time, the start stays
    // unset.
    if (inZone.getAgvZoneQueueMap().isEmpty() && inZone.getLastActivityTime() != null) {
      inZoneQueue.setStartTime(inZone.getLastActivityTime());
    } else {
      Date lastQueueCompletionTime = null;
      Map<Serializable, IAhtZoneQueue> zoneQueueMap = inZone.getAgvZoneQueueMap();
      for (IAhtZoneQueue queue : zoneQueueMap.values()) {
        Date completion = queue.getQueueEndTime();
        if (completion != null && (lastQueueCompletionTime == null || lastQueueCompletionTime.before(completion))) {
          lastQueueCompletionTime = completion;
        }
      }
      if (lastQueueCompletionTime != null) {
        inZoneQueue.setStartTime(lastQueueCompletionTime);
      }
    }
  }

  protected void setPushRate(AhtZoneQueue inAgvZoneQueue, PointOfWork inPointOfWork) {
    // Sets the push rate only while it is still 0. It uses the POW's push rate, or
    // DEFAULT_PUSH_RATE (30) when the POW or its rate is missing.
    if (inAgvZoneQueue.getPushRate() == 0) {
      long pushRate = (inPointOfWork != null && inPointOfWork.getPointofworkPushRate() != null) ? inPointOfWork.getPointofworkPushRate() : DEFAULT_PUSH_RATE;
      inAgvZoneQueue.setPushRate(pushRate);
    }
  }

  protected void updateLastActivityTime(AhtZone inAgvZone, PointOfWork inPow){
    // Sets the zone's last activity time only once. The last quay or rail access is preferred,
    // then the last dispatch time, which may itself be null.
    if(inPow != null && inAgvZone.getLastActivityTime() == null) {
      if(inPow.getPointofworkLastQuayOrRailAccess() != null) {
        inAgvZone.setLastActivityTime(inPow.getPointofworkLastQuayOrRailAccess());
      }
      else {
        inAgvZone.setLastActivityTime(inPow.getPointofworkLastDispatchTime());
      }
    }
  }

  protected void addDiBackedMoveToZone(IAhtZone inZone, IAhtMove inAgvMove) {
    // Only parking-type moves are accepted; Dispatch moves are refused and logged.
    if ("Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
        LOGGER.error("Could not add container move[" + inAgvMove.getNameKey() + "] to the zone["+ inZone.getNameKey() +"]");
        return;
    }
    // There is one parking queue per zone type and end transfer position type. For example, zone
    // type Quay and position type name X gives the queue id ParkQuayX.
    final String parkingId = "Park"+inZone.getZoneType().getNameKey()+inAgvMove.getEndWaypoint().getTransferPositionType().name();
    AhtZoneQueue zoneQueue = (AhtZoneQueue) inZone.getAgvZoneQueueMap().get(parkingId);
    if (zoneQueue == null) {
      zoneQueue = new AhtZoneQueue(parkingId, parkingId, inZone);
      zoneQueue.setPushRate(DEFAULT_PUSH_RATE);
      setStartTime(zoneQueue, inZone);
      inZone.getAgvZoneQueueMap().put(zoneQueue.getGkey(), zoneQueue);
    }

    // Any stage whose zone is still unset is given this zone, and the move is enqueued under the
    // Receive stage.
    IAhtDriveStage receive = AhtDriveStage.RECEIVE_STAGE;
    if (inAgvMove.getAssociatedZone(receive) == null) {
        ((AhtMove) inAgvMove).setAssociatedZone(receive, inZone);
    }

    IAhtDriveStage deliver = AhtDriveStage.DELIVER_STAGE;
    if (inAgvMove.getAssociatedZone(deliver) == null) {
      ((AhtMove) inAgvMove).setAssociatedZone(deliver, inZone);
    }

    zoneQueue.enqueueMove(inAgvMove, receive,false);
  }

  /**
   * Only Dispatch moves are accepted, and only when the instruction's work queue leads to a POW.
   * Each claimed stage goes into a queue keyed by the intended crane for that stage, or by the
   * work queue when there is no intended crane.
   */
  protected void addWiBackedMoveToZone(IAhtZone inZone, IAhtMove inAgvMove, WorkInstruction inWorkInstruction, Collection<IAhtDriveStage> inDriveStages, boolean inIsUsingPushRate) {
    if (!"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
        LOGGER.error("Could not add parking move[" + inAgvMove.getNameKey() + "] to the zone["+ inZone.getNameKey() +"]");
        return;
    }
    WorkQueue workQueue = inWorkInstruction.getWiWorkQueue();
    PointOfWork pow = workQueue != null ? workQueue.getWqPowViaWorkShift() : null;
    if (pow == null) {
        LOGGER.error("Could not add container move[" + inAgvMove.getNameKey() + "] to the zone["+ inZone.getNameKey() +"]");
        return;
    }
    // Recording the association here is what later lets provideAgvZones and the quay
    // intended-crane fallback find this zone for the POW.
    setPOWAssociation(inZone.getNameKey(), pow.getPrimaryKey());
    updateLastActivityTime((AhtZone)inZone, pow);

    for (IAhtDriveStage stage : inDriveStages) {
      Che intendedChe = (inAgvMove.getIntendedCraneGkey(stage) != null ?
              (Che)getHibernatApi().get(Che.class, inAgvMove.getIntendedCraneGkey(stage)) : null);
      AhtZoneQueue zoneQueue = null;

      // queue per intended crane, otherwise per work queue
      if(intendedChe != null) {
        // A new crane queue starts at the crane's dispatch time, and falls back to the zone-based
        // start when that is unset and the zone has a last activity time.
        zoneQueue = (AhtZoneQueue) inZone.getAgvZoneQueueMap().get(intendedChe.getPrimaryKey());
        if (zoneQueue == null) {
          zoneQueue = new AhtZoneQueue(intendedChe.getPrimaryKey(), intendedChe.getCheShortName(), inZone);
          setPushRate(zoneQueue, pow);
          setStartTime(zoneQueue, intendedChe);
          if (zoneQueue.getQueueStartTime() == null && inZone.getLastActivityTime() != null) {
            setStartTime(zoneQueue, inZone);
          }
          inZone.getAgvZoneQueueMap().put(zoneQueue.getGkey(), zoneQueue);
        }
      }
      else {
        zoneQueue = (AhtZoneQueue) inZone.getAgvZoneQueueMap().get(workQueue.getPrimaryKey());
        if (zoneQueue == null) {
          zoneQueue = new AhtZoneQueue(workQueue.getPrimaryKey(), workQueue.getWqName(), inZone);
          setPushRate(zoneQueue, pow);
          setStartTime(zoneQueue, inZone);
          inZone.getAgvZoneQueueMap().put(zoneQueue.getGkey(), zoneQueue);
        }
      }

      // A stage is enqueued only by the first zone that claims it. Later zones matching the same
      // stage leave the move alone, although their queue may already have been created.
      if (inAgvMove.getAssociatedZone(stage) == null) {
        ((AhtMove) inAgvMove).setAssociatedZone(stage, inZone);

        if (!isAscZone(inZone)) {

          // The third enqueue argument is true only when push rate is off and the instruction has
          // no validated estimated move time. In ASC zones it is true only for a YARD Put stage
          // with no crane move time on Put or on Receive.
          if(!inIsUsingPushRate && inWorkInstruction.getValidatedEstimatedMoveTime() == null)
            zoneQueue.enqueueMove(inAgvMove, stage,true);
          else
            zoneQueue.enqueueMove(inAgvMove, stage,false);
        }
        else {
          if("YARD".equals(inAgvMove.getMoveKind().getNameKey()) && "Put".equals(stage.getNameKey())
              && inAgvMove.getEstimatedCraneMoveTime(stage) == null
              && inAgvMove.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE) == null) {
            zoneQueue.enqueueMove(inAgvMove, stage,true);
          }
          else {
            zoneQueue.enqueueMove(inAgvMove, stage,false);
          }
        }
      }
    }
  }

  /**
   * Creates the zone on first sight, using the association's gkey and group name. Parking
   * eligibility is overwritten on every call, so the last association processed for a group
   * decides it: an association tied to an xray block makes the zone ineligible.
   */
  protected IAhtZone findOrCreateZone(TransferZoneAssociation inAssociation, IZoneType inZoneType) {
    if (!_registeredZones.containsKey(inAssociation.getTzaGroupName())) {
      AhtZone zone = new AhtZone(inAssociation.getTzaGkey(), inAssociation.getTzaGroupName());
      zone.setZoneType(inZoneType);
      _registeredZones.put(inAssociation.getTzaGroupName(), zone);
      if (LOGGER.isInfoEnabled())
      LOGGER.info("Created: " + zone);
    }

    IAhtZone zone = _registeredZones.get(inAssociation.getTzaGroupName());
    zone.setEligibleForParking(!inAssociation.isAssociatedToXrayBlock());

    return zone;
  }

  protected boolean isQuayZone(IAhtZone inZone) {
    return "Quay".equals(inZone.getZoneType().getNameKey());
  }

  protected boolean isRailZone(IAhtZone inZone) {
    return "Rail".equals(inZone.getZoneType().getNameKey());
  }

  protected boolean isAscZone(IAhtZone inZone) {
    return "ASC".equals(inZone.getZoneType().getNameKey());
  }

  protected boolean isTzAssociationValid(TransferZoneAssociation inTransferZoneAssociation) {
    // An association is valid exactly when it has a group name.
    if (inTransferZoneAssociation.getTzaGroupName() != null) {
      return true;
    }
    return false;
  }

 protected IYardManager getYardManager() {
    return (IYardManager) Roastery.getBean("yardManager");
  }

  protected IControlFinder getControlFinder() {
    return (IControlFinder) Roastery.getBean("controlFinder");
  }

  protected IAgvSchedulerDbHelper getAgvSchedulerDbHelper() {
    return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
  }

  protected HibernateApi getHibernatApi() {
    return HibernateApi.getInstance();
  }

  /**
   * Maps the CHEs assigned to the named blocks to POW keys, then keeps, in order and without
   * duplicates, those that are among the pool's POW keys.
   */
  protected Collection<Serializable> findPowsAssignedForBlocksByCheZone(List<String> inBlockNames) {
    Long[] cheIds = getControlFinder().findCheIdsAssignedForBlocks(inBlockNames);
    Serializable[] powKeys = (cheIds != null && cheIds.length > 0) ? getControlFinder().findPowGKeysByCheId(cheIds) : new Serializable[] {};
    List<Serializable> result = new ArrayList<Serializable>();
    List<Serializable> dispPows = Arrays. asList(_powKeys);
    for(Serializable item : powKeys) {
      if(dispPows.contains(item) && !result.contains(item)){
        result.add(item);
      }
    }

    return result;
  }

  public Map<String, IZoneType> getZoneTypes() {
    return _zoneTypes;
  }

  public List<IAhtInstructionType> getParkingTypes() {
    return _parkingTypes;
  }

  protected void logDebug(String inMessage) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(inMessage);
    }
  }

  protected void logTrace(String inMessage) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(inMessage);
    }
  }
  /**
   * Minimum size of a parallel buffer range to consider for prepositioning, per range type.
   */
  protected static final Map<IParallelBufferDataProvider.ParallelBufferRangeType, Integer> MIN_PB_RANGE_SIZE_TO_PREPOSITION;
  static {
    // Every parallel buffer range type gets 5, except UNALLOCATED, which gets 3.
    MIN_PB_RANGE_SIZE_TO_PREPOSITION = new HashMap<IParallelBufferDataProvider.ParallelBufferRangeType, Integer> ();
    for (IParallelBufferDataProvider.ParallelBufferRangeType type : IParallelBufferDataProvider.ParallelBufferRangeType.values()){
      Integer value = null;
      if ( IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED.equals(type)){
        value = 3;
      }else{
        value = 5 ;
      }
      MIN_PB_RANGE_SIZE_TO_PREPOSITION.put(type, value);
    }
  }

  protected static final Logger LOGGER = Logger.getLogger(AhtZoneProvider.class);

  /**
   * Filled only by findOrCreateMove for work-instruction moves, keyed by the POW gkey passed in.
   */
  protected Multimap<Long, IAhtMove> _movesMap = ArrayListMultimap.create();

  /**
   * Keyed by zone name key. Model zones, group-name zones and crane-named QC zones all share this
   * map.
   */
  protected Map<String,IAhtZone> _registeredZones = new HashMap();

  /**
   * Keyed by work instruction primary key for instruction moves and by move gkey for
   * drive-instruction and pre-registered moves. Moves dropped past the cutoff or delisted for
   * suspension are removed again.
   */
  protected Map<Serializable,IAhtMove> _registeredMoves = new HashMap();

  /**
   * Group name to the block pairs of all its associations, filled by collectBlockGKeys.
   */
  protected Map<String, List<BlockTzPair>> _tzGroupStowBlockGkeyMap;

  /**
   * POW primary key to the names of the zones serving it, filled by setPOWAssociation.
   */
  protected Map<Serializable, Collection<String>> _zonePOWAssociationMap;

  protected Map<String, IZoneType> _zoneTypes = new HashMap();

  protected List<IAhtInstructionType> _parkingTypes = new ArrayList();

  protected Serializable _agvPoolKey;

  /**
   * Loaded once per provideAgvZones call. It limits which POWs get moves and which zones
   * provideAgvZones returns.
   */
  protected Serializable[] _powKeys;

  protected Date _agvModelDate;

  /**
   * Set by resolvePreferredTransferType from the scheduler type, and passed into every waypoint
   * and move built here.
   */
  protected QueueServerClass _preferredTransferTypeAtQc;
  protected static double WQ_ORDER_TOLERANCE = 0.0001;

  /**
   * The push rate for parking queues and for queues whose POW has no push rate.
   */
  protected static final long DEFAULT_PUSH_RATE = 30;

  protected static final int MAX_INCOMPLETE_MOVES_DELAY_BUFFER_TO_INDICATE_INACTIVE_QUEUE = 5;
}
