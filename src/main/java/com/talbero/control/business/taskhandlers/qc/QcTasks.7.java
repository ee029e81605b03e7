package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.rules.EventType;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delegate for quay crane tasks. Its main job is the discharge swap: when a unit lands on an ITV,
 * the discharge work instruction is relinked to the ITV's receival WA, and a suitable work
 * instruction may be handed back to the previously linked (victim) WA.
 */
public class QcTasks implements IQcTaskDelegate {

    private UnitManager        _unitManager;

	private static final Logger LOGGER = Logger.getLogger(QcTasks.class);

	@NotNull
	private LocPosition resolveQcTzPosition(@NotNull WorkAssignment inWorkAssignment, @NotNull EciPosition inNewPos)
			throws BizViolation {
		// The event position is only a fallback. A transfer point position configured for the
		// CHE's short name replaces it.
		LocPosition locPos = inNewPos.getLocPosition();
		String cheName = inWorkAssignment.getWorkassignmentChe().getCheShortName();
		LocPosition qcTzPos = ControlUtils.getQcTpLocPosition(cheName);
		if (qcTzPos != null) {
			locPos = qcTzPos;
		}
		// Whichever position wins must be a QC transfer zone position, so callers never receive
		// anything else.
		if (!locPos.isQcTransferZonePosition()) {
			throw BizFailure.create("Could not resolve QcTz position from " + inWorkAssignment.describeWa() + " nor " + inNewPos.toString());
		}
		return locPos;
	}


	// ------------------------------------------------------------------------
	/**
	 * Reconciles a unit released onto an ITV with its next discharge work instruction
	 * and handles any discharge swap.
	 */
	private void reconcileCarryWaWithTargetLocked(UnitFacilityVisit inUnitFacilityVisit,
	                                              Che inItvChe,
	                                              List<UnitFacilityVisit> inAllLockedUfvs)
			throws BizViolation {
		// Fails if there is no next WI, or if it is something other than a discharge.
		UnitYardVisit uyv = inUnitFacilityVisit.getUyvForYard(ContextHelper.getThreadYard());
        // Only the next work instruction in the thread's yard is considered. A unit without one is
        // a business violation here, not a silent return.
        WorkInstruction nextWi = uyv.getNextWorkInstruction();
        if (nextWi == null) {
        	throw BizViolation.create(ControlPropertyKeys.WFTH_CTR_HAS_NO_WI, null, new Object[]{inUnitFacilityVisit.getPrimaryEqId()});
        }
        // Reload the WI to see its latest state before doing a swap.
        Roastery.getHibernateApi().refresh(nextWi);
        // The move kind is checked after the refresh, so it reflects the latest persisted state.
        if (WiMoveKindEnum.VeslDisch != nextWi.getWiMoveKind()) {
        	throw BizFailure.create("unexpected move kind " + nextWi.getWiMoveKind().getName() + " of " + nextWi.describeWi());
        }
		// Handle the discharge swap logic. Need an ITV, but not one with an active delivery WA.
		WorkAssignment itvDeliveryWa = getControlFinder().findActiveWorkAssignmentForChe(inItvChe, WaMovePurposeEnum.ITV_DELIVER);

		// Swapping onto an ITV that is already delivering would leave it with two active roles, so
		// this is rejected before any change is made.
		if (itvDeliveryWa != null) {
			throw BizFailure.create("unexpected exchange of " + nextWi.describeWi() + " onto ITV which already has an active Delivery WA " + itvDeliveryWa.describeWa());
		}
		performDischargeSwapIfRequired(nextWi, inItvChe, inAllLockedUfvs);
	}

	/**
	 * Swaps the discharged work instruction onto the CHE's active receival WA, if there is one,
	 * and updates the CHE history of the work instruction.
	 */
	private void performDischargeSwapIfRequired(WorkInstruction inNextWi,
	                                            Che inChe,
	                                            List<UnitFacilityVisit> inUfvsBeingDischarged)
			throws BizViolation {
		CodeTimer timer = new CodeTimer(LOGGER, Level.DEBUG);
		if (inNextWi.getWiMoveKind() != WiMoveKindEnum.VeslDisch) {
			LOGGER.warn("unexpected landing of non-discharge " + inNextWi.describeWi() + " onto " + inChe.getCheStatusEnum().getName());
		} else {
			// Does the CHE have a receival WA, ready for a discharge swap?
			WorkAssignment itvReceivalWa = getControlFinder().findActiveWorkAssignmentForChe(inChe, WaMovePurposeEnum.ITV_RECEIVE);
			// The checks run in a fixed order: receival WA, then delivery WA, then the
			// laden-dispatch flag. The WI is unlinked with a null receival WA only when none of
			// them applies.
			if (itvReceivalWa == null) {
				WorkAssignment itvDeliverWa = getControlFinder().findActiveWorkAssignmentForChe(inChe, WaMovePurposeEnum.ITV_DELIVER);
				if (itvDeliverWa == null) {
					if (inNextWi.isLadenDispatchRequested()) {
						LOGGER.warn("no discharge swap, laden-dispatch already requested for " + inNextWi.describeWi());
					} else {
						// No WA assigned to receive the unit.
						LOGGER.warn(
								"unexpected landing of " + inNextWi.describeWi() + " onto " + inChe.getCheStatusEnum().getName() + ", " + inChe.getCheJobStepStateEnum().getName() + " " + inChe
										+ " without a WA to receive");

						handleDischargeSwap(inNextWi, null, inUfvsBeingDischarged);
					}
				} else {
					LOGGER.warn("no discharge swap, " + inNextWi.describeWi() + " already delivering " + itvDeliverWa.describeWa());
				}
			} else {
				WorkAssignment priorItvWa = inNextWi.getWiItvWorkAssignment();
				// itvReceivalWa is non-null here, so a WI that was never linked (priorItvWa null)
				// always goes through a swap.
				if (itvReceivalWa.equals(priorItvWa)) {
					LOGGER.info("no discharge swap, " + inNextWi.describeWi() + " already linked to " + itvReceivalWa.describeWa());
				} else {
					handleDischargeSwap(inNextWi, itvReceivalWa, inUfvsBeingDischarged);
					// The event is recorded only after the swap has been applied. The prior WA is
					// passed as the victim and may be null.
					recordServiceEventForSwap(itvReceivalWa, priorItvWa);
				}
			}
		}

		// This runs on every path, including the warning and no-swap paths, so the CHE history is
		// updated whenever the method returns normally.
		getControlManager().updateHistoryChesForCarryOnly(inNextWi, inChe);
		timer.reportTotalInterval("performDischargeSwapIfRequired has completed execution without exception: " + inNextWi.describeWi());
	}

    /**
     * Records a service event for the discharge swap, with the victim WA's gkey if there is a victim WA.
     */
    private void recordServiceEventForSwap(@NotNull WorkAssignment inItvReceivalWa, @Nullable WorkAssignment inVictimWa) throws BizViolation {
        EventType eventType = EventType.findEventType(EventEnum.CHE_DISCHARGE_SWAP.getId());
        FieldChanges fcs = new FieldChanges();
        // Without a victim WA the event carries no field changes.
        if (inVictimWa != null) {
            fcs.setFieldChange(new FieldChange(ArgoBizMetafield.VICTIM_WORKASSIGNMENT_GKEY, inVictimWa.getWorkassignmentGkey()));
        }
        LOGGER.debug("Recording a service event for discharge swap for " + inItvReceivalWa);
        getServicesManager().recordEvent(eventType, null, null, null, null, inItvReceivalWa.getWorkassignmentChe(), null, fcs, null, inItvReceivalWa, null);
        // The flush writes the event now, within the current transaction.
        HibernateApi.getInstance().flush();
    }

    /**
	 * Handles a unit discharged onto a QC stack, a QC lane or an unknown AGV position:
	 * unlinks its discharge work instruction from the prior ITV WA.
	 */
	private void reconcileCarryWaWithDischargeOnNonItvPos(UnitFacilityVisit inUnitFacilityVisit, EcEvent inEcEvent)
			throws BizViolation {

		EciPosition eciPos = resolveEcEventEciPosition(inUnitFacilityVisit, inEcEvent);

		// Ensure a valid, recognizable position, and one about which something needs to be done.
		if (LocTypeEnum.UNKNOWN.equals(eciPos.getLocPosition().getPosLocType()) || (eciPos.getStrippedLocSlot() == null)) {
			throw BizFailure.create("blank ECI position, expected a position discharged to");
		} else if (!isQcStack(eciPos) && !isQcLane(eciPos) && !eciPos.isUnknownAgvPosition()) {
			throw BizFailure.create("unexpected ECI position " + eciPos + ", only handling discharges on QCStack/QCLane/unknown AGV here");
		}

		// Find the active work instruction
		UnitYardVisit uyv = inUnitFacilityVisit.getUyvForYard(ContextHelper.getThreadYard());
		// Unlike the ITV path, a missing next work instruction here is not an error and nothing is
		// changed.
		WorkInstruction nextWi = uyv.getNextWorkInstruction();
		if (nextWi == null) {
			LOGGER.info("No in progress work instruction found for, " + inUnitFacilityVisit + ", nothing to reconcile.");
			return;
		}

		// Validate the move kind.
		if (!WiMoveKindEnum.VeslDisch.equals(nextWi.getWiMoveKind())) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("discharge swap: Not required for load move kinds.");
			}
			return;
		}

		WorkAssignment priorItvWa = nextWi.getWiItvWorkAssignment();
		if (priorItvWa == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("no discharge swap, " + nextWi.describeWi() + " was not linked to any work assignment");
			}
		} else {
			// A null receival WA means no work instruction is taken from a receival WA. The empty
			// list is therefore never consulted, and the WI is only unlinked from its prior ITV
			// WA.
			handleDischargeSwap(nextWi, null, Collections.<UnitFacilityVisit>emptyList());
		}
	}

	/**
	 * Links the discharged work instruction to the receival WA (or unlinks it when there is none),
	 * after handing a suitable work instruction of the receival WA over to the victim WA.
	 *
	 * @param inDischargedWi the discharged work instruction
	 * @param inReceivalWa the WA receiving the discharged unit, may be null
	 * @param inUfvsBeingDischarged the units being discharged together
	 */
	private void handleDischargeSwap(WorkInstruction inDischargedWi,
	                                 @Nullable WorkAssignment inReceivalWa,
	                                 List<UnitFacilityVisit> inUfvsBeingDischarged) {
		// Order matters. The victim is read from the discharged WI's current ITV WA, so this must
		// run before updateWiItvWorkAssignment overwrites that link.
		handleAndReturnDischargeVictim(inDischargedWi, inReceivalWa, inUfvsBeingDischarged);
		inDischargedWi.updateWiItvWorkAssignment(inReceivalWa);
		updateWiDeckingRestriction(inDischargedWi);

		// Without a receival WA, clear the dispatch fields of an already dispatched WI.
		if (inReceivalWa == null && inDischargedWi.getWiEcStateItvDispatch()) {
			ControlUtils.clearWiItvDispatchFields(inDischargedWi);
			ControlUtils.clearWiItvSchedulingFields(inDischargedWi);
		} else if (inReceivalWa != null) {
			// The dispatch fields are set from the receival WA's CHE and move purpose.
			getControlDispatcher().updateWorkInstructionDispatchFields(inDischargedWi, inReceivalWa.getWorkassignmentChe(), inReceivalWa.getWorkassignmentMovePurposeEnum());

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("discharge swap: linked " + inDischargedWi.describeWi() + " to " + inReceivalWa.describeWa());
			}
		}

		// The save and flush make the new link visible to queries later in the same transaction.
		HibernateApi.getInstance().saveOrUpdate(inDischargedWi);
		HibernateApi.getInstance().flush();
	}

	private void updateWiDeckingRestriction(@NotNull WorkInstruction inDischargeWi) {
		// Only an unset (NONE) restriction is derived. Rack-suitable units get TRANSFER_RACK, all
		// others TRANSFER_DIRECT. An existing restriction is kept.
		if (DeckingRestrictionEnum.NONE.equals(inDischargeWi.getWiDeckingRestrict())) {
			boolean isRackSuitable = _unitManager.isUnitRackSuitable(inDischargeWi.getWiUfv(), null);
			if (isRackSuitable) {
				inDischargeWi.updateWiDeckingRestriction(DeckingRestrictionEnum.TRANSFER_RACK);
			} else {
				inDischargeWi.updateWiDeckingRestriction(DeckingRestrictionEnum.TRANSFER_DIRECT);
			}
		}
	}

	/**
	 * Hands a work instruction of the receival WA (in stage PLANNED or FETCH_UNDERWAY, or CARRY_READY for an ASH)
	 * over to the victim WA, i.e. the ITV WA the discharged work instruction was linked to.
	 * If no such work instruction exists, the receival WA's drive instruction may be moved to the victim WA instead.
	 *
	 * @param inDischargedWi the discharged work instruction
	 * @param inReceivalWa the WA receiving the discharged unit, may be null
	 * @param inUfvsBeingDischarged the units being discharged together
	 * @return the work instruction selected for the victim WA, or null
	 */
	@Nullable
	private WorkInstruction handleAndReturnDischargeVictim(WorkInstruction inDischargedWi,
	                                                       WorkAssignment inReceivalWa,
	                                                       List<UnitFacilityVisit> inUfvsBeingDischarged) {
		WorkAssignment victimWa = inDischargedWi.getWiItvWorkAssignment();
		// No swap onto a victim that already carries containers.
		if (victimWa != null
				&& getControlFinder().isWorkInstructionCarriedByItvOrChe(victimWa.getWorkassignmentChe())) {
			LOGGER.info("No discharge swap: as the Victim ITV " + victimWa.describeWa() + "  is already carrying some containers, " + "so not swapping work instructions from "
					+ (inReceivalWa == null ? null : inReceivalWa.describeWa()));
			return null;
		}
		// The candidate is computed before the guards and returned even when no swap happens. A
		// non-null return value does not mean the WI was moved.
		WorkInstruction wiForVictimWa = inReceivalWa == null ? null : getWiFromReceivalWaToSwapToVictimWa(inReceivalWa, inUfvsBeingDischarged);

		DriveInstruction receivalDriveInstruction = inReceivalWa == null ? null : getControlFinder().findDriveInstructionForWorkAssignment(inReceivalWa);

		// The guards run in this order: no victim, non-automated CHE, offline CHE, purpose other
		// than ITV_RECEIVE, and finally an inactive victim. Each one returns without relinking the
		// candidate.
		if (victimWa == null) {
            LOGGER.info("discharge swap: Victim WA is null, discharging a work instruction which is yet to be dispatched");

			return wiForVictimWa;
		}

		// Don't swap non-automated ITVs.
		Che victimChe = victimWa.getWorkassignmentChe();
		if (!victimChe.isAutomatedChe()) {
			LOGGER.info("discharge swap: Swapping from a non-automated " + victimWa.getWorkassignmentChe());

			return wiForVictimWa;
		}

		if (!victimChe.isOnline()) {
			LOGGER.info("discharge swap: Swapping from a Che " + victimWa.getWorkassignmentChe() + " with status " + victimChe.getCheStatusEnum());

			return wiForVictimWa;
		}

		if (WaMovePurposeEnum.ITV_RECEIVE != victimWa.getWorkassignmentMovePurposeEnum()) {
			// Don't swap from a different type of ITV WA.
			LOGGER.info("discharge swap: Victim WA has unexpected purpose " + victimWa.getWorkassignmentMovePurposeEnum().getName());
			return wiForVictimWa;
		}

		if (!victimWa.hasSomeActiveStatus()) {
			LOGGER.info("discharge swap: Victim " + victimWa.describeWa() + " does not have an active status " + victimWa.getWorkassignmentStatusEnum() + ", not swapping any work instruction to it.");
			if (WaStatusEnum.PENDING_DISPATCH.equals(victimWa.getWorkassignmentStatusEnum())) {
				// Unlink the victim's work instructions not yet linked to a CHE WA, so they can be rescheduled.
				List<WorkInstruction> victimWis = ControlUtils.listWisForWa(victimWa);
				for (WorkInstruction wi : victimWis) {
					// Work instructions already tied to a CHE WA stay with the victim. Only the
					// others are unlinked and stripped of dispatch and scheduling data.
					if (wi.getWiCheWorkAssignment() != null) {
						continue;
					}
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Unlinked " + wi.getWiMoveStage().getName() + " " + wi.describeWi() + " from victim " + victimWa.describeWa()
								         + " to make it available for re-scheduling (as opportunistic twin)");
					}
					wi.updateWiItvWorkAssignment(null);
					ControlUtils.clearWiItvDispatchFields(wi);
					ControlUtils.clearWiItvSchedulingFields(wi);

					HibernateApi.getInstance().saveOrUpdate(wi);
				}
			}

			// The receival WA's drive instruction cannot go to the inactive victim, so un-dispatch it.
			if (receivalDriveInstruction != null) {
				LOGGER.info("discharge swap: Un-dispatching " + receivalDriveInstruction + " from " + inReceivalWa + " since it cannot be swapped to " + victimWa + " (not active)");
				// The drive instruction is detached from the receival WA and set back to PLANNED.
				receivalDriveInstruction.setDiWorkAssignment(null);
				receivalDriveInstruction.setDiStatus(DriveInstructionStatusEnum.PLANNED);

				HibernateApi.getInstance().flush();
			}
			return wiForVictimWa;
		}

		if (wiForVictimWa == null) {
			// The drive instruction moves only when its work queue equals the discharged WI's
			// queue. A null queue never matches.
			if (receivalDriveInstruction != null && receivalDriveInstruction.getDiWorkQueue() != null && receivalDriveInstruction.getDiWorkQueue().equals(inDischargedWi.getWiWorkQueue())) {
				// A drive instruction in the same work queue is reassigned to the victim WA.
				LOGGER.info("discharge swap: Swapping " + receivalDriveInstruction + " to victim " + victimWa.describeWa());
				receivalDriveInstruction.setDiWorkAssignment(victimWa);

				HibernateApi.getInstance().flush();
			} else {
				LOGGER.info("discharge swap: No suitable work instructions found for the victim wa: " + victimWa.describeWa());
			}
			return wiForVictimWa;
		}

		// A WI with a pending N4-initiated ITV cancel is not relinked, but it is still returned.
		if (ControlUtils.isN4InitiatedItvCancelInProgress(wiForVictimWa)) {
			String cheInfo = wiForVictimWa.getWiIntendedChe() != null ? " to ITV[" + wiForVictimWa.getWiIntendedChe().getCheShortName() + "]" : "";
			LOGGER.info("discharge swap: Victim " + wiForVictimWa.describeWi() + " has an N4-initiated cancel pending" + cheInfo + ", not swapping it");
			return wiForVictimWa;
		}

		LOGGER.info("discharge swap: Swapping " + wiForVictimWa.describeWi() + " to victim " + victimWa.describeWa());
		wiForVictimWa.updateWiItvWorkAssignment(victimWa);
		wiForVictimWa.updateIntendedChe(victimWa.getWorkassignmentChe());
		// The victim inherits the discharged WI's dispatch flag. When that flag is true, the
		// dispatch fields are filled for the victim's CHE and purpose.
		wiForVictimWa.updateWiEcStateItvDispatch(inDischargedWi.getWiEcStateItvDispatch());
		if (inDischargedWi.getWiEcStateItvDispatch()) {
			// The discharged WI was dispatched, so dispatch the swapped one to the victim as well.
			getControlDispatcher().updateWorkInstructionDispatchFields(wiForVictimWa, victimWa.getWorkassignmentChe(), victimWa.getWorkassignmentMovePurposeEnum());
		}

		HibernateApi.getInstance().flush();
		return wiForVictimWa;
	}



	/**
	 * Returns the first eligible WI, in listing order, that is not the next WI of a unit
	 * discharged in the same exchange. An empty listing is logged as an error. Both cases with no
	 * match return null.
	 */
	private static WorkInstruction getWiFromReceivalWaToSwapToVictimWa(@NotNull WorkAssignment inReceivalWa, @NotNull List<UnitFacilityVisit> inUfvsBeingDischarged) {
		List<WorkInstruction> workInstructions = ControlUtils.listWisForWa(inReceivalWa);
		if(workInstructions.isEmpty()) {
			LOGGER.error("discharge swap: No work instructions found for " + inReceivalWa.describeWa());
			return null;
		}
		for (WorkInstruction wi: workInstructions) {
			// Skipping co-discharged units keeps a WI that is landing right now from being handed
			// to the victim.
			if (isEligibleForSwapping(wi, inReceivalWa) && !wiBelongsToUfvBeingDischarged(wi, inUfvsBeingDischarged)) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("discharge swap: Found " + wi.describeWi() + " from " + inReceivalWa + " to swap to victim AGV");
				}
				return wi;
			}
		}
		return null;
	}

	private static boolean wiBelongsToUfvBeingDischarged(final WorkInstruction inWi, @NotNull final List<UnitFacilityVisit> inUfvsBeingDischarged) {
		for(UnitFacilityVisit ufv: inUfvsBeingDischarged){
			// With an empty list nothing is excluded.
			if (inWi.equals(ufv.getNextWorkInstruction())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isEligibleForSwapping(final WorkInstruction inWorkInstruction, final WorkAssignment inWorkAssignment){
		// PLANNED and FETCH_UNDERWAY are always eligible. CARRY_READY is eligible only when the
		// receival WA's CHE is an ASH.
		return WiMoveStageEnum.PLANNED.equals(inWorkInstruction.getWiMoveStage()) ||
				WiMoveStageEnum.FETCH_UNDERWAY.equals(inWorkInstruction.getWiMoveStage()) ||
				(CheKindEnum.ASH.equals(inWorkAssignment.getWorkassignmentChe().getCheKindEnum()) && WiMoveStageEnum.CARRY_READY.equals(inWorkInstruction.getWiMoveStage()));
	}

	// Turned off: never yields a candidate.
	private List<WorkInstruction> getPossibleCandidateWiForVictimAgv(WorkAssignment inWorkAssignment) {
		return Collections.emptyList();
	}

	private boolean wqHasMorePlannedWi(WorkQueue inWq) {
		// True when the queue, matched by its gkey, still has at least one WI in PLANNED stage.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWq.getWqGkey()))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));
		return HibernateApi.getInstance().existsByDomainQuery(dq);
	}

	private void validateDischarge(UnitFacilityVisit inUnitFacilityVisit, VisitDetails inCvCvd) throws BizViolation {

		// Each violation is chained onto the previous one, so all three basic checks are reported
		// together.
		BizViolation bv = null;

		IEventType eventType = getServicesManager().getEventType(EventEnum.UNIT_DISCH.getKey());
		Unit unit = inUnitFacilityVisit.getUfvUnit();
		String unitId = unit.getHumanReadableKey();

		// Unit must be active
		if (!unit.isActive()) {
			bv = BizViolation.create(InventoryPropertyKeys.UNITS__NOT_ACTIVE, bv, unitId, eventType.getId());
		}

		// Unit must be active in given facility
		if (!inUnitFacilityVisit.equals(unit.getUnitActiveUfvNowActive())) {
			bv = BizViolation.create(InventoryPropertyKeys.UNITS_NOT_ACTIVE_IN_FACILITY, bv, unitId, inUnitFacilityVisit.getUfvFacility().getFcyId());
		}

		// Unit must be discharging from vessel or train
		String cvdEntityName = inCvCvd.getEntityName();
		// The visit is identified only by its entity name string. Any other carrier visit kind is
		// rejected.
		if (!"VesselVisitDetails".equals(cvdEntityName) && !"TrainVisitDetails".equals(cvdEntityName)) {
			bv = BizViolation.create(InventoryPropertyKeys.UNITS_CAN_ONLY_DISCH_FROM_VESSEL_OR_TRAIN, bv, unitId);
		}

		// Fail early here
		if (bv != null) {
			throw bv;
		}

		// Make sure the event is allowed for this unit
		bv = getServicesManager().verifyEventAllowed(eventType, unit);
		if (bv != null) {
			throw bv;
		}

		// The final check is delegated to the visit details. It runs only after all the earlier
		// checks have passed.
		inCvCvd.verifyDischargeAllowed(inUnitFacilityVisit);
	}

	private void reconcileIdentifiedUnitWithQcWa(@NotNull WorkAssignment inWorkAssignment, @NotNull UnitFacilityVisit inUnitFacilityVisit) throws BizViolation {
		UnitYardVisit uyv = inUnitFacilityVisit.getUyvForYard(ContextHelper.getThreadYard());
		WorkInstruction nextWi = uyv.getNextWorkInstruction();

		// When the unit has no next WI, one is created for this QC WA. Validation and linking then
		// run the same way for an existing or a new WI.
		if (nextWi == null) {
			nextWi = createNewWorkInstruction(inWorkAssignment, inUnitFacilityVisit);
		}
		validateWorkInstruction(inWorkAssignment, nextWi);
		linkWiWithQcWa(inWorkAssignment, nextWi);
	}

}
