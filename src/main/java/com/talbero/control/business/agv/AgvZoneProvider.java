package com.talbero.control.business.agv;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dtm.waypoints.AgvWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAgvWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcAgvWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAgvInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvZone;
import com.talbero.control.portal.optimization.agv.model.IAgvZoneQueue;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AgvZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AgvZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvDriveStage;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
 * Builds AGV zones from the transfer zone associations and fills their queues with moves from work
 * and drive instructions of one AGV pool. The maps are never cleared, so state from an earlier
 * call to provideAgvZones stays in them.
 */
public class AgvZoneProvider implements IAgvZoneProvider {

    private Map<String, IAgvZone> _registeredZones = new HashMap<String, IAgvZone>();
    private Map<Serializable, IAgvMove> _registeredMoves = new HashMap<Serializable, IAgvMove>( );
    //Local cache of the stow/transfer zone block pairs by transfer zone group name
    private Map<String, List<BlockTzPair>>  _tzGroupStowBlockGkeyMap = new HashMap<String, List<BlockTzPair>>();
     //Local cache to hold the association with Point of Works for zones
    private Map<Serializable, Collection<String>> _zonePOWAssociationMap = new HashMap<Serializable, Collection<String>>();
     /**
     * Pairs the stow block persistent key with its transfer zone block persistent key
     */
    private class BlockTzPair {


        private  Serializable _stowBlockGKey;

        private Serializable _tzBlockGKey;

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
    }

    /**
     * Zone types keyed by the values of the constants declared in IZoneType
     */
    private static final Map<String, IZoneType> ZONE_TYPES = new HashMap<String, IZoneType>();
     /**
     * Add all moves completed stages to the following list
     */
    private static final List<WiMoveStageEnum> WI_COMPLETED_MOVE_STAGES = new ArrayList();
    /**
     * AGV pool key of the current AGV model
     */
    private Serializable _agvPoolKey;
    /**
     * Keys of all the pows available for the current AGV pool
     */
    private Serializable[] _powKeys;
    //cache the AGV snapshot time stamp
    private Date _agvModelDate;



    /**
     * Used for every parking queue and for POWs that have no push rate of their own.
     */
    private static final long DEFAULT_PUSH_RATE = 30;
    // Number of push rate cycles after which the last zone activity is no longer used as the queue start time
    private static final int MAX_INCOMPLETE_MOVES_DELAY_BUFFER_TO_INDICATE_INACTIVE_QUEUE = 5;

    private static final Logger LOGGER = Logger.getLogger(AgvZoneProvider.class);

    /**
     * Provides the AGV zones relevant for the given AGV model
     *
     * @param inAgvModel Complete AGV Model
     * @throws BizViolation
     */
    @Override
    public Collection<IAgvZone> provideAgvZones(@NotNull  IAgvModel inAgvModel) throws BizViolation {

        // The pool key, snapshot time and POW keys must be set before initZones and
        // addMovesToZones run. findPowsAssignedForBlocksByCheZone and setStartTime read them.
        _agvPoolKey = inAgvModel.getAgvPoolKey();
        _agvModelDate = inAgvModel.getSnapshotTime();
        _powKeys = getAgvSchedulerDbHelper().listPointOfWorkKeys(_agvPoolKey);
        // Zones from the model are registered by name key first. A TZA group with the same name
        // then adds its waypoints to that zone instead of creating a new one.
        for (IAgvZone zone : inAgvModel.getZones().getCollection()  ) {
            _registeredZones.put(zone.getNameKey(), zone);
        }

        initZones();

        for (IAgvMove move : inAgvModel.getMoves().getCollection()) {
            //Register only the AgvMove instances
            if (move instanceof AgvMove) {
                // Only AgvMove instances are registered, because the queue code casts registered
                // moves to AgvMove when setting their zones.
                _registeredMoves.put(move.getGkey(), move);
            }

        }
        // Moves from the model are registered first, so work and drive instructions already in the
        // model reuse their moves instead of creating new ones.
        addMovesToZones();

        Collection<IAgvZone> result = new ArrayList<IAgvZone>();

        //First add the Transfer Zones at the POWs that the current AGV Pool is servicing
        for (Serializable key : _powKeys) {
            if (_zonePOWAssociationMap.containsKey(key)) {
                for (String name :  _zonePOWAssociationMap.get(key)) {
                    IAgvZone zone = _registeredZones.get(name);
                    if (zone != null && !result.contains(zone))  {
                        result.add(zone);
                    }
                }

            }
        }

        // After those, every registered zone that has eligible waypoints for any parking type is
        // added.
        Collection<IAgvInstructionType> parkingTypes = inAgvModel.getParkingTypes().getCollection();
        if (parkingTypes != null) {
            for (IAgvZone zone : _registeredZones.values()) {
                for (IAgvInstructionType type : parkingTypes) {
                    if (!zone.getEligibleWaypoints(type).isEmpty() && !result.contains(zone)) {
                        result.add(zone);
                    }
                }
            }
        }

        return result;
    }


    /**
     * This is a read-only view of the live map, so it reflects any zones registered later.
     */
    public Collection<IAgvZone> getRegisteredZones( ) {
        return Collections.unmodifiableCollection(_registeredZones.values());
    }

    public Collection<IAgvMove> getRegisteredMoves( ) {
        return Collections.unmodifiableCollection(_registeredMoves.values());
    }

    /**
     * Initializes the Transfer Zones from the Transfer Zone Association records
     */
    private void initZones() {
        List<TransferZoneAssociation> tzAssociations =  getYardManager().fetchAllTzAssociationsInYard();
        for (TransferZoneAssociation association : tzAssociations) {
            if (isTzAssociationValid(association)) {
                collectBlockGKeys(association);
                //Fetch the Zone by its name
                IAgvZone zone = _registeredZones.get(association.getTzaGroupName());

                IAgvWaypoint waypoint = null;
                try {
                    // collectBlockGKeys has already run, so the block pairs of an association are
                    // recorded even when its waypoint cannot be created.
                    waypoint = AgvModelHelper.createAgvWaypoint(association.getTzaTransferZoneBin(), null, association, null);
                } catch (Exception inException) {
                    LOGGER.debug("The TZA[" + association + "] with the group name [" + association.getTzaGroupName() + "] is not a valid AGV zone");
                    LOGGER.warn("Unable to create AGV waypoint for the TZA[" + association + "] with the group name [" + association.getTzaGroupName() + "]:" + inException.getMessage());
                    continue;
                }
                // No match, create a new zone using the matching IZoneType object
                if (zone == null) {
                    // The first zone type whose name matches the waypoint type is used. HashMap
                    // iteration order is unspecified, so the match should be unambiguous.
                    for (IZoneType type : getZoneTypes().values()) {
                        if (waypoint.getAgvWaypointType().isMatching(type)) {
                            //One zone per TZA group name
                            zone = findOrCreateZone(association, type);
                            break;
                        }

                    }
                }
                //Don't bother processing the current TZA entry if there is no associated zone
                if (zone != null) {
                    ((AgvZone)zone).addTransferZoneWaypoint(waypoint);
                }
            }
        }

        //At this point we should have all the Quay Zones created along with their waypoints
        //Find out whether these zones belong to a POW
        for (IAgvZone zone : _registeredZones.values()) {

            if (isQuayZone(zone)) {
                // The zone name must have block pairs in the cache. Otherwise collectTzBlockNames
                // gets no list for it.
                Collection<Serializable> powGKeys = findPowsAssignedForBlocksByCheZone(collectTzBlockNames(zone.getZoneName()));

                if (powGKeys != null && !powGKeys.isEmpty()) {


                     for (Serializable  powGkey : powGKeys) {
                         setPOWAssociation(zone.getNameKey(), powGkey);
                     }
                }

            }
        }

    }

    private void addMovesToZones( ) throws BizViolation {
        //Get all the work instructions for all the pows in the current AGV Pool
        List<WorkInstruction> wiList =  getAgvSchedulerDbHelper().listWorkInstructions(_powKeys);
        //Suspended queues are collected while the queues are built and their moves removed afterwards
        MultiKeyMap suspendedQueues = new MultiKeyMap();

        // findOrCreateMove returns null when the move could not be created; that work instruction
        // is skipped.
        for (WorkInstruction wi : wiList) {
            IAgvMove move = findOrCreateMove(wi);
            if (move == null) {
                continue;
            }
            //Iterate the registered zones and see if there is any move intended at the current zone
            for (IAgvZone zone : _registeredZones.values()) {
                //Is the current move intended for the current zone
                Collection<IAgvDriveStage> stages = findAssociatedDriveStages(zone, move);
                //If the move is intended at the current zone, add it to the intended queue for each intended stage
                if  (!stages.isEmpty())  {

                    addWiBackedMoveToZone(zone, move, wi, stages);

                    // Only the first suspended work instruction seen per zone and work queue is
                    // kept, in the order of the work instruction list. Only queues keyed by the
                    // work queue qualify, not queues keyed by an intended crane.
                    if (WiSuspendStateEnum.SUSPEND.equals(wi.getWiSuspendState()) &&
                            zone.getAgvZoneQueueMap().containsKey(wi.getWiWorkQueue().getPrimaryKey()) &&
                            !suspendedQueues.containsKey(zone.getNameKey(),wi.getWiWorkQueue().getPrimaryKey() )) {
                        suspendedQueues.put(zone.getNameKey(), wi.getWiWorkQueue().getPrimaryKey(), wi.getPrimaryKey());
                    }
                }
            }

        }

         //Remove the suspended move and all the moves after it from each suspended queue
         MapIterator iter = suspendedQueues.mapIterator();

         while (iter.hasNext()) {

             MultiKey entry = (MultiKey) iter.next();
             try {

                 IAgvZone zone = _registeredZones.get(entry.getKey(0));
                 IAgvZoneQueue queue = zone.getAgvZoneQueueMap().get(entry.getKey(1));
                 List<IAgvMove> moveList = queue.getMoveQueue();

                 // The iterator starts at the suspended move, so that move and every move queued
                 // after it are delisted. If the move is not in the queue, lastIndexOf returns -1,
                 // listIterator throws, and the catch below logs the failure for that queue only.
                 ListIterator<IAgvMove> moveIter = moveList.listIterator(moveList.lastIndexOf( _registeredMoves.get(suspendedQueues.get(entry.getKey(0), entry.getKey(1) ))));

                 while (moveIter.hasNext()) {
                     delist(moveIter.next());
                 }

             } catch (Exception suspendFailure) {
                 LOGGER.warn("Failed to suspend AGV moves in the work queue[" + entry.getKey(1) + "]: " + suspendFailure);
             }

         }

         //Get the drive instructions of all the AGVs in the current AGV Pool
        List<DriveInstruction> diList = getAgvSchedulerDbHelper().listDriveInstructions(getAgvSchedulerDbHelper().listCheKeys(_agvPoolKey, CheKindEnum.AGV));

        for (DriveInstruction di : diList) {
            // Unlike the work instruction overload, this one lets BizViolation propagate out of
            // provideAgvZones.
            IAgvMove move = findOrCreateMove(di);

            for (IAgvZone zone : _registeredZones.values()) {
                Collection<IAgvDriveStage> stages = findAssociatedDriveStages(zone, move);
                //If the move is intended at the current zone, add it to the zone's parking queue
                if  (!stages.isEmpty())  {
                    addDiBackedMoveToZone(zone, move);
                }
            }
        }

        if (LOGGER.isInfoEnabled()) {
            for (IAgvZone zone : _registeredZones.values()) {
                for (IAgvZoneQueue queue : zone.getAgvZoneQueueMap().values()) {
                    LOGGER.info("Built: "+ queue);
                }
            }
        }

    }

    /**
     * Removes the given move from the registered moves map and also from all the associated zone queues
     * @param inAgvMove
     */
    private void delist(IAgvMove inAgvMove) {

        LOGGER.warn("Removing the move ["+inAgvMove.getNameKey() +" because work queue is suspended");

        // The move is dequeued from every queue that holds it in its receive zone and its deliver
        // zone, then removed from the registry.
        IAgvDriveStage receiveStage = AgvDriveStage.RECEIVE_STAGE;
        IAgvZone associatedZone = inAgvMove.getAssociatedZone(receiveStage);
        if ( associatedZone != null) {
           Collection<IAgvZoneQueue> queues = findAssociatedQueuesInTheZone(inAgvMove, associatedZone);
           for (IAgvZoneQueue queue : queues) {
               queue.dequeueMove(inAgvMove);
           }
        }

        IAgvDriveStage deliverStage = AgvDriveStage.DELIVER_STAGE;
        associatedZone = inAgvMove.getAssociatedZone(deliverStage);
        if (associatedZone != null) {
            Collection<IAgvZoneQueue> queues = findAssociatedQueuesInTheZone(inAgvMove, associatedZone);
            for (IAgvZoneQueue queue : queues) {
                queue.dequeueMove(inAgvMove);
            }
        }

        _registeredMoves.remove(inAgvMove.getGkey());
    }

    private Collection<IAgvZoneQueue> findAssociatedQueuesInTheZone(IAgvMove inAgvMove, IAgvZone inZone) {

        Collection<IAgvZoneQueue> result = new ArrayList<IAgvZoneQueue>();
        for (IAgvZoneQueue queue : inZone.getAgvZoneQueueMap().values()) {
            if (queue.getMoveQueue().contains(inAgvMove)) {
                result.add(queue);
            }
        }

        return result;
    }

    private Collection<IAgvDriveStage> findAssociatedDriveStages(IAgvZone inZone, IAgvMove inAgvMove) {
        Collection<IAgvDriveStage> result = new ArrayList();

        IAgvDriveStage receiveStage = AgvDriveStage.RECEIVE_STAGE;
        IAgvZone fetchZone = inAgvMove.getAssociatedZone(receiveStage);

        if (fetchZone !=null && inZone.equals(fetchZone)) {
            result.add(receiveStage);
        }

        IAgvDriveStage deliverStage = AgvDriveStage.DELIVER_STAGE;
        IAgvZone putZone = inAgvMove.getAssociatedZone(deliverStage);

        if (putZone != null && inZone.equals(putZone)) {
            result.add(deliverStage);
        }

        //If both are associated no point in continuing any further
        if (fetchZone != null && putZone != null) {
            return result;
        }



        if (isRailZone(inZone)) {

            if ( !result.isEmpty()) {
                return result;
            }

            return findAssociatedDriveStagesInRailZone(inZone, inAgvMove);

        } else if (isQuayZone(inZone)) {

            if ( !result.isEmpty()) {
                return result;
            }

            return findAssociatedDriveStagesInQuayZone(inZone, inAgvMove);

        } else if (isAscZone(inZone)) {

            // A YARD move that matched only one stage through its associated zones is still
            // checked against the transfer zones, because a yard move can both receive and deliver
            // in the same ASC zone. In that case the result of that check replaces the stages
            // found so far.
            if ( !result.isEmpty() && !(result.size() ==1 && "YARD".equals(inAgvMove.getMoveKind().getNameKey())   )) {
                return result;
            }

            return findAssociatedDriveStagesInAscZone(inZone, inAgvMove);
        }
        // Zones of any other type never receive moves.
        return Collections.emptyList();

    }

    private Collection<IAgvDriveStage> findAssociatedDriveStagesInAscZone(IAgvZone inZone, IAgvMove inAgvMove) {

        if (!isAscZone(inZone)) {
            return Collections.emptyList();
        }


        // For non-dispatch moves only the end waypoint counts, and it can only match the deliver
        // stage.
        if (! "Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
            IAgvWaypoint waypoint = inAgvMove.getEndWaypoint();

            if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC")) &&
                    isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
                return  Arrays.asList(AgvDriveStage.DELIVER_STAGE);
            }
            return Collections.emptyList();
        }

        // Yard moves are checked at both ends, so both stages can match the same ASC zone.
        if (WiMoveKindEnum.YardMove.equals(inAgvMove.getMoveKind().asEnum()) || WiMoveKindEnum.YardShift.equals(inAgvMove.getMoveKind().asEnum())) {
            Collection<IAgvDriveStage> result = new ArrayList();

            IAgvDriveStage fromStage =  AgvDriveStage.RECEIVE_STAGE;

            Collection<IAgvWaypoint> waypoints = inAgvMove.getEligibleTransferZonesAtOrigin().values();

            for (IAgvWaypoint waypoint : waypoints) {

                if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC")) &&
                        isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
                    result.add(fromStage);

                }
            }

            waypoints = inAgvMove.getEligibleTransferZonesAtDestination().values();

            IAgvDriveStage toStage = AgvDriveStage.DELIVER_STAGE;

            for (IAgvWaypoint waypoint : waypoints) {

                if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC")) &&
                        isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
                    result.add(toStage);

                }
            }

            return result;

        }

        Collection<IAgvWaypoint> waypoints = null;
        IAgvDriveStage stage = null;

        // Discharge moves deliver into the ASC zone and load moves receive from it. Discharge moves
        // read the destination transfer zones and load moves read the origin transfer zones.
        if (WiMoveKindEnum.VeslDisch.equals(inAgvMove.getMoveKind().asEnum()) || WiMoveKindEnum.RailDisch.equals(inAgvMove.getMoveKind().asEnum()) ) {
            stage = AgvDriveStage.DELIVER_STAGE;
            waypoints = inAgvMove.getEligibleTransferZonesAtDestination().values();

        } else if (WiMoveKindEnum.VeslLoad.equals(inAgvMove.getMoveKind().asEnum())  || WiMoveKindEnum.RailLoad.equals(inAgvMove.getMoveKind().asEnum())){
            stage = AgvDriveStage.RECEIVE_STAGE;
            waypoints = inAgvMove.getEligibleTransferZonesAtOrigin().values();
        }

        if (waypoints != null) {
            for (IAgvWaypoint waypoint : waypoints) {

                if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("ASC")) &&
                        isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
                    return  Arrays.asList(stage);
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Given a TP/TZ waypoint and an AGV zone, this method identifies whether the zone contains
     * that waypoint
     * @param inWaypoint TP/TZ AGV waypoint
     * @param inZone TZGroup zone
     * @param inInstructionType Move instruction type on the given waypoint
     * @return true if the given AGV zone contains the given waypoint
     */
    private boolean isWaypointGeographicallyLocatedInTheZone(IAgvWaypoint inWaypoint, IAgvZone inZone,
                                                             IAgvInstructionType inInstructionType) {
        // TZ and QC buffer waypoints match by equality with the zone's eligible waypoints. TP
        // waypoints match when their block is a transfer zone block of the zone's group.
        if (AgvWaypointTypeEnum.YARD_TZ.equals(inWaypoint.getAgvWaypointType()) || AgvWaypointTypeEnum.RAIL_TZ.equals(inWaypoint.getAgvWaypointType()) ||
                AgvWaypointTypeEnum.QC_BUFFER.equals(inWaypoint.getAgvWaypointType())) {
            //Look for the given waypoint among the zone's eligible waypoints

            for (IAgvWaypoint tzWaypoint : inZone.getEligibleWaypoints(inInstructionType)) {

                if (tzWaypoint.equals(inWaypoint)) {
                    return true;
                }
            }

        } else if (AgvWaypointTypeEnum.YARD_TP.equals(inWaypoint.getAgvWaypointType()) || AgvWaypointTypeEnum.RAIL_TP.equals(inWaypoint.getAgvWaypointType()) ) {
            //From the block bin of the waypoint search to see if it belongs to the Transfer Zone Group
            // If we don't do this then any ASC zones encompass all the TP's.

            AbstractBin blockBin = ((BinBackedAgvWaypoint) inWaypoint).getBin().findAncestorBinAtLevel(2L/*LevelBin.BLOCK*/);
            // The zone's name key must have block pairs cached by collectBlockGKeys.
            for (BlockTzPair pair : _tzGroupStowBlockGkeyMap.get(inZone.getNameKey())) {

                if (pair.getTzBlockGKey().equals(blockBin.getPrimaryKey())) {
                    return true;
                }
            }
        }

        return false;
    }


    private Collection<IAgvDriveStage> findAssociatedDriveStagesInQuayZone(IAgvZone inZone, IAgvMove inAgvMove) {
        if (!isQuayZone(inZone)) {
            return Collections.emptyList();
        }

        if (!"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
            IAgvWaypoint waypoint = inAgvMove.getEndWaypoint();

            if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("Quay")) )  {

                // For a QC waypoint the gkey is the crane key. The move matches if any of the
                // crane's POWs is linked to this zone.
                if (waypoint instanceof QcAgvWaypoint) {
                    Serializable craneKey = waypoint.getGkey();
                    Serializable[] powKeys = getControlFinder().findPowGKeysByCheGkeys(new Serializable[]{craneKey});

                    for (Serializable powKey : powKeys) {
                        if (_zonePOWAssociationMap.containsKey(powKey) && _zonePOWAssociationMap.get(powKey).contains(inZone.getNameKey())) {
                            return Arrays.asList(AgvDriveStage.DELIVER_STAGE);
                        }
                    }

                } else if (isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
                    return Arrays.asList(AgvDriveStage.DELIVER_STAGE);
                }
            }
            return Collections.emptyList();
        }

        IAgvDriveStage stage = null;

        // At the quay, discharge moves receive and load moves deliver. Other move kinds never
        // match because the stage stays null.
        if (WiMoveKindEnum.VeslDisch.equals(inAgvMove.getMoveKind().asEnum())) {
            stage = AgvDriveStage.RECEIVE_STAGE;
        } else if (WiMoveKindEnum.VeslLoad.equals(inAgvMove.getMoveKind().asEnum())) {
            stage = AgvDriveStage.DELIVER_STAGE;
        }

        Serializable intendedCraneGkey = inAgvMove.getIntendedCraneGkey(stage);
        if (stage!=null && intendedCraneGkey != null) {
                //Find the POW that is assigned to this crane
                Serializable[] powKeys = getControlFinder().findPowGKeysByCheGkeys(new Serializable[]{intendedCraneGkey});

                for (Serializable powKey : powKeys) {
                    if (_zonePOWAssociationMap.containsKey(powKey) && _zonePOWAssociationMap.get(powKey).contains(inZone.getNameKey())) {
                        return Arrays.asList(stage);
                    }
                }
        }

        return Collections.emptyList();
    }

    private Collection<IAgvDriveStage> findAssociatedDriveStagesInRailZone(IAgvZone inZone, IAgvMove inAgvMove) {
        if (!isRailZone(inZone)) {
            return Collections.emptyList();
        }

        if (!"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
            IAgvWaypoint waypoint = inAgvMove.getEndWaypoint();

            if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("Rail")) && isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
                return Arrays.asList(AgvDriveStage.DELIVER_STAGE);
            }
            return Collections.emptyList();

        }

        Collection<IAgvWaypoint> waypoints = null;
        IAgvDriveStage stage = null;

        // Rail discharge is matched at the origin as receive. Rail load is matched at the
        // destination as deliver.
        if (WiMoveKindEnum.RailDisch.equals(inAgvMove.getMoveKind().asEnum())) {
            stage = AgvDriveStage.RECEIVE_STAGE;
            waypoints = inAgvMove.getEligibleTransferZonesAtOrigin().values();

        } else if (WiMoveKindEnum.RailLoad.equals(inAgvMove.getMoveKind().asEnum())){
            stage = AgvDriveStage.DELIVER_STAGE;
            waypoints = inAgvMove.getEligibleTransferZonesAtDestination().values();
        }

        if (waypoints != null) {
            for (IAgvWaypoint waypoint : waypoints) {

                if (waypoint.getAgvWaypointType().isMatching(getZoneTypes().get("Rail")) && isWaypointGeographicallyLocatedInTheZone(waypoint, inZone, inAgvMove.getInstructionType())) {
                    return  Arrays.asList(stage);
                }
            }
        }

        return Collections.emptyList();
    }

    /**
     * Get the Transfer Zone block names of the given zone
     *
     * @return Transfer Zone's block names
     */
    private List<String> collectTzBlockNames(String inZoneName) {
        List<String> tzBlockNames = new ArrayList<String>();
        HibernateApi hibernateApi = getHibernatApi();

        for (BlockTzPair pair : _tzGroupStowBlockGkeyMap.get(inZoneName)) {
            // Each pair costs one bin lookup, and duplicate pairs give duplicate block names.
            AbstractBin bin = (AbstractBin) hibernateApi.get(AbstractBin.class, pair.getTzBlockGKey());
            tzBlockNames.add(bin.getAbnName());
        }


        return tzBlockNames;
    }

    /**
     * Tries to find an IAgvMove that was converted from the given work instruction.
     * If the move does not already exist, this method constructs one and returns it.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Exception
     */
    public IAgvMove findOrCreateMove(WorkInstruction inWorkInstruction) throws BizViolation {
        // A failed creation is logged and not cached, so the same work instruction is tried again
        // on the next call and null is returned.
        if (!_registeredMoves.containsKey(inWorkInstruction.getPrimaryKey())) {
            IAgvMove move = null;
            try {
                move = AgvModelHelper.createAgvMove(inWorkInstruction);
                // Every new move starts with no job gkey, whether it came from a work or a drive
                // instruction.
                move.setJobGKey(null); // resets the job gkey value for this move
                _registeredMoves.put(inWorkInstruction.getPrimaryKey(), move);
            } catch (BizViolation inBizViolation) {

                    LOGGER.warn("Could not create AGV move for : " +inWorkInstruction.describeWi(), inBizViolation);
            }
        }
        return _registeredMoves.get(inWorkInstruction.getPrimaryKey());
    }

    /**
     * Tries to find an IAgvMove that was converted from the given drive instruction.
     * If the move does not already exist, this method constructs one and returns it.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Exception
     */
    public IAgvMove findOrCreateMove(DriveInstruction inDriveInstruction) throws BizViolation {

        if (!_registeredMoves.containsKey(inDriveInstruction.getPrimaryKey())) {
            IAgvMove move = AgvModelHelper.createAgvMove(inDriveInstruction);
            move.setJobGKey(null); //  resets the job gkey value for this move
            _registeredMoves.put(inDriveInstruction.getPrimaryKey(), move);
        }
        return _registeredMoves.get(inDriveInstruction.getPrimaryKey());
    }

    /**
     * Collects the stow and transfer zone block persistent keys by transfer zone group name
     */
    private void collectBlockGKeys(TransferZoneAssociation inAssociation) {
        List<BlockTzPair> blockTzPairList = _tzGroupStowBlockGkeyMap.get(inAssociation.getTzaGroupName());
        if (blockTzPairList == null) {
            blockTzPairList = new ArrayList<BlockTzPair>();
            _tzGroupStowBlockGkeyMap.put(inAssociation.getTzaGroupName(), blockTzPairList);
        }

        // One pair is added per association, so a group can hold duplicate pairs.
        blockTzPairList.add(new BlockTzPair(inAssociation.getTzaStowageBin().getAbnGkey(), inAssociation.getTzaTransferZoneBin().getAbnGkey()));
    }

    private void setPOWAssociation(String inZoneNameKey, Serializable inPOWPrimaryKey) {

        if (!_zonePOWAssociationMap.containsKey(inPOWPrimaryKey)) {
            // Zone names are kept unique per POW key.
            _zonePOWAssociationMap.put(inPOWPrimaryKey, new ArrayList<String>(1));
        }
        Collection<String> zones = _zonePOWAssociationMap.get(inPOWPrimaryKey);

        if (!zones.contains(inZoneNameKey)) {
            zones.add(inZoneNameKey);
        }
    }

    private void setStartTime(AgvZoneQueue inZoneQueue, Che inCrane)   {

        // Without a crane dispatch time the start time is left as it was. The caller then falls
        // back to the zone's activity time.
        if (inCrane.getCheTimeDispatch() != null) {
            inZoneQueue.setStartTime(inCrane.getCheTimeDispatch());
        }
    }

    /**
     * Sets the start time of the new queue from the zone's last activity time or
     * from the latest end time of the zone's existing queues.
     */
    private void setStartTime(AgvZoneQueue inZoneQueue,  IAgvZone inZone )  {

        //Use the last activity time only if it is within 5 push rate cycles of the snapshot time
        if (inZone.getAgvZoneQueueMap().isEmpty() && inZone.getLastActivityTime() != null && inZoneQueue.getPushRate() > 0) {
            // Worked example: with a push rate of 30, one cycle is 3600 / 30 = 120 seconds, and 5
            // cycles give 600 seconds. A last activity more than 10 minutes before the snapshot is
            // then ignored, and the queue start time stays unset.
            Date lastMoveTimeCutoff = DateUtils.addSeconds(_agvModelDate, -1 * MAX_INCOMPLETE_MOVES_DELAY_BUFFER_TO_INDICATE_INACTIVE_QUEUE * (new Double((60 * 60) / inZoneQueue.getPushRate()).intValue()));
            if (inZone.getLastActivityTime().after(lastMoveTimeCutoff)  ) {
                inZoneQueue.setStartTime(inZone.getLastActivityTime());
            }
        } else {

            Date  lastQueueCompletionTime = null;
            Map<Serializable, IAgvZoneQueue> zoneQueueMap = inZone.getAgvZoneQueueMap();
            for (IAgvZoneQueue queue : zoneQueueMap.values()) {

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

    /**
     * Sets the push rate for this queue
     */
    private void setPushRate(AgvZoneQueue inAgvZoneQueue, PointOfWork inPointOfWork) {

        // The push rate is set only once. It is the POW's rate, or DEFAULT_PUSH_RATE when there is
        // no POW or the POW has no rate.
        if (inAgvZoneQueue.getPushRate() == 0) {
            long pushRate =  inPointOfWork != null && inPointOfWork.getPointofworkPushRate() != null ? inPointOfWork.getPointofworkPushRate().longValue() : DEFAULT_PUSH_RATE;
            inAgvZoneQueue.setPushRate(pushRate);
        }
    }

    /**
     *  Sets the zone's last activity time from the given POW if the zone has none yet
     */
    private void updateLastActivityTime(AgvZone inAgvZone, PointOfWork inPow)  {

       // The first POW to reach the zone sets its time, and later POWs never change it. The last
       // quay or rail access is preferred over the last dispatch time.
       if (inPow != null && inAgvZone.getLastActivityTime() == null) {
           if (inPow.getPointofworkLastQuayOrRailAccess() != null) {
                inAgvZone.setLastActivityTime(inPow.getPointofworkLastQuayOrRailAccess());
           } else {
               inAgvZone.setLastActivityTime(inPow.getPointofworkLastDispatchTime());
           }
       }

    }


    private void addDiBackedMoveToZone(IAgvZone inZone, IAgvMove inAgvMove) {
        // Drive instruction moves must not be dispatch moves; work instruction moves must be
        // dispatch moves. Each add method rejects the other kind.
        if ("Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
            LOGGER.error("Could not add container move[" + inAgvMove.getNameKey() + "] to the zone[" + inZone.getNameKey() + "]");
            return;
        }

        // One parking queue per zone type and transfer position type, e.g. "Park" + "Quay" + the
        // position type name.
        String parkingId = "Park" +inZone.getZoneType().getNameKey() +inAgvMove.getEndWaypoint().getTransferPositionType().name();

        AgvZoneQueue zoneQueue = (AgvZoneQueue)inZone.getAgvZoneQueueMap().get(parkingId);

        //Check if we already have a parking queue in the current zone
        if (zoneQueue == null) {
            //Create a parking queue with the default push rate
            zoneQueue = new AgvZoneQueue(parkingId, parkingId, inZone);
            zoneQueue.setPushRate(DEFAULT_PUSH_RATE);
            setStartTime(zoneQueue, inZone);
            inZone.getAgvZoneQueueMap().put(zoneQueue.getGkey(), zoneQueue);
        }
        IAgvDriveStage receive = AgvDriveStage.RECEIVE_STAGE;
        // A parking move is bound to this zone for any stage that has no zone yet. It is always
        // enqueued at the receive stage.
        if (inAgvMove.getAssociatedZone(receive) == null) {
            ((AgvMove)inAgvMove).setAssociatedZone(receive, inZone);
        }
        IAgvDriveStage deliver = AgvDriveStage.DELIVER_STAGE;
        if (inAgvMove.getAssociatedZone(deliver) == null) {
            ((AgvMove)inAgvMove).setAssociatedZone(deliver, inZone);
        }

        //We need to add the parking move to the queue
        zoneQueue.enqueueMove(inAgvMove, receive, false);
    }

    /**
     *  Add the given move to the CHE specific work queue
     */
    private void addWiBackedMoveToZone(IAgvZone inZone, IAgvMove inAgvMove, WorkInstruction inWorkInstruction, Collection<IAgvDriveStage> inDriveStages)  {
        if (! "Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
            LOGGER.error("Could not add parking move[" + inAgvMove.getNameKey() + "] to the zone["+ inZone.getNameKey() + "]");
            return;
        }

        WorkQueue workQueue = inWorkInstruction.getWiWorkQueue();
        PointOfWork pow = workQueue != null ? workQueue.getWqPowViaWorkShift() : null;
        // Moves whose work queue has no POW through its work shift are not queued at all.
        if (pow == null) {
            LOGGER.error("Could not add container move[" + inAgvMove.getNameKey() + "] to the zone[" + inZone.getNameKey() + "]");
            return;
        }

        // These associations are read after addMovesToZones returns. provideAgvZones uses them to
        // order its result, and quay matching reads them as well.
        setPOWAssociation(inZone.getNameKey(), pow.getPrimaryKey());
        updateLastActivityTime(((AgvZone)inZone), pow);

        for (IAgvDriveStage stage : inDriveStages) {
            Che intendedChe =  inAgvMove.getIntendedCraneGkey(stage) != null ?
                    ((Che) getHibernatApi().get(Che.class, inAgvMove.getIntendedCraneGkey(stage))): null;
            AgvZoneQueue zoneQueue = null;
            // Queue per intended crane, otherwise per work queue
             if (intendedChe != null) {
                 zoneQueue = (AgvZoneQueue)inZone.getAgvZoneQueueMap().get(intendedChe.getPrimaryKey());
                if (zoneQueue == null) {
                    zoneQueue = new AgvZoneQueue( intendedChe.getPrimaryKey(),intendedChe.getCheShortName(), inZone);
                    setPushRate(zoneQueue, pow);
                    setStartTime(zoneQueue, intendedChe);
                    // If the crane gives no start time, the zone's timing is tried instead.
                    if (zoneQueue.getQueueStartTime() == null && inZone.getLastActivityTime() != null) {
                        setStartTime(zoneQueue, inZone);
                    }
                    inZone.getAgvZoneQueueMap().put(zoneQueue.getGkey(), zoneQueue);
              }
            } else {

                  zoneQueue = (AgvZoneQueue)inZone.getAgvZoneQueueMap().get(workQueue.getPrimaryKey());
                  if (zoneQueue == null) {
                        zoneQueue = new AgvZoneQueue( workQueue.getPrimaryKey(),workQueue.getWqName(), inZone);
                        setPushRate(zoneQueue, pow);
                        setStartTime(zoneQueue, inZone);
                        inZone.getAgvZoneQueueMap().put(zoneQueue.getGkey(), zoneQueue);
                  }

             }

            // Only the first zone to claim a stage enqueues the move for it, so each stage lands
            // in exactly one queue. The two stages of one move may still end up in different
            // zones.
            if (inAgvMove.getAssociatedZone(stage) == null) {
                ((AgvMove)inAgvMove).setAssociatedZone(stage, inZone);

                //We need to add the wi move to the queue
                if (!isAscZone(inZone)) {
                // The last argument is true for every non-ASC zone. ASC zones pass false, except
                // for YARD moves at the put stage that have no estimated crane move time.
                zoneQueue.enqueueMove(inAgvMove, stage, true);
                } else if ("YARD".equals(inAgvMove.getMoveKind().getNameKey()) && "Put".equals(stage.getNameKey()) && inAgvMove.getEstimatedCraneMoveTime(stage)== null){
                    //YARD moves at the put stage without an estimated crane move time are treated like non-ASC moves
                  zoneQueue.enqueueMove(inAgvMove, stage, true);
                } else {
                  zoneQueue.enqueueMove(inAgvMove, stage, false);
                }
            }
        }
    }

    private  IAgvZone findOrCreateZone(TransferZoneAssociation inAssociation, IZoneType inZoneType) {

        // One zone per group name. Its gkey comes from the first association that creates it.
        if  (!_registeredZones.containsKey(inAssociation.getTzaGroupName())) {
            AgvZone zone = new AgvZone(inAssociation.getTzaGkey(), inAssociation.getTzaGroupName());
            zone.setZoneType(inZoneType);
            _registeredZones.put(inAssociation.getTzaGroupName(), zone);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Created: "+ zone);
            }
        }
        return _registeredZones.get(inAssociation.getTzaGroupName()) ;
    }


    private boolean isQuayZone(IAgvZone inZone) {
        return "Quay".equals(inZone.getZoneType().getNameKey());
    }

    private boolean isRailZone(IAgvZone inZone) {
        return "Rail".equals(inZone.getZoneType().getNameKey());
    }

    private boolean isAscZone(IAgvZone inZone) {
        return "ASC".equals(inZone.getZoneType().getNameKey());
    }


    private boolean isTzAssociationValid(TransferZoneAssociation inTransferZoneAssociation) {

        // Associations without a group name are ignored entirely, including their block pairs.
        if (inTransferZoneAssociation.getTzaGroupName() != null) {
            return true;
        }

        return false;
    }


    private static IYardManager getYardManager() {
        return (IYardManager) Roastery.getBean("yardManager");
    }

    private static IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    private static IAgvSchedulerDbHelper getAgvSchedulerDbHelper() {
        return  (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
    }

    private HibernateApi getHibernatApi() {
        return HibernateApi.getInstance();
    }

    /**
     * Finds the scheduled CHE(ASC/QC) assigned against the given transfer zone blocks
     *
     * @param inBlockNames List of transfer zone block names to be used to fetch the scheduled CHE's
     * @return List of POW persistent keys that are currently servicing the given blocks
     */

    private Collection<Serializable> findPowsAssignedForBlocksByCheZone(List<String> inBlockNames) {

        Long[] cheIds = getControlFinder().findCheIdsAssignedForBlocks(inBlockNames);
        // With no CHE ids the finder is not queried and no POWs are returned.
        Serializable[] powKeys = cheIds != null && cheIds.length > 0 ? getControlFinder().findPowGKeysByCheId(cheIds) : new Serializable[0];

        List<Serializable> result = new ArrayList<Serializable>();
        //make sure pows that we found assignments always contain in the current AGV Pool
        List<Serializable> dispPows = Arrays.asList(_powKeys);

        // Only POWs of the current pool are kept, without duplicates, in the order the finder
        // returned them.
        for (Serializable item : powKeys) {
            if (dispPows.contains(item) && !result.contains(item) ) {
                result.add(item);
            }
        }

        return result;

    }

    private static Map<String, IZoneType> getZoneTypes() {

        return ZONE_TYPES;
    }


    static {

        // Every declared field of IZoneType whose value is a String becomes a zone type keyed by
        // that value. Other fields are skipped by the catch. The lookups of "Quay", "Rail" and
        // "ASC" need matching constant values.
        for (Field f : IZoneType.class.getDeclaredFields()) {
            try {
                String value = (String) f.get(null);
                ZONE_TYPES.put(value, new ZoneType(value));
            } catch(Exception e) {
               //Ignore
            }
        }

        WI_COMPLETED_MOVE_STAGES.add(WiMoveStageEnum.COMPLETE);
        WI_COMPLETED_MOVE_STAGES.add(WiMoveStageEnum.CARRY_COMPLETE);
        WI_COMPLETED_MOVE_STAGES.add(WiMoveStageEnum.PUT_COMPLETE);
        WI_COMPLETED_MOVE_STAGES.add(WiMoveStageEnum.PUT_UNDERWAY);

    }
}
