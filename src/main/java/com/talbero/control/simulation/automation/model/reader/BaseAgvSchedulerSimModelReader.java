package com.talbero.control.simulation.automation.model.reader;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtKinematicConstants;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBeanBackedAhtWaypoint;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.control.simulation.automation.model.SimReposition;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class BaseAgvSchedulerSimModelReader implements IAgvSchedulerSimModelReader {

    protected static final long DEFAULT_PUSH_RATE = 30;

    protected final AutomationWorldModel _worldModel;
    protected final Date _snapshotTime;
    protected final Date _startTime;

    protected BaseAgvSchedulerSimModelReader(AutomationWorldModel inWorldModel, Date inSnapshotTime, Date inStartTime) {
        _worldModel = inWorldModel;
        // Copies are taken so that later changes to the caller's Date objects cannot shift the
        // snapshot or start reference.
        _snapshotTime = new Date(inSnapshotTime.getTime());
        _startTime = new Date(inStartTime.getTime());
    }
    
    /**
     * Creates a problem snapshot whose collections are all empty
     */
    @Override
    public IAhtModel createEmptyAgvProblemSnapshot() {
        // Every collection is set, even though empty, so no part of the returned snapshot is left
        // unset.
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

    @Override
    public IAhtModel cloneSnapshot(AhtProblemSnapshot inModel) {
        return AhtSnapshotReader.cloneSnapshot(inModel);
    }
    
    @Override
    public abstract IAhtModel readModel();
    
    protected IAhtMove createAgvMove(SimWork inWork){
        AhtMove agvMove = new AhtMove(inWork.getId(), inWork.getId());
        
        LOGGER.debug(inWork.getId() + " startPos= " + inWork.getFromLocation()
                     + " endPos= " + inWork.getToLocation());

        // The move kind must be present, because its key is read unconditionally when the MoveKind
        // is built further down.
        WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");
        TransferLocationEnum unitPreferredTransferLocation = (TransferLocationEnum) (inWork.getUnit()).getAttribute(
                "unitPreferredXferLocation");
        TransferLocationEnum workPreferredTransferLocation = (TransferLocationEnum) inWork.getAttribute(
                "workPreferredXferLocation");
        
        Map<ZoneLocationGroupType, SimBin> tzBin = null;
        if (WiMoveKindEnum.VeslLoad.equals(moveKind)) {
            // Find matching Associated TZ and its location for start position
            tzBin = findRelevantAssociatedTZs(inWork.getFromLocation(), moveKind, unitPreferredTransferLocation);            
            // The origin TZ waypoints are set before the start waypoint is chosen, since the start
            // is picked from the eligible origin TZs read back from the move.
            agvMove.setOrigTZWaypoints(createTZWaypoint(tzBin));

            // selectAgvWaypoint returns null when no associated TZ matched, so the start waypoint
            // can end up null here.
            agvMove.setStartWaypoint(selectAgvWaypoint(inWork.getFromLocation(), agvMove.getEligibleTransferZonesAtOrigin()));

            // Set end position matching the PowQ id
            agvMove.setDestTZWaypoints(Collections.singletonMap(ZoneLocationGroupType.WATERSIDE, 
                    createAgvWaypoint(inWork.getQueue().getLocation(), !inWork.getQueue().getPow().isPowTzGrounded())));

            // The destination was just set as a single-entry WATERSIDE map, so the end waypoint is
            // that one queue waypoint. It is synchronous unless the POW's TZ is grounded.
            agvMove.setEndWaypoint(agvMove.getEligibleTransferZonesAtDestination().values().iterator().next());
        }
        else if (WiMoveKindEnum.VeslDisch.equals(moveKind)) {
            // Set start position matching the PowQ id
            agvMove.setOrigTZWaypoints(Collections.singletonMap(ZoneLocationGroupType.WATERSIDE,
                    createAgvWaypoint(inWork.getQueue().getLocation(), !inWork.getQueue().getPow().isPowTzGrounded())));
            // Mirror of the load case. The origin is the single WATERSIDE queue waypoint, and the
            // yard TZs become the destination.
            agvMove.setStartWaypoint(agvMove.getEligibleTransferZonesAtOrigin().values().iterator().next());
            
            // Find matching Associated TZ and its location for end position
            tzBin = findRelevantAssociatedTZs(inWork.getToLocation(), moveKind, workPreferredTransferLocation);
            agvMove.setDestTZWaypoints(createTZWaypoint(tzBin));

            agvMove.setEndWaypoint(selectAgvWaypoint(inWork.getToLocation(), agvMove.getEligibleTransferZonesAtDestination()));
        }
        else if(WiMoveKindEnum.RailLoad.equals(moveKind) || WiMoveKindEnum.RailDisch.equals(moveKind)){
            // Find matching Associated TZ and its location for start position
            tzBin = findRelevantAssociatedTZs(inWork.getFromLocation(), moveKind, unitPreferredTransferLocation);
            agvMove.setOrigTZWaypoints(createTZWaypoint(tzBin));

            agvMove.setStartWaypoint(selectAgvWaypoint(inWork.getFromLocation(), agvMove.getEligibleTransferZonesAtOrigin()));

            // Find matching Associated TZ and its location for end position
            Map<ZoneLocationGroupType, SimBin> destTzBin = findRelevantAssociatedTZs(inWork.getToLocation(), moveKind, workPreferredTransferLocation);
            agvMove.setDestTZWaypoints(createTZWaypoint(destTzBin));

            agvMove.setEndWaypoint(selectAgvWaypoint(inWork.getToLocation(), agvMove.getEligibleTransferZonesAtDestination()));
        } else {
            // Find matching Associated TZ and its location for start position
            tzBin = findRelevantAssociatedTZs(inWork.getFromLocation(), moveKind, unitPreferredTransferLocation);            
            agvMove.setOrigTZWaypoints(createTZWaypoint(tzBin));

            agvMove.setStartWaypoint(selectAgvWaypoint(inWork.getFromLocation(), agvMove.getEligibleTransferZonesAtOrigin()));
            
            // Find matching Associated TZ and its location for end position
            Map<ZoneLocationGroupType, SimBin> destTzBin = findRelevantAssociatedTZs(inWork.getToLocation(), moveKind, 
                                                                                     workPreferredTransferLocation);
            agvMove.setDestTZWaypoints(createTZWaypoint(destTzBin));

            agvMove.setEndWaypoint(selectAgvWaypoint(inWork.getToLocation(), agvMove.getEligibleTransferZonesAtDestination()));
        }

        //TODO: pull string values out into meaningful constants
        agvMove.setMoveKind(new MoveKind(moveKind.getKey()));

        // set estimated craneMove start time
        Date estimatedMoveTime = (Date) inWork.getAttribute("workEstimatedMoveTime");
        if (estimatedMoveTime != null) {
            agvMove.setEstimatedCraneMoveTime(estimatedMoveTime);
        }
            
        // The status attribute. Default to PLANNED since iTV Dispatch flag isn't set
        agvMove.setStatus(new AhtMoveStatus("Planned"));
        // Later checks overwrite earlier ones, so the final status follows this precedence:
        // Planned, then Dispatched, then Carried, then Complete (or Carried while the transport
        // assignment is still open), then Suspended, and Protected, set near the end, wins over
        // all.
        WiMoveStageEnum moveStage = (WiMoveStageEnum) inWork.getAttribute("workMoveStage");

        // iTV Dispatch flag is set
        if (Boolean.TRUE.equals(inWork.getAttribute("workIsItvDispatch"))) {
            agvMove.setStatus(new AhtMoveStatus("Dispatched"));
        }

        if (WiMoveStageEnum.CARRY_UNDERWAY.equals(moveStage)) {
            agvMove.setStatus(new AhtMoveStatus("Carried"));
        }
        
        // The iTV WA was completed when the listed WA states are true. If there is no WA - it was completed
        if (AgvModelHelper.AGV_COMPLETE_STAGES.contains(moveStage)) {
            if (inWork.getTransportAssignment() != null && !inWork.getTransportAssignment().isCompleted()) {
                agvMove.setStatus(new AhtMoveStatus("Carried"));
            } else {
                agvMove.setStatus(new AhtMoveStatus("Complete"));
            }
        }

        if (WiSuspendStateEnum.SUSPEND.equals(inWork.getAttribute("workSuspendState"))) {
            agvMove.setStatus(new AhtMoveStatus("Suspended"));
        }

        // Check for possible companion carry movement based on assigned agv or momory
        SimAssignment primaryAssignment = inWork.getTransportAssignment();
        
        // The job key comes from this work's own assignment before any twin substitution below, so
        // a twin's assignment can only affect the Protected status, never the job key.
        String jobGKey = primaryAssignment != null ? primaryAssignment.getId() : null;

        // If this work has a twin assigned then arbitrarily choose one as primary and link the other
        // This doesn't actually affect problem analysis as one also needs to know relative move order between related moves
        // and each relationship is symmetric
        // TODO: It would be preferable to have the concept of more than one assignment per move so that
        // both relationship are made explicit.
        SimWork twinWork = inWork.getTwinCompanion();
        if (twinWork != null) {
            agvMove.addRelatedMoveKey(twinWork.getId());
            SimAssignment twinAssignment = twinWork.getTransportAssignment();
            // Give twin's assignment the nod if primary is null or complete
            if (primaryAssignment == null || (twinAssignment != null && twinAssignment != primaryAssignment && !twinAssignment.isCompleted())) {
                primaryAssignment = twinAssignment;
            }
       }

        agvMove.setRelativeMoveOrder((Long) inWork.getAttribute("workItvDispatchOrder"));

        agvMove.setJobGKey(jobGKey);

        IAhtDriveStage driveStage = AhtDriveStage.DELIVER_STAGE;
        if (WiMoveKindEnum.VeslDisch.equals(moveKind) || WiMoveKindEnum.RailDisch.equals(moveKind)) {
            driveStage = AhtDriveStage.RECEIVE_STAGE;
        }

        // TODO: Might need to be more nuanced; if it's on a TZ and ...
        Date emt = inferCraneEMT(inWork, driveStage);
        if (emt != null) {
            agvMove.setEstimatedCraneMoveTime(driveStage, emt);
            updateAgvMoveIntendedCrane(agvMove, driveStage, inWork);
        }

        // If the WA and Cnaircelable floags indicate that it's not cancellable then mark it as protected
        if (primaryAssignment != null && !primaryAssignment.isCancellable()) {
            agvMove.setStatus(new AhtMoveStatus("Protected"));
        }
        
        LOGGER.debug("AhtMove were created (for WorkInstruction): " + agvMove);
        LOGGER.debug("Estimated move time: " + agvMove.getEstimatedCraneMoveTime());

        return agvMove;
    }

    /**
     * An EMT is inferred only when the unit currently sits on a TZ block. For the Fetch stage it
     * is the end time of a completed previous work. Otherwise it is the end time of a next work
     * that has left PLANNED. In every other case the result is null.
     */
    private Date inferCraneEMT(@NotNull SimWork inAgvWi, IAhtDriveStage inStage) {
        final Date mvhsStamp;
        // Could the partial location be a TZ? e.g. TP, ITV or BAY
        SimBin lastPos = inAgvWi.getUnit().getLocation() != null ? inAgvWi.getUnit().getLocation().getBlock() : null;
        if (lastPos != null && lastPos.isTZ()) {
            // Previous move could indicate Put completion or next move Fetch confirmation
            if ("Fetch".equals(inStage.getNameKey())) { //AhtDriveStages.FETCH
                SimWork previousWi = inAgvWi.getPrevious();
                // If there is a previous iTV Work, which is complete then it's completion time could be the EMT
                if (previousWi != null && previousWi.isComplete()) {
                    // A completed previous work is expected to have a CHE assignment with an end
                    // time, since both are dereferenced without a check.
                    mvhsStamp = getAbsoluteTime(previousWi.getCheAssignment().getEndTime().intValue());
                } else {
                    mvhsStamp = null;
                }
            } else {
                SimWork nextWi = inAgvWi.getNext();
                // If there is a next iTV Work, which is not planned then the presence of ascWi could lock down
                // Land-lock the previous move.
                // Land-lock: like atomic but meaning on land
                if (nextWi != null && !WiMoveStageEnum.PLANNED.equals(nextWi.getMoveStage())) {
                    // The next work's CHE assignment and end time are likewise dereferenced
                    // without a null check.
                    mvhsStamp = getAbsoluteTime(nextWi.getCheAssignment().getEndTime().intValue());
                } else {
                    mvhsStamp = null;
                }
            }
        } else {
            mvhsStamp = null;
        }
    
        return mvhsStamp;
    }
    
    /**
     * Update the AhtMove Intended Crane itf crane information is available.
     *
     * @param inOutAgvMove AhtMove to update
     * @param inCraneMoveStage Get/Receive
     * @param inWorkInstruction SimWork to source Asc info from if necessary
     */
    protected void updateAgvMoveIntendedCrane(AhtMove inOutAgvMove,
                                              IAhtDriveStage inCraneMoveStage,
                                              SimWork inWorkInstruction){

        // The attribute crane key is applied first. An ASC assignment found below may then
        // overwrite the key for its own stage.
        Serializable craneKey = (Serializable) inWorkInstruction.getAttribute("unitAssignedCrane");
        if (craneKey != null) {
            inOutAgvMove.setIntendedCraneGkey(inCraneMoveStage, craneKey);
        }
        
        SimWork ascWork = null;
        SimAssignment ascWa = null;
        
        if (inWorkInstruction.getPrevious() != null) {
            ascWork = inWorkInstruction.getPrevious();
        }

        // When both neighbours exist, the next work overrides the previous one as the source of
        // the ASC assignment.
        if (inWorkInstruction.getNext() != null) {
            ascWork = inWorkInstruction.getNext();
        }
        
        if(ascWork != null){
            ascWa = ascWork.getCheAssignment();
        }

        IAhtDriveStage ascStage = null;
        CheJobStepStateEnum ascMoveStepType = null;
        Serializable ascCranePrimaryKey = null;

        if (ascWa != null) {
            ascCranePrimaryKey = ascWa.getChe().getKey();

            // If it's a Load then its part of a Get move for the iTV
            if (WaMovePurposeEnum.TRANSFER_OUT.equals(ascWa.getMovePurpose()) 
                || WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(ascWa.getMovePurpose())) {
                ascStage = AhtDriveStage.RECEIVE_STAGE;
                ascMoveStepType = CheJobStepStateEnum.LADENATROW;

            } else if (WaMovePurposeEnum.TRANSFER_IN.equals(ascWa.getMovePurpose()) 
                       || WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(ascWa.getMovePurpose())) {
                ascStage = AhtDriveStage.DELIVER_STAGE;
                ascMoveStepType = CheJobStepStateEnum.EMPTYATROW;
            } // TODO step corresponds to Land; both to Sea and a yard location. Doesn't distiguish

            if (ascMoveStepType != null) {
                Long time = null;
                // A completed step's actual end time is preferred. Otherwise the projected step is
                // used, and its estimated start time supplies the time.
                SimJobStep ascStep = ascWa.getCompletedStep(ascMoveStepType.getName());
                if (ascStep == null) {
                    ascStep = ascWa.getProjectedStep(ascMoveStepType.getName());
                } else {
                    time = ascStep.getActualEndTime();
                }

                if (ascStep != null && ascStage != null && ascCranePrimaryKey != null) {
                    // If the Asc Step has an actual end time then treat it as committed
                    time = (time == null) ? ascStep.getEstimatedStartTime() : time;
                    // Interpret the time and set the Intended Crane details
                    inOutAgvMove.setEstimatedCraneMoveTime(ascStage, getAbsoluteTime(time.intValue()));
                    inOutAgvMove.setIntendedCraneGkey(ascStage, ascCranePrimaryKey);
                }
            }
        }
    }

    /**
     * Finds the Asc location associated with the TZ waypoints.
     *
     * @param inTzBins Map of positions to SimBin for trasnfer zones
     *
     * @return id of the first matching Asc location, or an empty string if none matches
     *
     */
    private String findCheForTz(Map<ZoneLocationGroupType, SimBin> inTzBins){
        // Returns the id of the first ASC-assigned location found among the TZ bins, following the
        // order of getChes. This is a location id, not a CHE id.
        for(SimChe che : _worldModel.getChes()){
            if(che.isAsc()){
                for(SimBin cheLocation : che.getAssignedLocations()){
                    if(inTzBins.values().contains(cheLocation)){
                       return cheLocation.getId();
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * find the QC id via SimWork
     *
     * @param inWork SimWork
     */
    private static String findQcId(SimWork inWork) { 
        // Returns null when the work has no queue, POW or crane CHE.
        if((inWork.getQueue()!= null && inWork.getQueue().getPow()!=null) && (inWork.getQueue().getPow().getCraneChe()!=null)){
            SimChe craneChe = inWork.getQueue().getPow().getCraneChe();
            if (craneChe != null) {
                return craneChe.getId();
            }
        }
        return null;
    }
    
    /**
     * A reposition becomes a Park move. Its start is the ASC's current location rather than the
     * reposition's from-location.
     */
    protected IAhtMove createAgvMove(SimReposition inReposition) {
        // Park move in agvmodel
        IAhtMove agvMove = new AhtMove(inReposition.getId(), inReposition.getId(), new AhtInstructionType("Park"));

        // Get possible starting and ending bins for the move
        IAhtWaypoint startWaypoint = null;
        IAhtWaypoint endWaypoint = null;
        LOGGER.debug(inReposition.getId() + " : startPos: " + inReposition.getFromLocation());
        LOGGER.debug(inReposition.getId() + " : endPos: " + inReposition.getToLocation());

        // Start waypoint is relative to ASC from which the park move was created
        SimBin startBin = inReposition.getCheAssignment().getChe().getLocation();
        startWaypoint = createAgvWaypoint(startBin, startBin.isSynchronousBin());

        // End waypoint is the location within the block where the asc left the agv
        SimBin endBin = inReposition.getToLocation();
        // With no to-location, the end waypoint reuses the start waypoint, so the park move starts
        // and ends at the same place.
        endWaypoint = inReposition.getToLocation() == null ? startWaypoint : createAgvWaypoint(endBin, endBin.isSynchronousBin());

        LOGGER.debug("Setting START waypoint for move: " + agvMove.getNameKey() + " - " + startWaypoint);
        LOGGER.debug("Setting END waypoint for move: " + agvMove.getNameKey() + " - " + endWaypoint);

        if (startWaypoint != null) {
            agvMove.setStartWaypoint(startWaypoint);
        } else {
            LOGGER.warn("Could not create a waypoint for the start position " + inReposition.getFromLocation());
        }
        
        if (endWaypoint != null) {
            agvMove.setEndWaypoint(endWaypoint);
        } else {
            LOGGER.warn("Could not create a waypoint for the end position " + inReposition.getToLocation());
        }
        
        Serializable jobGKey = inReposition.getCheAssignment() != null ? inReposition.getCheAssignment().getId() : null;
        agvMove.setJobGKey(jobGKey);
        
        //TODO: pull string values out into meaningful constants
        agvMove.setMoveKind(new MoveKind("YARD"));
        // The Put-stage EMT is pinned to the snapshot time, so the park move counts as due now.
        agvMove.setEstimatedCraneMoveTime(new AhtDriveStage("Put"), _snapshotTime);

        DriveInstructionStatusEnum repositionStatus = (DriveInstructionStatusEnum) inReposition.getAttribute("repositionStatus");
        // Any other status, including null, is treated as Suspended.
        if (DriveInstructionStatusEnum.PLANNED.equals(repositionStatus)){
            agvMove.setStatus(new AhtMoveStatus("Planned"));
        } else if (DriveInstructionStatusEnum.COMPLETE.equals(repositionStatus)){
            agvMove.setStatus(new AhtMoveStatus("Complete"));
        } else if (DriveInstructionStatusEnum.UNDERWAY.equals(repositionStatus)){
            agvMove.setStatus(new AhtMoveStatus("Dispatched"));
        } else {
            agvMove.setStatus(new AhtMoveStatus("Suspended"));
        }
        
        LOGGER.debug("AhtMove were created (for DriveInstruction): " + agvMove);
        
        return agvMove;
    }
    
    /**
     * Builds a worker for one AGV. Start and last-known times default to the snapshot time when
     * the current assignment gives none.
     */
    protected IAhtWorker createAgvWorker(SimChe inAgv){
        AhtWorker agvWorker = new AhtWorker(inAgv.getId(), inAgv.getId());

        // Find the relevant locations
        agvWorker.setKinematicConstants(new AhtKinematicConstants(1.0, 2.0));
        SimBin lastKnownBin = inAgv.getLocation();
        if (lastKnownBin == null) {
            // An AGV with no location gets a placeholder bin, so waypoint creation always has a
            // bin.
            lastKnownBin = new SimBin("UNKNOWN");
        }
        
        SimAssignment currentAssignment = inAgv.getCurrentAssignment();
        SimBin startBin = currentAssignment != null ? currentAssignment.getOrigin() : null;
        
        // Scheduler still requires a startTime as the first option to create PartialRoutes & PartialMoves
        if (startBin == null) {
            startBin = lastKnownBin;
        }
        
        // If the worker is in a TOSHIP step then it's start location is the related QC TZ
        if (Boolean.TRUE.equals(startBin.getAttribute("isVessel")) && currentAssignment != null) {
            // For a vessel start, this requires the current assignment to have at least one
            // assigned work. The first one's queue location is used.
            startBin = currentAssignment.getAssignedWork().get(0).getQueue().getLocation();
        }
        
        IAhtWaypoint lastWaypoint = createAgvWaypoint(lastKnownBin, lastKnownBin.isSynchronousBin());
        IAhtWaypoint startWaypoint = createAgvWaypoint(startBin, startBin.isSynchronousBin());

        LOGGER.debug("Setting LAST waypoint for Worker: " + agvWorker.getNameKey() + " - " + lastWaypoint);
        agvWorker.setLastKnownWaypoint(lastWaypoint);
        LOGGER.debug("Setting START waypoint for Worker: " + agvWorker.getNameKey() + " - " + startWaypoint);
        agvWorker.setStartWaypoint(startWaypoint);
        
        String stepId = "IDLE";
        if (currentAssignment != null) {
            stepId = currentAssignment.getCurrentStep().getStepId();
            // At the parallel buffer, the step id is remapped by the first assigned work's move
            // kind. Kinds other than vessel load and discharge keep the step id unchanged.
            if (CheJobStepStateEnum.ATPARALLELBUFFER.getKey().equals(stepId)) {
                WiMoveKindEnum moveKind =  (WiMoveKindEnum) currentAssignment.getAssignedWork().get(0).getAttribute("workMoveKind");
                if (WiMoveKindEnum.VeslLoad.equals(moveKind)) {
                    stepId = CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey();
                }
                if (WiMoveKindEnum.VeslDisch.equals(moveKind)) {
                    stepId = CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey();
                }
            }
        }
        agvWorker.setJobStepType(new AhtJobStepType(stepId));
        // The QC transfer type always requests synchronous transfer, whatever the bin.
        agvWorker.setTransferTypeAtQc(QueueServerClass.getSynchronousTransferTypeRequest(true));
        
        if (currentAssignment != null && currentAssignment.getEndTime() != null) {
            // Assignment times are seconds relative to _startTime.
            agvWorker.setStartTime(getAbsoluteTime(currentAssignment.getEndTime().intValue()));
        } else {
            agvWorker.setStartTime(_snapshotTime);
        }
        
        if (currentAssignment != null && currentAssignment.getLastTime() != null) {
            agvWorker.setLastKnownTime(getAbsoluteTime(currentAssignment.getLastTime().intValue()));
        } else {
            agvWorker.setLastKnownTime(_snapshotTime);
        }
        
        LOGGER.debug("AhtWorker were created:  " + agvWorker);
        return agvWorker;
    }
    
    /**
     * If the bin is itself a TZ, every association of its block maps to the bin itself, with no
     * filtering. Otherwise only associations that pass both the preferred TZ type and the allowed
     * move kinds are kept, each mapped to its transfer bin. The result is an EnumMap, so ROWLOW
     * and ROWHIGH both land on WATERSIDE and the later one in iteration order wins. The map is
     * empty when nothing matches.
     */
    public static Map<ZoneLocationGroupType, SimBin> findRelevantAssociatedTZs(SimBin inBin, WiMoveKindEnum inMoveKind,
                                                                               TransferLocationEnum inTZType){
        Map<ZoneLocationGroupType, SimBin> returnMap = new EnumMap<ZoneLocationGroupType, SimBin>(ZoneLocationGroupType.class);

        if(Boolean.TRUE.equals(inBin.getAttribute("isTz"))){
            SimBin tzBin = inBin.getBlock();
            for(SimTransferZoneAssociation tza : tzBin.getTransferZoneAssociations()){
                returnMap.put(getTransferZonePositionType(tza.getAssociationType()), inBin);
            }
            return returnMap;
        }

        SimBin blockBin = inBin.getBlock();
        Set<SimTransferZoneAssociation> tzaList = blockBin.getTransferZoneAssociations();
        if (!tzaList.isEmpty()) {
            for (SimTransferZoneAssociation tza : tzaList) {
                if (isTZARelevant(tza, inTZType) && isTZARelevant(tza, inMoveKind)) {
                    blockBin = tza.getTransferBin();
                    returnMap.put(getTransferZonePositionType(tza.getAssociationType()), blockBin);
                }
            }
        }

        return returnMap;
    }

    public Map<ZoneLocationGroupType, IAhtWaypoint> createTZWaypoint(Map<ZoneLocationGroupType, SimBin> inBins){
        Map<ZoneLocationGroupType, IAhtWaypoint> relevantTZs = new EnumMap<>(ZoneLocationGroupType.class);
        for(Map.Entry<ZoneLocationGroupType, SimBin> bin : inBins.entrySet()){
            // The result is keyed by the waypoint's own transfer position type, not by the input
            // key, so two input entries that resolve to the same type collapse into one.
            IAhtWaypoint waypoint = createAgvWaypoint(bin.getValue(), bin.getValue().isSynchronousBin());
            if (waypoint != null) {
                relevantTZs.put(waypoint.getTransferPositionType(), waypoint);
            }
        }
        return relevantTZs;
    }

    /**
     * With no TZs this returns null. With exactly one, that TZ waypoint is reused. With several, a
     * new waypoint is built for the location itself, and its synchronicity is taken from the first
     * TZ in EnumMap order.
     */
    public IAhtWaypoint selectAgvWaypoint(SimBin inLocation, Map<ZoneLocationGroupType, IAhtWaypoint> inTzs){
         if (!inTzs.isEmpty()) {
             if(inTzs.size() > 1){
                 return createAgvWaypoint(inLocation, inTzs.values().iterator().next().getTransferType().isSynchronous());
             } else {
                 return inTzs.values().iterator().next();
             }
         }
         return null;
    }
    /**
     * Parallel-buffer bins ("isPb") are used as they are; any other bin is replaced by its block.
     * A QC TZ becomes QUAY_CRANE. An automatic RMG bin or a TZ becomes YARD_TZ, typed by its first
     * association. A vessel bin becomes BOLLARD at the bay's bollard. Anything else stays
     * UNDEFINED, UNSPECIFIED and NONE.
     */
    public IAhtWaypoint createAgvWaypoint(SimBin inBin, boolean inIsSynchronousBin){
        SimBin theBlock = inBin;

        if (!Boolean.TRUE.equals(inBin.getAttribute("isPb"))){
            theBlock = inBin.getBlock();
        }
        AhtWaypointTypeEnum waypointType = AhtWaypointTypeEnum.UNDEFINED;
        ZoneLocationGroupType positionType = ZoneLocationGroupType.UNSPECIFIED;
        TransferLocationEnum transferLocation = TransferLocationEnum.NONE;
        // Get preferred transfer type based on bin synchronicity
        QueueServerClass preferredTransferType = inIsSynchronousBin
                ? QueueServerClass.getSynchronousTransferType()
                : QueueServerClass.getAsynchronousTransferType();

        // If it's a QC TZ then choose agv queue by preference (e.g. protect from GC/POW move combo)
        if (Boolean.TRUE.equals(inBin.getAttribute("isTz")) && isQcTz(inBin)) {
            waypointType = AhtWaypointTypeEnum.QUAY_CRANE;
         // Agv Bin (for iGc) as origin or destination
        }
        else if (inBin.isAutomaticRMG() || inBin.isTZ()) {
            //If Auto RMG bin, find the TZ and get the association type
            if (inBin.isAutomaticRMG()){
                //TODO: this is to get the association type. Save the association type on Che or on SimBin for RMG block
                for(SimTransferZoneAssociation tza : theBlock.getTransferZoneAssociations()){
                    // Every association whose transfer bin allows a vessel load or discharge
                    // replaces the block, so the last such association in set order decides.
                    List<WiMoveKindEnum> mkas = (List<WiMoveKindEnum>) tza.getTransferBin().getAttribute("tzaMoveKindsAllowed");
                    if(mkas != null && !mkas.isEmpty()){
                        if (mkas.contains(WiMoveKindEnum.VeslDisch) || mkas.contains(WiMoveKindEnum.VeslLoad)) {
                            theBlock = tza.getTransferBin();
                        }
                    }
                }
            }
            // The block must have at least one transfer zone association, otherwise
            // iterator().next() throws NoSuchElementException.
            SimTransferZoneAssociation.AssociationType associationType = theBlock.getTransferZoneAssociations().iterator().next().getAssociationType();

            waypointType = AhtWaypointTypeEnum.YARD_TZ;
            transferLocation = TransferLocationEnum.getEnum(associationType.name());
            positionType = getTransferZonePositionType(associationType);
        }
        else if (Boolean.TRUE.equals(inBin.isVessel())) {  // Boolean to make Findbugs happy
            // Physical bollard position is defing next to a bay
            waypointType = AhtWaypointTypeEnum.BOLLARD;
            theBlock = inBin.getVesselBayBollard();
        }
        // TODO Handle Rail.

        // Only set the transfer type (and associated synch vs asynch property) on Agv location
        SimBeanBackedAhtWaypoint agvWaypoint = new SimBeanBackedAhtWaypoint(theBlock.getId(), waypointType, positionType, 
                transferLocation, theBlock, preferredTransferType);
        LOGGER.debug("AhtWaypoint were created:  " + agvWaypoint); 
        return agvWaypoint;
    }
    
    /**
     * True if any POW whose crane is flagged "isQc" has a "powCraneTz" equal to this bin. All POWs
     * are scanned, even after a match is found.
     */
    private boolean isQcTz(SimBin inTransferZone) {
        boolean result = false;
        for (SimPOW pow : _worldModel.getPOWs()) {
            if (pow.getCraneChe() != null && Boolean.TRUE.equals(pow.getCraneChe().getAttribute("isQc")))  {
                SimBin cranePowTz = (SimBin) pow.getAttribute("powCraneTz");
                if (cranePowTz != null && inTransferZone.equals(cranePowTz)) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * Calculates the latest fetch time of a yard move from the sequence of the work.
     *
     * @param inWork SimWork whose sequence is used
     */
    public static Date getLatestFetchTime(SimWork inWork) {
        return AgvModelHelper.calculateLatestFetchTimeForYardMove(Long.valueOf(inWork.getSequence()));
   }

    /**
     * ROW associations map to WATERSIDE, COL associations to CANTILEVER, and any other type
     * defaults to WATERSIDE.
     */
    private static ZoneLocationGroupType getTransferZonePositionType(SimTransferZoneAssociation.AssociationType inAssociationType){
        //Getting the position type
        ZoneLocationGroupType positionType;
        switch(inAssociationType){
        case ROWLOW:
            positionType = ZoneLocationGroupType.WATERSIDE;
            break;
        case ROWHIGH:
            positionType = ZoneLocationGroupType.WATERSIDE;
            break;
        case COLLOW:
            positionType = ZoneLocationGroupType.CANTILEVER;
            break;
        case COLHIGH:
            positionType = ZoneLocationGroupType.CANTILEVER;
            break;
        default:
            positionType = ZoneLocationGroupType.WATERSIDE;
            break;
        }
        return positionType;
    }
    
    private static boolean isTZARelevant(SimTransferZoneAssociation inTza, TransferLocationEnum inTZType){
        // A null or NONE preference accepts every association.
        if(inTZType != null && !inTZType.equals(TransferLocationEnum.NONE)){
            return inTZType.equals(TransferLocationEnum.getEnum(inTza.getAssociationType().name()));
        }

        return true;
    }
    
    private static boolean isTZARelevant(SimTransferZoneAssociation inTza, WiMoveKindEnum inMoveKind){
         // Every association reaching here must carry a "tzaMoveKindsAllowed" list, since it is
         // used without a null check.
         List<WiMoveKindEnum> moveKindsAllowed = (List<WiMoveKindEnum>)inTza.getAttribute("tzaMoveKindsAllowed");
         return moveKindsAllowed.contains(inMoveKind);
    }
    
    public List<SimPOW> getPowsForPool(SimPool inPool) {
        List<SimPOW> matchingPows = new ArrayList<>();
        Collection<SimPOW> pows = _worldModel.getPOWs();
        for (SimPOW pow : pows) {
            if (inPool.equals(pow.getPool())) {
                matchingPows.add(pow);
            }
        }
        return matchingPows;
    }
    
    /**
     * Only work that filterWork does not exclude is collected, grouped by POW and then by queue
     * order.
     */
    public List<SimWork> collectWorkForPows(List<SimPOW> inPows) {
        List<SimWork> workList = new ArrayList<>();
        for (SimPOW pow : inPows) {
            for (SimWorkQueue queue : pow.getWorkQueues().values()) {
                for (SimWork work : (queue.getWork())) {
                    if (!filterWork(work)) {
                        workList.add(work);
                    }
                }
            }
        }
        return workList;
    }
    
    /**
     * Retrieves the maximum time (in seconds) from a 'now' snapshot time to which the scheduler will look over
     *
     * @param inConfigurationProvider IAhtSchedulerConfigurationProvider
     */
    protected int getMaxTimeWindowSecs(IAhtSchedulerConfigurationProvider inConfigurationProvider) {
        // The window is the largest total period duration over these move kinds. For example,
        // 3600, 7200 and 1800 seconds give 7200.
        String[] moveKindNames = {
                "LOAD",
                "DSCH",
                "YARD"
        };

        int maxDuration = Integer.MIN_VALUE;

        for (String moveKindName : moveKindNames) {
            maxDuration = Math.max(maxDuration, inConfigurationProvider.getTotalPeriodDurationForMoveKind(moveKindName));
        }

        return maxDuration;
    }

    /**
     * Returns true when the work should be excluded. Work is kept only if its stage is valid, it
     * is iTV-dispatched, or its transport WA is incomplete, and its EMT, if set, is strictly before
     * snapshot time plus the scheduler window. An EMT equal to the cutoff is excluded.
     */
    protected boolean filterWork(SimWork inWork) { 
        boolean filterWork = true;                   
        WiMoveStageEnum moveStage = (WiMoveStageEnum)inWork.getAttribute("workMoveStage");
        Boolean itvDispatchState = (Boolean) inWork.getAttribute("workIsItvDispatch");


        if (isMoveStageValid(moveStage) || Boolean.TRUE.equals(itvDispatchState) || isItvWaStatusValid(inWork)) {
            // Filter moves based a cutoff time
            Date emtCutoff = getSnapshotTime(getMaxTimeWindowSecs(_configProvider));
            Date workEmt = (Date) inWork.getAttribute("workEstimatedMoveTime");
            if (workEmt == null || emtCutoff.after(workEmt)) {
                filterWork = false;
            } else {
                LOGGER.debug(String.format("Move %s is past EMT cut-off & is filtered; cut-off=%s, EMT=%s", inWork.getId(),
                        emtCutoff, inWork.getAttribute("workEstimatedMoveTime")));
            }
        } else {
            LOGGER.debug(String.format("Not a valid move stage for Agv scheduler, move is filtered; Id=%s, Stage=%s", 
                    inWork.getId(), inWork.getAttribute("workMoveStage")));
        }

        return filterWork;
    }

    /**
     * @param inMoveStage WiMoveStageEnum
     *
     * @return true if none, planned, fetch-underway, carry-ready or carry-underway
     */
    protected boolean isMoveStageValid(WiMoveStageEnum inMoveStage) {
        // exclude very unlikely stages for Agv scheduling
        return WiMoveStageEnum.NONE.equals(inMoveStage) 
        || WiMoveStageEnum.PLANNED.equals(inMoveStage)
        || WiMoveStageEnum.FETCH_UNDERWAY.equals(inMoveStage) 
        || WiMoveStageEnum.CARRY_READY.equals(inMoveStage)
        || WiMoveStageEnum.CARRY_UNDERWAY.equals(inMoveStage);
    }
    
    /**
     * @param inWork  SimWork
     *
     * @return true if the transport assignment exists and has an incomplete status
     */
    protected boolean isItvWaStatusValid(SimWork inWork){
        SimAssignment wa = inWork.getTransportAssignment();
        return wa != null && WorkAssignment.INCOMPLETE_WA_STATUS_SET.contains(wa.getAttribute("assignmentStatus"));
    }

    /**
     * Converts seconds relative to the simulation start into a Date. For example, a start of
     * 10:00:00 plus 90 gives 10:01:30, and negative values move earlier.
     */
    protected Date getAbsoluteTime(int inRelativeTimeSeconds){
        Calendar myCal = Calendar.getInstance();
        myCal.setTime(_startTime);
        myCal.add(Calendar.SECOND, inRelativeTimeSeconds);
        return myCal.getTime(); 
    }

    /**
     * Same conversion, but relative to the snapshot time, which is used for the EMT cutoff.
     */
    protected Date getSnapshotTime(int inRelativeTimeSeconds){
        Calendar myCal = Calendar.getInstance();
        myCal.setTime(_snapshotTime);
        myCal.add(Calendar.SECOND, inRelativeTimeSeconds);
        return myCal.getTime();
    }

    /**
     * @param inWork SimWork
     *
     * @return True if this SimWork is not a Yard Move or if it is a Yard Move then both location must not belong to the same
     * block.
     */
    protected boolean considerWork(SimWork inWork) {

        boolean considerWork = false;

        if (inWork == null) {
            return false;
        }

        if (inWork.getFromLocation() != null && inWork.getToLocation() != null) {
            if (WiMoveKindEnum.YardMove.equals(inWork.getAttribute("workMoveKind")) 
                    || WiMoveKindEnum.YardShift.equals(inWork.getAttribute("workMoveKind"))) {
                considerWork = !locationsInSameBlock(inWork.getFromLocation(), inWork.getToLocation());
                if (!considerWork) {
                    LOGGER.debug("WorkInstruction was filtered out for Yard Move: " + inWork);
                }
            } else if (WiMoveKindEnum.VeslDisch.equals(inWork.getAttribute("workMoveKind"))) {
                considerWork = (inWork.getToLocation() != null);
                if (!considerWork) {
                    LOGGER.debug("WorkInstruction was filtered out for Vessel Discharge: " + inWork);
                }
            } else if (WiMoveKindEnum.VeslLoad.equals(inWork.getAttribute("workMoveKind"))) {
                considerWork = (inWork.getFromLocation() != null);
                if (!considerWork) {
                    LOGGER.debug("WorkInstruction was filtered out for Vessel Load: " + inWork);
                }
            } else if (WiMoveKindEnum.RailDisch.equals(inWork.getAttribute("workMoveKind"))) {
                considerWork = (inWork.getToLocation() != null);
                if (!considerWork) {
                    LOGGER.debug("WorkInstruction was filtered out for Rail Discharge: " + inWork);
                }
            } else if (WiMoveKindEnum.RailLoad.equals(inWork.getAttribute("workMoveKind"))) {
                considerWork = (inWork.getFromLocation() != null);
                if (!considerWork) {
                    LOGGER.debug("WorkInstruction was filtered out for Rail Load: " + inWork);
                }
            } else {
                LOGGER.debug("WorkInstruction was filtered out for un-matching Move Kind: " + inWork + " : " 
                        + inWork.getAttribute("workMoveKind"));
            }
        }
        return considerWork;
    }

    private static boolean locationsInSameBlock(SimBin inFromLocation, SimBin inToLocation) {
        return inFromLocation.getBlock().equals(inToLocation.getBlock());
    }

    /**
     * Repositions are gathered from the current assignment first and then from pending ones.
     * Duplicates are not removed.
     */
    protected List<SimReposition> collectRepositions(Collection<SimChe> inChes) {

        List<SimReposition> repositions = new ArrayList<>();
        for (SimChe che : inChes) {
            SimAssignment currentAssignment = che.getCurrentAssignment();
            if (currentAssignment != null) {
                repositions.addAll(currentAssignment.getAssignedRepositions());
            }
            for (SimAssignment pendingAssignment : che.getPendingAssignments()) {
                repositions.addAll(pendingAssignment.getAssignedRepositions());
            }
        }
        return repositions;
    }

    /**
     * Find the SimWork representing the second leg of a carry move if any
     *
     * @param inWork Work to find a twin of
     *
     * @return SimWork representing the other leg if any else null
     */
    protected SimWork findScheduledTwinCarryCompanion(SimWork inWork) {
        SimWork twin = inWork.getTwinCompanion();
        if (twin != null) {
            return twin;
        }

        // Otherwise, see if there's an existing assignment with 2 elements; if more then it's not clear which 
        // is the companion so must boil the ocean
        SimAssignment agvAssignment = inWork.getTransportAssignment();
        if (agvAssignment != null) {
            List<SimWork> assignedWork = agvAssignment.getAssignedWork();
            if (assignedWork.size() < 2 ) {
                return null;
            } else if (assignedWork.size() == 2) {
                for (SimWork work : assignedWork) {
                    if (!work.equals(inWork)) {
                        return work;
                    }
                }
            } else {
                LOGGER.warn("More than 2 SimWork assigned to " + agvAssignment.toString());
            }
        }
        return null;
    }
    
    private static final Logger LOGGER = Logger.getLogger(BaseAgvSchedulerSimModelReader.class);
    
    /**
     * This provider supplies the EMT cutoff window used by filterWork.
     */
    protected IAhtSchedulerConfigurationProvider _configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
    
}
