package com.talbero.control.business.taskhandlers.qc;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.RestowTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.qc.dischargebento.DischargeEventInfo;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.api.IUnitLoadDischarge;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.LoadDischargeUnitInfo;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QcTasks implements IQcTaskDelegate {

	private IUnitLoadDischarge _unitLoadDischarge;

	private static final   Logger LOGGER = Logger.getLogger(QcTasks.class);


	//////////////////////////////////////////////////////////
	//	Load-to-Vessel Tracking:							//
	//////////////////////////////////////////////////////////
	/**
	 * Handles a unit put back onto the vessel. If the unit's next work instruction is a vessel load or a shift on board,
	 * the move is handled as a vessel load. Otherwise the next work instruction is expected to be a discharge: it is set to
	 * SYSTEM_BYPASS and a "WI_DISCHARGE_LOADED_BACK" event carrying the new position is recorded against it.
	 *
	 * @param inWorkAssignment the work assignment this was called from
	 * @param inLiftModeEnum  from QC, may be null
	 * @param inUnitFacilityVisit   the unit
	 * @param inNewLocPosition the position the unit was put to
	 * @throws BizViolation
	 */
	private void handleLoadBackToVessel(@NotNull WorkAssignment inWorkAssignment,
										@Nullable LiftModeEnum inLiftModeEnum,
										@NotNull UnitFacilityVisit inUnitFacilityVisit,
	                                    @NotNull LocPosition inNewLocPosition)
			throws BizViolation {
		// Quick Check for next Unit WFTH Work Instruction
		UnitYardVisit	uyv		= inUnitFacilityVisit.getUyvForYard(ContextHelper.getThreadYard());
		WorkInstruction nextWi	= uyv.getNextWorkInstruction();
		// Without a next WI the call only warns; no bypass or event is recorded.
		if (nextWi == null) {
			LOGGER.warn("handleLoadBackToVessel did not find nextWi for " + uyv);
			return;
		}
		// Shift on board is handled the same as a vessel load.
		if ((nextWi.getWiMoveKind() == WiMoveKindEnum.ShiftOnBoard) ||
		    (nextWi.getWiMoveKind() == WiMoveKindEnum.VeslLoad)) {

			VesselLoadHandler vesselLoadHandler = new VesselLoadHandler(inWorkAssignment, inLiftModeEnum, inNewLocPosition);
			vesselLoadHandler.handleVesselLoad();

		} else {
			// With assertions disabled, any other move kind falls through and is treated as a
			// discharge.
			assert(nextWi.getWiMoveKind() == WiMoveKindEnum.VeslDisch);

			// Set the next discharge WI to bypass
			nextWi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);

			// The event is recorded against the bypassed discharge WI and carries the new slot,
			// location id, location gkey and orientation.
			EventType   eventType = EventType.findEventType(EventEnum.WI_DISCHARGE_LOADED_BACK.getId());
			FieldChanges fcs 	  = new FieldChanges();
			fcs.setFieldChange(ArgoField.POS_SLOT,          inNewLocPosition.getPosSlot());
			fcs.setFieldChange(ArgoField.POS_LOC_ID,        inNewLocPosition.getPosLocId());
			fcs.setFieldChange(ArgoField.POS_LOC_GKEY,      inNewLocPosition.getPosLocGkey());
			fcs.setFieldChange(ArgoField.POS_ORIENTATION,   inNewLocPosition.getPosOrientation());
			LOGGER.debug("Recording " + eventType.getId() + " for " + nextWi.describeWi()
						 + " with [" + fcs + "]");
			getServicesManager().recordEvent(eventType, null, null
					, null, null, inUnitFacilityVisit.getUfvUnit(), null, fcs, null, nextWi, null);
		}
	}


	public LocPosition decoratePositionWithOrientationBasedOnDoorDirection(@NotNull UnitFacilityVisit inUnitFacilityVisit,
	                                                                       @NotNull LocPosition inNewLocPosition)
			throws BizViolation {
		String posOrientation = determinePosOrientationOnPlatform(inUnitFacilityVisit, inNewLocPosition);
		LocTypeEnum unitLocType = inNewLocPosition.getPosLocType();
		String unitLocId = inNewLocPosition.getPosLocId();
		String unitLocSlot = inNewLocPosition.getPosSlot();
		// If the location type, id or slot is null, an INVALID_YARD_BIN violation is thrown
		// instead of resolving a position.
		if (unitLocType != null && unitLocId != null && unitLocSlot != null) {

			EquipBasicLengthEnum unitBasicLen = inUnitFacilityVisit.getBasicLength();
			LocPosition posWithOrientation = LocPosition.resolvePosition(
					ContextHelper.getThreadFacility(),
					unitLocType,
					unitLocId,
					unitLocSlot,
					posOrientation,
					unitBasicLen);
			// The operational pos id is copied from the incoming position so the resolved position
			// keeps it.
			posWithOrientation.updatePosOperationalPosId(inNewLocPosition.getPosOperationalPosId());

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("ufvGkey(%s) orientation(%s)", inUnitFacilityVisit.getUfvGkey(), posOrientation));
			}
			return posWithOrientation;
		} else {
			throw BizViolation.create(ArgoPropertyKeys.INVALID_YARD_BIN, null, unitLocSlot, unitLocId);
		}
	}


	private String determinePosOrientationOnPlatform(@NotNull UnitFacilityVisit inUnitFacilityVisit,
	                                                 @NotNull LocPosition inNewLocPosition) {

        DoorDirectionEnum doorDirectionEnum = inUnitFacilityVisit.getUfvDoorDirection();

        // AFT and FWD are already platform-relative and are returned as they are, without looking
        // up the stack block.
        if (DoorDirectionEnum.AFT.equals(doorDirectionEnum) || DoorDirectionEnum.FWD.equals(doorDirectionEnum)) {
            return doorDirectionEnum.getKey();
        }

        // Otherwise derive the orientation from the direction of the stack block holding the position
        final AbstractBin abstractBin = (inNewLocPosition.getPosBin() != null)
                ? inNewLocPosition.getPosBin().findAncestorBinAtLevel(Long.valueOf(2)) : null;
        // Only a level-2 ancestor that is a StackBlock gives a direction. A position with no bin,
        // or one under another bin type, yields UNKNOWN.
        if (abstractBin != null && AbstractBin.isBinInstanceOf(abstractBin, StackBlock.class)) {
            StackBlock stackBlock = StackBlock.downcast(abstractBin);
            CompassDirectionEnum stackBlockDirection = stackBlock.getStkblkDirection();

            // A null or UNKNOWN block direction cannot be related to a compass door direction, so
            // the orientation is UNKNOWN.
            if (null != stackBlockDirection && !CompassDirectionEnum.UNKNOWN.equals(stackBlockDirection)) {
                String posOrientation = null;

                // Block facing NORTH or EAST: a door on the same side (NORTH or EAST) gives FWD
                // and the opposite side (SOUTH or WEST) gives AFT. For example, block NORTH with
                // door EAST gives FWD.
                if (CompassDirectionEnum.NORTH.equals(stackBlockDirection) ||
                        CompassDirectionEnum.EAST.equals(stackBlockDirection)) {
                    if (DoorDirectionEnum.NORTH.equals(doorDirectionEnum) ||
                            DoorDirectionEnum.EAST.equals(doorDirectionEnum)) {
                        posOrientation = DoorDirectionEnum.FWD.getKey();
                    }
                    if (DoorDirectionEnum.SOUTH.equals(doorDirectionEnum) ||
                            DoorDirectionEnum.WEST.equals(doorDirectionEnum)) {
                        posOrientation = DoorDirectionEnum.AFT.getKey();
                    }
                }

                // Block facing SOUTH or WEST flips the mapping: a SOUTH or WEST door gives FWD and
                // a NORTH or EAST door gives AFT. For example, block SOUTH with door EAST gives
                // AFT.
                if (CompassDirectionEnum.SOUTH.equals(stackBlockDirection) ||
                        CompassDirectionEnum.WEST.equals(stackBlockDirection)) {
                    if (DoorDirectionEnum.SOUTH.equals(doorDirectionEnum) ||
                            DoorDirectionEnum.WEST.equals(doorDirectionEnum)) {
                        posOrientation = DoorDirectionEnum.FWD.getKey();
                    }
                    if (DoorDirectionEnum.NORTH.equals(doorDirectionEnum) ||
                            DoorDirectionEnum.EAST.equals(doorDirectionEnum)) {
                        posOrientation = DoorDirectionEnum.AFT.getKey();
                    }
                }

                // A door direction that is not a compass point, such as null or UNKNOWN, matches
                // neither branch, so the UNKNOWN key is returned and the caller never gets null.
                if (null == posOrientation) {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("setting orientation to(%s) for stackBlockDirection(%s) and dd(%s)",
                                DoorDirectionEnum.UNKNOWN, stackBlockDirection, doorDirectionEnum));
                    }
                    posOrientation = DoorDirectionEnum.UNKNOWN.getKey();
                }

                return posOrientation;
            } else {

                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("stackBlockDirection(%s), so setting orientation to(%s)", stackBlockDirection, DoorDirectionEnum.UNKNOWN));
                }

                return DoorDirectionEnum.UNKNOWN.getKey();
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("abstractBin(%s) is not an instance of StackBlock, so setting orientation to(%s)", abstractBin, DoorDirectionEnum.UNKNOWN));
            }
            return DoorDirectionEnum.UNKNOWN.getKey();
        }
    }

	//////////////////////////////////////////////////////////
	//	ITV Load/Unload Methods:							//
	//////////////////////////////////////////////////////////

	/**
	 * Classifies the move of a unit from its previous position to the new position reported by the QC.
	 *
	 * @param inUnitFacilityVisit the unit being moved
	 * @param inNewEciPos the move destination reported by QC
	 * @param inPrevLocPos PREVIOUS LOC POSITION
	 * @return one of the QcMoveKind classifications
	 */
	private QcMoveKind determineQcMoveKind(UnitFacilityVisit inUnitFacilityVisit, LocPosition inPrevLocPos, EciPosition inNewEciPos) {
		QcMoveKind moveKind = QcMoveKind.UNKNOWN;

		WorkInstruction nextWi = inUnitFacilityVisit.getNextWorkInstruction();
		LocPosition		nextPlannedPosition = (nextWi == null)? null : nextWi.getWiToPosition();

		LocPosition		arrivalPosition = inUnitFacilityVisit.getUfvArrivePosition();

		// Use the position's operational pos id if it exists. Failing that use the location position
		EciPosition prevEciPos = null;
		UserContext userContext = ContextHelper.getThreadUserContext();
		// The operational pos id is preferred for building the ECI position, together with the
		// unit's basic length. The plain location position is used only when there is none.
		if (inPrevLocPos.getPosOperationalPosId() != null) {
			prevEciPos = new EciPosition(userContext, inPrevLocPos.getPosOperationalPosId(), inUnitFacilityVisit.getBasicLength());
		} else {
			prevEciPos = new EciPosition(userContext, inPrevLocPos);
		}

		// vessel moves first
		if (isVesselPosition(inNewEciPos)) {
			if (isVesselPosition(prevEciPos)) {
				moveKind = QcMoveKind.VESSEL_TO_VESSEL;
			} else {
				// User can pick up unit at an equivalent stow position on quay as well
				if (arrivalPosition.isVesselPosition() && arrivalPosition.getPosLocId().equals(inNewEciPos.getLocPosition().getPosLocId())) {
					moveKind = QcMoveKind.VESSEL_TO_VESSEL;
				} else {
					moveKind = QcMoveKind.TO_VESSEL_LOAD;
				}
			}
		}
		// QC Platform moves
		else if (EciPosition.isQcPlatformPosition(inNewEciPos)) {
			if (isVesselPosition(prevEciPos)) {
				moveKind = QcMoveKind.VESSEL_TO_PLATFORM;
			} else {
				if (nextPlannedPosition != null && nextPlannedPosition.isVesselPosition()) {
					moveKind = QcMoveKind.TO_PLATFORM_LOAD;
				} else {
					moveKind = QcMoveKind.TO_PLATFORM_DSCH;
				}
			}
		}
		// user is trying to discharge to a stack on the APRON
		else if (isQcStack(inNewEciPos) || inNewEciPos.isUnknownAgvPosition()) {
			// For QC stack moves, the next planned position decides the kind: Apron completes the
			// move, vessel makes it a load, otherwise the source (quay or not) decides.
			if (nextPlannedPosition != null && nextPlannedPosition.isApron()) {
				// nextPlanned position will be Apron so complete the move
				moveKind = QcMoveKind.TO_QCSTACK_COMPLETE;
			} else if (nextPlannedPosition != null && nextPlannedPosition.isVesselPosition()){
				moveKind = QcMoveKind.TO_QCSTACK_LOAD;
			} else if (isPosOnQuay(prevEciPos)) {
				// from quay to stack
				moveKind = QcMoveKind.QUAY_TO_QCSTACK;
			} else {
				moveKind = QcMoveKind.TO_QCSTACK_DSCH;
			}
		}
		// user is trying to discharge to the lane
		else if (isQcLane(inNewEciPos)) {
			if (nextPlannedPosition != null && nextPlannedPosition.isVesselPosition()) {
				moveKind = QcMoveKind.TO_QCLANE_LOAD;
			} else if (isPosOnQuay(prevEciPos)) {
				// from quay to lane
				moveKind = QcMoveKind.QUAY_TO_QCLANE;
			} else {
				moveKind = QcMoveKind.TO_QCLANE_DSCH;
			}
		} else if (isAgvPosition(inNewEciPos)) {
			// Unknown AGV positions are expected to be taken by the QC stack branch above, so
			// reaching this point is only logged.
			if (inNewEciPos.isUnknownAgvPosition()) {
				LOGGER.error("determineQcMoveKind() got into isAgvPosition() branch with unknown AGV position");
				assert(false);
			}
			if (nextPlannedPosition != null && nextPlannedPosition.isVesselPosition()) {
				moveKind = QcMoveKind.TO_AGV_LOAD;
			} else if (isPosOnQuay(prevEciPos)) {
				// from quay to AGV
				moveKind = QcMoveKind.QUAY_TO_AGV;
			} else {
				moveKind = QcMoveKind.TO_AGV_DSCH;
			}
		} else if (EciPosition.isQcSpreaderPosition(inNewEciPos)) {
			if (EciPosition.isQcPlatformPosition(prevEciPos)) {
				moveKind = QcMoveKind.LIFT_OFF_PLATFORM;
			} else {
				if (nextPlannedPosition != null && nextPlannedPosition.isVesselPosition()) {
					moveKind = QcMoveKind.TO_TROLLEY_LOAD;
				} else {
					moveKind = QcMoveKind.TO_TROLLEY_DSCH;
				}
			}
		}
        // No branch matched. The error is logged and, with assertions disabled, UNKNOWN is still
        // returned to the caller.
        if (moveKind == QcMoveKind.UNKNOWN) {
			LOGGER.error("determineQcMoveKind() returning " + moveKind + " for " + inUnitFacilityVisit + ", prevEciPos = " + prevEciPos + ", newEciPos = " + inNewEciPos);
			assert(false);
		}
		return moveKind;
	}



	/**
	 * Process a discharge
	 *
	 * @param inDischargeInfo information about what is being discharged, and where.
	 * @throws BizViolation  if a business rule is violated
	 */
	@Override
    public void dischargeUnit(@NotNull DischargeEventInfo inDischargeInfo, EciCraneLiftMode inCraneLiftMode) throws BizViolation {
        String qcCheName = inDischargeInfo.getQcCheName();
        VisitDetails cvCvd = inDischargeInfo.getCvCvd();
        Map<String, DischargeEventInfo.QcLanePos> dischargableUnits = inDischargeInfo.getUnitsWithLanePosForDischarge();

        // A missing CHE name or carrier visit fails the whole call. An empty unit map returns
        // without calling the inventory API.
        if (qcCheName == null) {
            throw BizFailure.create("Null che name passed into dischargeUnit.");
        } else if (cvCvd == null) {
            throw BizFailure.create("Null carrier visit details passed into dischargeUnit.");
        } else if (dischargableUnits.isEmpty()) {
            LOGGER.warn("No dischargable events provided to dischargeUnit. Doing nothing.");
            return;
        }

        CodeTimer timer = new CodeTimer(LOGGER, Level.DEBUG);

        final List<String> unitIds = new ArrayList<>(dischargableUnits.size());
        // Every discharged unit is given tier "1".
        final String tier = "1";
        // mapping for inventory loadDischargeUnit api
        LiftModeEnum liftModeEnum = ControlUtils.mapToLiftModeEnum(inCraneLiftMode);

        // Per-unit door directions and the replan flag are sent only when the units' doors differ.
        // Otherwise every unit gets an empty door direction and replan false.
        final boolean needsReplan = !inDischargeInfo.ufvDoorsAreSame();

        LoadDischargeTransactionInfo dischargeData = new LoadDischargeTransactionInfo(cvCvd, qcCheName).setLiftModeEnum(liftModeEnum);

        for (Map.Entry<String, DischargeEventInfo.QcLanePos> unitQcLanePos : dischargableUnits.entrySet()) {

            String unitId = unitQcLanePos.getKey();
            // safe guard against the same unit being seen more than once
            if (unitIds.contains(unitId)) {
                continue;
            } else {
                unitIds.add(unitId);
            }

            String laneId = unitQcLanePos.getValue().getLaneForDischargeBento();
            // do not fetch the real door direction if the doors are same for all ufvs. Just use empty string.
            String doorDir = (needsReplan) ? inDischargeInfo.getUfvDoorDirForDischarge(unitId).getName() : "";
            dischargeData.addUnit(new LoadDischargeUnitInfo(unitId, laneId).setDoorDir(doorDir).
                    setTier(tier).setReplan(needsReplan));
        }

        String logMsg = String.format("dischargeUnit units: %s", unitIds);
        LogUtils.forceLogAtDebug(LOGGER, logMsg);

		// All units go to the inventory API in a single call, carrying the same carrier visit, CHE
		// and lift mode.
		_unitLoadDischarge.dischargeUnit(dischargeData);
        // The reported interval spans from the timer's creation, so it includes building the unit
        // list and the inventory call.
        timer.reportTotalInterval(logMsg);
    }


	/**
	 * Records the raw QC order progress and the time of the update on the work assignment, without taking any
	 * further action.
	 *
	 * @param inWorkAssignment  the work assignment
	 * @param inProgress        the new status
	 * @param inSourceTime      the time the data is from in their clock
	 */
	@Override
    public void processQcOrderProgressUpdated(@NotNull WorkAssignment inWorkAssignment, @Nullable String inProgress, @NotNull Date inSourceTime) {
        // A null progress is stored as given. The time is in the sender's clock, not local time.
        inWorkAssignment.setWorkassignmentRawStatus(inProgress);
        inWorkAssignment.setWorkassignmentLastRawStatusUpdate(inSourceTime);
    }


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Checks that a work instruction is in a move stage that allows completing the QC work assignment:
	 * VesselLoad/ShiftOnBoard: expect PUT COMPLETE or COMPLETE, otherwise a warning is logged
	 * VesselDischarge/YardMove: expect CARRY READY, CARRY UNDERWAY, carry or put complete; otherwise a SYSTEM_BYPASS
	 * WI only logs a warning and any other WI fails.
	 *
	 * @param inWi      work instruction
	 * @param inQcWa    work assignment
	 */
	private void ensureVesselWiOffQc(@NotNull WorkInstruction inWi, @NotNull WorkAssignment inQcWa) {
		WiMoveKindEnum moveKind = inWi.getWiMoveKind();
		// For loads and shifts on board, a stage short of put complete only warns and never blocks
		// completion.
		if (moveKind == WiMoveKindEnum.VeslLoad || moveKind == WiMoveKindEnum.ShiftOnBoard) {
			// Vessel loads must be at-desintation (or last step before) when completing
			if (WiMoveStageEnum.PUT_COMPLETE != inWi.getWiMoveStage() && WiMoveStageEnum.COMPLETE != inWi.getWiMoveStage()) {
				LOGGER.warn(
					"Completing " + inQcWa.describeWa() + " while " + inWi.describeWi() + " has MoveStage " + inWi.getWiMoveStage().getName());
			}
		} else if (isDischargedToQuayside(inWi.getWiMoveKind())) {
			// Vessel discharge WIs should either be off the QC or bypassed
			if (WiMoveStageEnum.CARRY_READY != inWi.getWiMoveStage() && WiMoveStageEnum.CARRY_UNDERWAY != inWi.getWiMoveStage()) {
				// A discharge or yard-move WI passes when carry ready or underway, or carry or put
				// complete. If bypassed it only warns; anything else throws and stops completion.
				if (!inWi.isCarryOrPutComplete()) {
					if (inWi.getWiSuspendState() == WiSuspendStateEnum.SYSTEM_BYPASS) {
						LOGGER.warn("Completing " + inQcWa.describeWa() + " while " + inWi.getWiSuspendState().getName() + " " + inWi.describeWi() + " has MoveStage " + inWi.getWiMoveStage().getName());
					} else {
						throw BizFailure.create("Cannot complete " + inQcWa.describeWa() + " while " + inWi.describeWi() + " has MoveStage " + inWi.getWiMoveStage().getName());
					}
				}
			}
		} else {
			// Move kinds other than load, shift on board, discharge or yard move are only logged.
			LOGGER.warn("Completing " + inQcWa + " with unnexpected MoveKind " + moveKind.getName() + " of " + inWi.describeWi());
		}
	}


	@NotNull
	private RestowTypeEnum getWiUfvRestowType(@Nullable WorkInstruction inWorkInstruction) {
		// A null WI, a null UFV or a null restow type all give NONE, so the result is never null.
		if (inWorkInstruction == null) {
			return RestowTypeEnum.NONE;
		}
		UnitFacilityVisit wiUfv = inWorkInstruction.getWiUfv();
		if (wiUfv == null) {
			return RestowTypeEnum.NONE;
		}
		RestowTypeEnum restowTypeEnum = wiUfv.getUfvRestowType();
		return restowTypeEnum == null ? RestowTypeEnum.NONE : restowTypeEnum;
	}


	private boolean isDischargedToQuayside(@NotNull WiMoveKindEnum inMoveKind) {
		// Yard moves are handled the same as vessel discharges here.
		return inMoveKind == WiMoveKindEnum.VeslDisch || inMoveKind == WiMoveKindEnum.YardMove;
	}


	/**
	 * Perform some validation on the WIs of this work assignment before it is completed.
	 *
	 * @param inQcWa        the work assignment doing the work.
	 */
	private void ensureQcWaWiOffQc(@NotNull WorkAssignment inQcWa) {
		// The first WI that fails validation throws, and the remaining WIs are not checked.
		for (WorkInstruction wi : ControlUtils.listWisForWa(inQcWa)) {
			ensureVesselWiOffQc(wi, inQcWa);
		}
	}


	private void reconcileCarryWaWithDischargeOnItv(UnitFacilityVisit inUnitFacilityVisit, EcEvent inEcEvent) throws BizViolation {
		EciPosition eciPos = resolveEcEventEciPosition(inUnitFacilityVisit, inEcEvent);
		// Checks run in order: blank position, non-AGV position, no CHE, CHE not an ITV, no next
		// WI, stage not CARRY_UNDERWAY. Each one aborts before any swap.
		if (LocTypeEnum.UNKNOWN.equals(eciPos.getLocPosition().getPosLocType()) ||  eciPos.getStrippedLocSlot() == null) {
			throw BizFailure.create("blank ECI position, expected an AGV discharged to");
		}
		if (!isAgvPosition(eciPos)) {
			throw BizFailure.create("unexpected ECI position " + eciPos + ", only handling discharges on AGVs here");
		}

		Che che = eciPos.findRepresentativeChe();
		if (che == null) {
			throw BizViolation.create(ArgoPropertyKeys.XPE_CHE_NOT_FOUND, null, eciPos.getStrippedLocSlot());
		}
		if (!che.isItv()) {
			throw BizFailure.create("unexpected " + che.getCheKindEnum() + " of " + eciPos.getStrippedLocSlot() + ", only handling discharges on AGVs here");
		}
		UnitYardVisit	uyv		= inUnitFacilityVisit.getUyvForYard(ContextHelper.getThreadYard());
		WorkInstruction nextWi	= uyv.getNextWorkInstruction();
		if (nextWi == null) {
			throw BizViolation.create(ControlPropertyKeys.WFTH_CTR_HAS_NO_WI, null, inUnitFacilityVisit.getPrimaryEqId());
		}
		if (WiMoveStageEnum.CARRY_UNDERWAY != nextWi.getWiMoveStage()) {
			throw BizFailure.create("unexpected move stage " + nextWi.getWiMoveStage().getName() + " of " + nextWi.describeWi());
		}
		WorkAssignment itvDeliveryWa = getControlFinder().findActiveWorkAssignmentForChe(che, WaMovePurposeEnum.ITV_DELIVER);
		// An existing active delivery WA on the ITV is only warned about; the swap still proceeds.
		if (itvDeliveryWa != null) {
			LOGGER.warn("unexpected exchange of " + nextWi.describeWi() + " onto ITV which already has an active Delivery WA " + itvDeliveryWa.describeWa());
		}
		// An empty UFV list is passed for the swap.
		performDischargeSwapIfRequired(nextWi, che, Collections.<UnitFacilityVisit>emptyList());
	}

}
