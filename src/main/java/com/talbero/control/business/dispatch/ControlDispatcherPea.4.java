package com.talbero.control.business.dispatch;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlDispatcherPea
		extends BaseSessionPea
		implements IControlDispatcher {

    private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

    private List<Long> _srvEvntTypeListDspt;
    private List<Long> _srvEvntTypeListRejectAbrt;
	private List<Long> _srvEvntTypeListToAcknowledgeOnDisp;

	/**
	 * Dispatches a pending work assignment to its CHE.
	 *
	 * For a WOWI assignment the drive instruction is dispatched. Otherwise each WI is decked, saved and validated;
	 * a validation failure returns a result carrying the violation's message key. After all WIs pass, their dispatch
	 * fields are updated and the WA status is advanced.
	 */
	@NotNull
	DispatchResult dispatchPendingWorkAssignment(@NotNull WorkAssignment inWorkAssignment, TransferZoneRedeckingPreference inTransferZoneRedeckingPreference) throws BizViolation {

		// A status other than PENDING_DISPATCH is only logged. Dispatch still goes ahead, so
		// callers must not rely on this method to filter out assignments that are already
		// dispatched.
		if (inWorkAssignment.getWorkassignmentStatusEnum() != WaStatusEnum.PENDING_DISPATCH) {
			LOGGER.warn("expected " + WaStatusEnum.PENDING_DISPATCH.getName() + ", saw "
							+ inWorkAssignment.getWorkassignmentStatusEnum().getName() + " during pending-dispatch of "
							+ inWorkAssignment.describeWa());
		}

		Che che = inWorkAssignment.getWorkassignmentChe();
		che.setCheTimeDispatch(new Date());
		boolean hasWorkInstructions = false;
		List<WorkInstruction> workInstructions = null;
		boolean hasDriveInstruction = false;
		DriveInstruction driveInstruction = null;
		// Only one of the two flags can become true: a WOWI assignment is looked up by drive
		// instruction, any other by its WIs.
		if(inWorkAssignment.isWorkAssignmentWowi()) {
			driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(inWorkAssignment);
			if(driveInstruction != null) {
				hasDriveInstruction = true;
			}
		} else {
			workInstructions = getControlFinder().findWisForWaOrWaChe(inWorkAssignment);
			if(workInstructions != null && !workInstructions.isEmpty()) {
				hasWorkInstructions = true;
			}
		}
		// An empty or null WI list, or a missing drive instruction, fails with the CHE short name
		// as the message argument.
		if (!hasWorkInstructions && !hasDriveInstruction) {
			throw BizViolation.create(ControlPropertyKeys.DISPATCH_WORK_ASSIGNMENT_HAS_NEITHER_WORK_INSTRUCTIONS_NOR_DRIVE_INSTRUCTION, null, inWorkAssignment.getWorkassignmentChe().getCheShortName());
		}

		// Built before the branch because both the WI path and the drive-instruction path
		// acknowledge reject/abort events with this list. These fields are instance state, rebuilt
		// on each call before use.
		_srvEvntTypeListRejectAbrt = Arrays.asList(EventType
                                .resolveIEventType(EventEnum.CHE_ORDER_ABORT).getEvnttypeGkey(),
                        EventType.resolveIEventType(EventEnum.CHE_ORDER_REJECTION).getEvnttypeGkey()
                );

		if(hasWorkInstructions) {
			List<WorkInstruction> dispatchedWorkInstructions = new ArrayList<WorkInstruction>();
			int index = 0;
			for (WorkInstruction workInstruction : workInstructions) {
				CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(workInstruction.getWiUyv().getUyvGkey(), workInstruction.getWiToPosition()
						, getQueueServerClassFor(workInstruction.getWiUyv().getUyvUfv().getUfvYardStowageType()));
                cheUnitAssignment.setTransferZoneRedeckingPreference(inTransferZoneRedeckingPreference);
				WorkInstruction wi = null;
                // The index is incremented before refinement, so the first WI sees index==1. That
                // flag drives both the first-twin refinement and the transfer-zone redecking
                // preference passed on to the following assignment.
                ++index;
                try {
                    wi = performDeckingRefinement(che, cheUnitAssignment, index==1);
					setTzRedeckingPreferenceForSecondAssignment(cheUnitAssignment, (index==1));
                } catch (BizViolation bv){
                    // Only a "no solutions for first twin" violation on an ASH CHE falls back to
                    // second-twin refinement. Every other violation, and every other CHE kind,
                    // propagates unchanged.
                    if(!bv.getMessageKey().equals(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_FOR_FIRST_TWIN) || !che.isCheOfKind(CheKindEnum.ASH)) {
                        throw bv;
                    }
					wi = performDeckingRefinementForSecondTwin(che, cheUnitAssignment, workInstruction);
                }
				// A WI that cannot be refined ends the whole dispatch with an empty result.
				// Earlier WIs of this loop have already been saved and flushed by then, and no WI
				// has its dispatch fields updated yet.
				if (wi == null) {
					LOGGER.warn("Unable to dispatch " + workInstruction.describeWi() + " to " + che);
					return new DispatchResult();
				}
				// The refined WI is saved and flushed before validation, so any query the
				// validations make sees its refined position.
				_hibernateApi.save(wi);
				_hibernateApi.flush();

				// There are two failure paths. A returned violation yields a result carrying its
				// message key, and the WA is left untouched. A thrown violation records error
				// details on the WA and a dispatch-error service event, then rethrows.
				try {
					BizViolation bv = performDispatchValidations(che, wi, inWorkAssignment);
					if (bv != null) {
						LOGGER.warn("Unable to dispatch " + workInstruction.describeWi() + ": " + bv.getLocalizedMessage());
						return new DispatchResult(inWorkAssignment.getWorkassignmentGkey(), bv.getMessageKey(), che.getCheKindEnum(), null);
					}
				} catch (BizViolation bv) {
					inWorkAssignment.setWorkassignmentErrorDetails(bv.getLocalizedMessage());
					String reason = ControlUtils.getReasonForDispatchValidationErrors(bv.getLocalizedMessage(), wi, inWorkAssignment);
					ControlUtils.recordServiceEventForDispatchErrors(che.getCheGkey().toString(),wi.getWiUfv().getUfvGkey(),wi.getWiGkey(), reason);
                    throw bv;
				}

				createOrUpdateJspOnDispatch(inWorkAssignment);

				includeWorkInstructionForDispatch(che, wi, dispatchedWorkInstructions);


                // Re-dispatching clears earlier reject/abort events on the WI and dispatch-error
                // events on its UFV for this CHE. It also acknowledges the event raised when the
                // WI was created for an unplanned discharge.
                acknowledgeServiceEventOnReDispatch(wi.getEntityName(), wi.getPrimaryKey(), _srvEvntTypeListRejectAbrt);
                UnitFacilityVisit ufv = wi.getWiUfv();
                _srvEvntTypeListDspt = Arrays.asList(EventType
						.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR).getEvnttypeGkey());
                acknowledgeServiceEventOnReDispatch(che, ufv.getEntityName(), ufv.getPrimaryKey(), _srvEvntTypeListDspt);

				_srvEvntTypeListToAcknowledgeOnDisp = Arrays.asList(EventType
						.resolveIEventType(EventEnum.WI_CREATED_FOR_UNPLANNED_DISCH).getEvnttypeGkey());
				acknowledgeServiceEventOnDispatch(wi.getEntityName(), wi.getPrimaryKey(), _srvEvntTypeListToAcknowledgeOnDisp);
			}
			// Dispatch fields are set only after every WI has passed refinement and validation. An
			// early return therefore leaves all WIs of the assignment without them.
			for(WorkInstruction wi : workInstructions) {
				updateWorkInstructionDispatchFields(wi, che, inWorkAssignment.getWorkassignmentMovePurposeEnum());
				if (che.isAutoTruck()) {
					setAutoTruckPosOnCheForOutboundWi(inWorkAssignment, wi);
				}
			}
            // The WA status is advanced once for the whole set of WIs, after all of them are
            // updated.
            advanceWaStatusAndRegisterDispatch(workInstructions, inWorkAssignment);
		} else {
			// The drive instruction is non-null here, because reaching this branch requires
			// hasDriveInstruction.
			performDispatchPendingWaForDriveDirection(che, driveInstruction, inWorkAssignment);
            acknowledgeServiceEventOnReDispatch(driveInstruction.getEntityName(), driveInstruction.getPrimaryKey(), _srvEvntTypeListRejectAbrt);
		}

		return new DispatchResult(inWorkAssignment.getWorkassignmentGkey(), null, che.getCheKindEnum(), null);
	}

	
	
	@Override
    public void rejectDispatch(@NotNull WorkAssignment inWorkAssignment, String inReason) throws BizViolation {
		// A null reason keeps whatever error details the WA already holds.
		if (inReason != null) {
			inWorkAssignment.setWorkassignmentErrorDetails(inReason);
		}
		// The WA is marked REJECTED before the rejection events are recorded for each instruction.
		// Instructions that are neither WIs nor drive instructions get no event.
		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.REJECTED);

        Che che = inWorkAssignment.getWorkassignmentChe();

        List<IJobStepModelInstruction> assignedInstructions = getControlFinder()
                .findJobStepModelInstructionsForWorkAssignment(inWorkAssignment);

        if (!assignedInstructions.isEmpty()) {

            for(IJobStepModelInstruction instruction : assignedInstructions){
                if (instruction instanceof WorkInstruction) {
                    WorkInstruction wi = (WorkInstruction) instruction;
                    String unitId = wi.getFieldString(ControlCompoundField.WI_UYV_UFV_UNIT_ID);
                    String reason = getReasonForAbortOrReject("Reject "+ che.getCheShortName() + ";" ,inReason, che.getCheShortName(), unitId, wi, inWorkAssignment);
                    InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, wi, EventType.resolveIEventType(EventEnum.CHE_ORDER_REJECTION), reason);
                }
                else if (instruction instanceof DriveInstruction) {
                    DriveInstruction di = (DriveInstruction) instruction;
                    String reason = getReasonForAbortOrReject("Reject "+ che.getCheShortName() + ";" ,inReason, che.getCheShortName(), null, di, inWorkAssignment);
                    InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, di, EventType.resolveIEventType(EventEnum.CHE_ORDER_REJECTION), reason);
                }
            }
        }

        Boolean isCheBeingConsideredLaden = isTheCheLaden(che);
        Boolean isPostPnRAutoShuttle = isCheAutoShuttleAbortedPastPnr(che);
        Boolean setSuspendAutoDispatchFlag = isCheBeingConsideredLaden && !isPostPnRAutoShuttle;
        // Auto dispatch stays suspended for a laden CHE unless it is an auto shuttle aborted past the PnR
        resetCheDispatchFields(che, setSuspendAutoDispatchFlag);

    }

    /**
     * Builds the text recorded with the rejection event. For example, "Reject C1;BLOCK B2; For
     * Container U1; WQ:Q1; WI Seq: 3; Description: r; WA Gkey/Number:42; Move Purpose: P". A null
     * reason or unit id appears as "null".
     */
    private String getReasonForAbortOrReject( String inAbortOrReject, String inReason, String inCheShortName, String inUnitId, IJobStepModelInstruction inInstruction,  WorkAssignment inWa) {
        String instruction = null;
        if(inInstruction instanceof WorkInstruction) {
            WorkInstruction wi = (WorkInstruction) inInstruction;
            // A WI without a to-position is reported with block "N/A" instead of failing.
            String blockName = wi.getWiToPosition() != null ? wi.getWiToPosition().getBlockName() : "N/A";
            instruction = "BLOCK " + blockName +"; For Container " + inUnitId + "; WQ:" + wi.getWiWorkQueue().getWqName() + "; WI Seq: " + wi.getWiSequence();
        }
        else if(inInstruction instanceof DriveInstruction) {
            instruction = " DriveInstruction to position:" + ((DriveInstruction) inInstruction).getDiPosition();
        }
        String reason = inAbortOrReject + instruction + "; Description: "+ inReason + "; WA Gkey/Number:" + inWa.getPrimaryKey()  + "; Move Purpose: "  + inWa.getWorkassignmentMovePurposeEnum().getName();
        return reason;

	}

    /**
     * Returns null unless the WA is still pending, has WIs, has no error details yet, belongs to
     * an AGV with a discharge, load or yard move, and a light-traffic parallel buffer slot is
     * found. Only the first WI decides eligibility and destination.
     */
    @Override
    @Nullable
    public WorkAssignment dispatchItvPrepositioningToBufferFor(@NotNull WorkAssignment inPendingWorkAssignment) throws BizViolation {
        if (!WaStatusEnum.PENDING_DISPATCH.equals(inPendingWorkAssignment.getWorkassignmentStatusEnum())) {
            LOGGER.warn("Ignoring attempt to preposition ITV for " + inPendingWorkAssignment.describeWa() + " since its status is beyond "
                    + "pending dispatch");
            return null;
        }

        List<WorkInstruction> wis = ControlUtils.listWisForWa(inPendingWorkAssignment);
        if(wis.isEmpty()) {
            LOGGER.warn("Ignoring attempt to preposition ITV for " + inPendingWorkAssignment.describeWa() + " since there are no WIs "
                    + "associated with it");
            return null;
        }

        Che agv = inPendingWorkAssignment.getWorkassignmentChe();
        WorkInstruction wi = wis.get(0);

        if (CheKindEnum.AGV.equals(agv.getCheKindEnum()) &&
                (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind()) ||
                        WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()) ||
                        WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind()))) {

            //Parking order is already dispatched for this AGV
            if (inPendingWorkAssignment.getWorkassignmentErrorDetails() != null) {
                LOGGER.debug("Ignoring attempt to reposition ITV [" + inPendingWorkAssignment.getWorkassignmentChe() + "] for WorkAssignment [" + inPendingWorkAssignment.describeWa() +
                        "] since an attempt to reposition is alredy done for this ITV in PB");
                return null;
            }

            // For an ITV_RECEIVE move the AGV heads to the WI's from-position; for any other
            // purpose it heads to the to-position.
            LocPosition destPos = WaMovePurposeEnum.ITV_RECEIVE.equals(inPendingWorkAssignment.getWorkassignmentMovePurposeEnum()) ? wi.getWiFromPosition() : wi.getWiToPosition();
            if (destPos.getPosBin() != null) {
                IAhtWaypoint dest = null;
                if (destPos.isYardPosition()) {
                    dest = AgvModelHelper.createAgvWaypoint(destPos.getPosBin());
                } else if (destPos.isVesselPosition()) {
                    // For a vessel position, the waypoint comes from the current work queue at the
                    // POW, which may differ from the WI's own work queue.
                    PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();
                    WorkQueue currentWq = getWorkFinder().findCurrentWorkQueueForPOW(pow);
                    dest = AgvModelHelper.getQcWaypoint(currentWq);
                }

                // Only ASC and Quay waypoints have parallel buffers searched. Any other waypoint
                // type falls through to the failure warning.
                if (dest != null && (dest.getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("ASC")) || dest.getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("Quay")))) {
                    List<String> metafields = Arrays.asList("KEY");
                    IParallelBufferDataProvider pbDataProvider = getParallelBufferDataProvider();
                    // Only buffer records for the LIGHT traffic regime are requested. Records
                    // without a KEY are dropped, and with no keys left no parking search is made.
                    List<Map<String, Object>> pbRecords = pbDataProvider.findParallelBufferRange(dest, metafields, null, Arrays.asList(QueueingModel.TrafficRegime.LIGHT));
                    List<Serializable> pbKeys = new ArrayList<>();
                    for (Map<String, Object> pbRecord : pbRecords) {
                        Serializable key = (Serializable) pbRecord.get("KEY");
                        if (key != null) {
                            pbKeys.add(key);
                        }
                    }

                    LocPosition prePosition = null;
                    if (!pbKeys.isEmpty()) {
                        prePosition = getControlManager().findParkingSolution(agv.getPrimaryKey(), pbKeys);
                    }

                    if (prePosition != null) {
                        WorkAssignment parkingWorkAssignment = null;

                        try {
                            // The parking order is a REPOSITION drive, pre-dispatched at the
                            // current time and then dispatched immediately. The flush precedes
                            // rescheduling the pending WA's job step projection.
                            parkingWorkAssignment = preDispatchDrivingMove(new CheDriveAssignment(prePosition, DriveInstructionTypeEnum.REPOSITION), agv.getPrimaryKey(), ArgoUtils.timeNow());
                            if (parkingWorkAssignment != null) {
                                dispatchPendingWorkAssignment(parkingWorkAssignment);
                                HibernateApi.getInstance().flush();

                                getJobStepManager().rescheduleJobStepProjection(inPendingWorkAssignment);

                                // A Quay waypoint is reported as buffers not yet allocated for the
                                // WQ; an ASC waypoint as congestion at the transfer point.
                                String repoReason = dest.getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("Quay")) ?
                                        ("parallel buffers are not allocated yet for WQ[" + wi.getWiWorkQueue().getWqName() + "]") :
                                        ("of the congestion at TP[" + dest.getNameKey() + "]");
                                LOGGER.info("Dispatched parking order " + parkingWorkAssignment.describeWa() + " to location[" +
                                        prePosition.getPosSlot() + "] to preposition for pending order " + inPendingWorkAssignment.describeWa() +
                                        " that has been delayed because " + repoReason);
                                parkingWorkAssignment.setWorkassignmentErrorDetails("Preposition for delayed WA");
                                return parkingWorkAssignment;
                            }
                        } catch (BizViolation inBizViolation) {
                            LOGGER.warn("Failed dispatch of the prepositioning of " + ControlUtils.describeChe(agv) + " to location: " +
                                    prePosition.getPosSlot(), inBizViolation);
                            if (parkingWorkAssignment != null) {
                                cancelDispatch(parkingWorkAssignment, "failed AGV prepositioning nearby congested TZ", new Date());
                            }
                        }
                    }
                }
            }
            LOGGER.warn("Failed to find available parallel buffer to preposition ITV for " + inPendingWorkAssignment.describeWa());
            return null;
        }

        LOGGER.warn("Ignoring attempt to preposition ITV for " + inPendingWorkAssignment.describeWa() + " since it is not eligible to route "
                + "through parallel buffers");
        return null;
    }

    /**
     * Same as {@link #preDispatchItvRepositioningToNearbyBufferFor(Che, boolean)} with the AGV's current location checked.
     */
    @Override
    @Nullable
    public WorkAssignment preDispatchItvRepositioningToNearbyBufferFor(@NotNull Che inItv) throws BizViolation {
        return preDispatchItvRepositioningToNearbyBufferFor(inItv, true);
    }

	/**
	 * This method tries to find a pb spot for AGV and does predispatchWA taking AGV to pb spot that is nearby.
	 */
	@Override
	@Nullable
	public WorkAssignment preDispatchItvRepositioningToNearbyBufferFor(@NotNull Che inItv, boolean inCheckAgvCurrentLocation) throws BizViolation {
		// Only an AGV with a last known bin is considered. Otherwise the warning is logged and
		// null returned. This only pre-dispatches; nothing is dispatched here.
		if (CheKindEnum.AGV.equals(inItv.getCheKindEnum())
				&& inItv.getCheLastKnownLocPos() != null
				&& inItv.getCheLastKnownLocPos().getPosBin() != null) {
			//find the nearest parallel buffer
			LocPosition pbPos = findParallelBufferParkingLocation(inItv, inCheckAgvCurrentLocation);
			if (pbPos != null) {
				WorkAssignment parkingWorkAssignment = preDispatchDrivingMove(new CheDriveAssignment(pbPos, DriveInstructionTypeEnum.REPOSITION), inItv.getPrimaryKey(), ArgoUtils.timeNow());
				if (parkingWorkAssignment != null) {
					LOGGER.info("Pre-dispatched parking order " + parkingWorkAssignment.describeWa() + " to location[" +
							pbPos.getPosSlot() + "] to reposition " + "AGV[" + inItv.getCheShortName() + " in job step state[" +  inItv.getCheJobStepStateEnum().getName());
					return parkingWorkAssignment;
				}
			}
		}
		LOGGER.warn("Failed to pre-dispatch a reposition  move to a parallel buffer slot for CHE[" + inItv.getCheShortName() + "]");
		return null;
	}


	/**
	 * Finds a parking location for the ITV in a transfer zone of the same association group as its last known bin.
	 */
	@Override
	public LocPosition findParkingLocationInNearbyTz(@NotNull Che inItv, boolean inCheckAgvCurrentLocation) throws BizViolation {
	 	LocPosition locPosition = inItv.getCheLastKnownLocPos();
		//If the AGV has no location, no parking
		if(null == locPosition || locPosition.getPosBin() == null){
			LOGGER.warn("Cannot find parking location for ITV, last known position is null for " + inItv.getCheShortName());
			return null;
		}
		
		// The level-2 ancestor of the AGV's last known bin is the bin used to look up transfer
		// zones in the same association group.
		AbstractBin tzBlockBin = locPosition.getPosBin().findAncestorBinAtLevel(2L);
		List<Serializable> nearbyTzList = TransferZoneAssociation.findNearbyTransferZonesInSameGroup(tzBlockBin);
		
		// With no nearby transfer zone, null is returned and no parking solution is requested.
		if (nearbyTzList.isEmpty()){
			LOGGER.debug("Cannot find parking location for ITV, no nearby TZ found in the same TZ "
					+ "association group as the last known bin for:" + inItv.getCheShortName());
			return null;
		}
		
		IOptionalProperties properties = new BasicOptionalProperties();
		// The current-location check is passed to the parking solver as the optional property
		// "checkCurrentLocation".
		properties.setOptionalProperty("checkCurrentLocation", inCheckAgvCurrentLocation);
		
		return getControlManager().findParkingSolution(inItv.getCheGkey(), nearbyTzList, properties);
	}
}
