package com.talbero.control.business.taskhandlers.qc;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles QC task callbacks for unknown containers, target-locked events from AHT vehicles,
 * and related work instruction and event clean-up.
 */
public class QcTasks implements IQcTaskDelegate {

	private static final Logger LOGGER = Logger.getLogger(QcTasks.class);

	/**
	 * Called when an unidentified unit is received OFFQC.
	 * Waits on reception of IDENTIFIED update, or completes and registers
	 * CMPL
	 *
	 * @param inWorkAssignment
	 * @param inQcTranId
	 * @param inSourceTime
	 * @param inQcCmdRef is the ${LINE}${OPS}
	 * @param inQcOrdCtr specifies the position of the unit within a siet
	 * @param inOriginEciPos is the current (before move) position of the QC trolley
	 * @param inPrevEciPos is the previous position of the QC trolley
	 * @param inCurEciPos is the current position of the QC trolley
	 */
	@Override
	public void processQcUnknownCntrOffQc(@NotNull WorkAssignment inWorkAssignment,
										  String inUnitRef,
										  String inQcTranId,
										  @NotNull Date inSourceTime,
										  @NotNull String inQcCmdRef,
										  @Nullable String inQcOrdCtr,
										  @NotNull EciPosition inOriginEciPos,
										  @NotNull EciPosition inPrevEciPos,
										  @NotNull EciPosition inCurEciPos)
			throws BizViolation {

		// A null origin is read as a CAS unit position update rather than a QC trolley move, so
		// the unit always waits for identification (or is cancelled on timeout) and none of the
		// release rules below apply.
		if (inOriginEciPos == null) {
			LOGGER.info("origin ECI position not provided, assume CAS unit position update case, " + inWorkAssignment.describeWa());
			throwToWaitForIdentificationOrCancelIfTimedOut(inWorkAssignment, inUnitRef, inQcTranId,
														   inSourceTime);
			return;
		}

		// An unidentified unit taken from the QC platform or spreader and put onto a vessel
		// position with a generic carrier id cannot be completed, so the WA is rejected instead of
		// waiting.
		if ((EciPosType.QCPLATFORM.equals(inOriginEciPos.getEciPosType()) ||
		     EciPosType.QCSPREADER.equals(inOriginEciPos.getEciPosType())) &&
				EciPosType.VESSEL.equals(inCurEciPos.getEciPosType()) &&
				CarrierVisit.isGenericId(inCurEciPos.getLocPosition().getPosLocId())) {
			LOGGER.info(String.format("Cancelling " + ControlUtils.describeWaInclWi(inWorkAssignment) + " although not identified, because the move was from %s to %s", inOriginEciPos, inCurEciPos));
			// The move is rejected rather than completed; the error details set next tell the user
			// why.
			getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.REJECTED);
			inWorkAssignment.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.QC_WA_INVALID_UNIDENTIFIED_COMPLETE_MOVE, null));
			return;
		}

		// logic for unidentified released containers only for other (non-vessel) cases
		boolean canCompleteWithoutIdentification =
				canCompleteWithoutIdentification(inQcCmdRef, inQcOrdCtr, inOriginEciPos, inPrevEciPos, inCurEciPos);
		// Any case the release rules refuse falls back to waiting, so this method never completes
		// a move that those rules did not approve.
		if (!canCompleteWithoutIdentification) {
			//It's not OK to release an unidentified container; either there are
			// other issues or unequip is not complete.
			// Thus, wait for identification or cancel if timed out
			throwToWaitForIdentificationOrCancelIfTimedOut(inWorkAssignment, inUnitRef, inQcTranId, inSourceTime);
			return;
		}

		// Complete the WI and WA for a released unit
		ensureQcWaWiOffQc(inWorkAssignment);
		LOGGER.info("completing QC WA for unknown cntr off QC, " + inWorkAssignment.describeWa());
		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);
		// The CMPL event uses the unit's current trolley position, and the trolley type comes from
		// the previous and current positions together.
		getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment,
											inUnitRef, inQcTranId, inCurEciPos.getLocPosition(),
											false, trolleyTypeForQcMove(inPrevEciPos, inCurEciPos), true);
	}

	/**
	 * Process an updated position event for a Che which has hauled an unknown container,
	 * Produce the Fetch event here. Note that ControlTaskHandler will route to a
	 * different method for CAS CHEs, which get their Fetch events from the TOS and not
	 * from here.
	 *
	 * @param inQcWorkAssignment
	 * @param inUnitRefIds
	 * @param inCheId
	 * @param inSourceTime
	 * @throws BizViolation
	 */
	@Override
	public void processUnknownCntrLiftedByYardChe(WorkAssignment inQcWorkAssignment,
												  String inUnitRefIds,
												  String inCheId,
												  Date inSourceTime) throws BizViolation {
		Che che = Che.findCheByShortName(inCheId, ContextHelper.getThreadYard());
		if (che == null) {
			LOGGER.error("CHE with name " + inCheId + " not found");
			return;
		}

		if (che.isAutomatedItv() || che.isAutoStrad()) {
			String[] unitRefIdCollection = inUnitRefIds.split(" +");
			for (String unitRef : unitRefIdCollection) {
				getControlManager().registerEcEvent("FTCH", inSourceTime, che, null, unitRef, null, true);
			}

		} else {
			LOGGER.error("Unsupported CHE kind in processUnknownCntrLifteddByYardChe() of " + che + ", ignoring");
		}
	}

	/**
	 * May produce a LDDV event immediately, or park a FETCH on the ASH and wait
	 * for QC to be identified.
	 *
	 * @param inQcWorkAssignment
	 * @param inLockedUnitRefIds
	 * @param inCheWaGkey
	 * @param inSourceTime
	 * @throws BizViolation
	 */
	@Override
	public void processQcTargetLockedByAht(WorkAssignment inQcWorkAssignment,
										   String inLockedUnitRefIds,
										   long inCheWaGkey,
										   Date inSourceTime) throws BizViolation {
		CodeTimer timer = new CodeTimer(LOGGER, Level.DEBUG);
		WorkAssignment ahtWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inCheWaGkey);

		if (!isAhtWaValidForTargetLockedEvent(ahtWa, inQcWorkAssignment, inLockedUnitRefIds)) {
			return;
		}

		// Refs are split on runs of spaces, so "A  B" gives two refs.
		String[] unitRefIdCollection = inLockedUnitRefIds.split(" +");
		// Only the first two unit refs get FTCH events below; a third ref would be counted for
		// twin status but not fetched.
		boolean isTwinTarget = unitRefIdCollection.length > 1;

		// get UFVs and sequences (Qc trans IDs) from Unit references for find the TOP Unit/WI by transaction ID and follow on move
		List<UnitFacilityVisit> lockedIdentifiedUfvs = getControlFinder().findUfvsWithUnitRefs(unitRefIdCollection);
		// The transaction id comes from the first unit's QCFL event and is null when there is
		// none; the FTCH events and the purge below still use it.
		String transId = resolveQcTransactionIdFromUnitReference(unitRefIdCollection[0]);

		// Twin target with only one identified unit: the other unit is not identified,
		// so handle it as a target lock with an unidentified container.
		if (isTwinTarget && lockedIdentifiedUfvs.size() == 1) {
			handleAhtTargetLockedForUnIdentifiedCtr(ahtWa);
			return;
		}

		// The AHT position is moved to the QC transfer point in both remaining branches: waiting
		// for identification and handling an identified lock.
		updateAhtPosToQcTp(ahtWa.getWorkassignmentChe(), inQcWorkAssignment.getWorkassignmentChe());

		// Even when UFVs are found, the QC WA itself must report the unit identified; otherwise
		// the lock is parked as FTCH events.
		if (lockedIdentifiedUfvs.isEmpty() || !isUnitIdentified(inQcWorkAssignment.getWorkassignmentGkey())) {
			// Unit is not yet identified or QC WA is not complete. Register and wait for events.

			LOGGER.info("processQcTargetLockedByAht waiting for container identification: " + inLockedUnitRefIds);
			// Register FTCH for each locked unit
			getControlManager().registerEcEvent("FTCH", inSourceTime, ahtWa, unitRefIdCollection[0],
												transId, null, isTwinTarget, null);
			// The second FTCH shares the transaction id, so a later purge by that id covers both
			// units.
			if (isTwinTarget) {
				getControlManager().registerEcEvent("FTCH", inSourceTime, ahtWa, unitRefIdCollection[1],
													transId, null, isTwinTarget, null);
			}

			// Handle target lock with unidentified container
			handleAhtTargetLockedForUnIdentifiedCtr(ahtWa);
			// whenever if we received next target lock for AHT, there could be few units locked, but not all; so remove wrong FTCH events
			purgeAhtFetchEventForUnitsNotTargetLocked(transId, Arrays.asList(unitRefIdCollection));

		} else {
			// we get to this block if QC unit is officially identified, though not necessarily off QC or complete
			if (!isUnitsInBackReachArea(inQcWorkAssignment, lockedIdentifiedUfvs)) {
				// Wait for the UFVs to reach the back reach area
				throwToWaitForIdentificationOrCancelIfTimedOut(inQcWorkAssignment, inLockedUnitRefIds, "", inSourceTime);
			}
			// The fewer-units case returns before the normal target-locked handling, so a partial
			// lock never produces the full pick-up handling as well.
			if (handleAhtTargetLockedWithFewerUnits(ahtWa, lockedIdentifiedUfvs)) {
				return;
			}

			handleAhtTargetLocked(ahtWa, inSourceTime, lockedIdentifiedUfvs);
		}

		// Reached only on the full path; the early returns above skip this timing report.
		timer.reportTotalInterval("processQcTargetLockedByAht completed: " + inLockedUnitRefIds);
	}

	/**
	 * Returns true if the aht workassignment is valid for a
	 * target locked event to be processed.
	 *
	 * @param inAhtWa           - aht workassignment being validated
	 * @param inQcWa            - received qc move's workassignment
	 * @param inUnitRefIds      - received qc units
	 *
	 * @return - true if the workassignment is valid for
	 *           processing further else false
	 */
	protected boolean isAhtWaValidForTargetLockedEvent(WorkAssignment inAhtWa,
													   WorkAssignment inQcWa,
													   String inUnitRefIds) {

		// Checks run in order: shuttle kind, then ITV_RECEIVE purpose, then the discharge checks.
		// Only the wrong CHE kind is logged as an error; the other rejections log at debug.
		if (!inAhtWa.getWorkassignmentChe().isAutoShuttle()) {
			String reason = "Aht WorkAssignment with wrong che kind: " + inAhtWa.getWorkassignmentChe().getCheKindEnum();
			LOGGER.error(getMessageForInvalidTargetLockedHandling(reason, inAhtWa, inQcWa, inUnitRefIds));
			return false;

		} else if (!WaMovePurposeEnum.ITV_RECEIVE.equals(inAhtWa.getWorkassignmentMovePurposeEnum())) {
			if (LOGGER.isDebugEnabled()) {
				String reason = "Aht WorkAssignment with wrong move purpose: " + inAhtWa.getWorkassignmentMovePurposeEnum();
				LOGGER.debug(getMessageForInvalidTargetLockedHandling(reason, inAhtWa, inQcWa, inUnitRefIds));
			}
			return false;
		}
		// A valid WA must also carry a vessel discharge that is not a follow-on yard move.
		return checkIfDischargeMove(inAhtWa, inQcWa, inUnitRefIds);
	}

	protected boolean checkIfDischargeMove(WorkAssignment inAhtWa,
										   WorkAssignment inQcWa,
										   String inUnitRefIds) {

		//Get all WIs of AHT WA
		List<WorkInstruction> wiList = findWisLinkedToWaOrCarriedByChe(inAhtWa);

		// Only the first WI's move kind decides whether the WA is a discharge.
		if (wiList.isEmpty() || !WiMoveKindEnum.VeslDisch.equals(wiList.get(0).getWiMoveKind())) {
			if (LOGGER.isDebugEnabled()) {
				String reason = "Aht WorkAssignment is not for discharge move";
				LOGGER.debug(getMessageForInvalidTargetLockedHandling(reason, inAhtWa, inQcWa, inUnitRefIds));
			}
			return false;
		} else if (isAshReceiveWaForFollowOnYardMove(inAhtWa, wiList)) {
			if (LOGGER.isDebugEnabled()) {
				String reason = "Aht WorkAssignment receiving follow-on yard move";
				LOGGER.debug(getMessageForInvalidTargetLockedHandling(reason, inAhtWa, inQcWa, inUnitRefIds));
			}
			return false;
		}

		return true;
	}

	/**
	 * Returns reason for invalid target locked handling logged in case
	 * AHT workassignment is invalid
	 *
	 * @param inReason      - reason for invalidation, logged as part of message
	 * @param inAhtWa       - aht workassignment
	 * @param inQcWa        - received qc move's workassignment
	 * @param inUnitRefIds  - received qc units
	 * @return              - the message
	 */
	protected String getMessageForInvalidTargetLockedHandling(String inReason,
															  WorkAssignment inAhtWa,
															  WorkAssignment inQcWa,
															  String inUnitRefIds) {

		return String.format(inReason + ", exit target locked message handler. " +
							 "Aht Wa: %s, Qc Wa: %s and Unit ref IDs: %s",
							 inAhtWa.describeWa(), inQcWa.describeWa(), inUnitRefIds);
	}

	/**
	 * Logic to identify if the received machine assigned workinstruction is for
	 * a yard move or WI2WI Move.
	 *
	 * @param inAhtWa   - aht workassignment
	 * @param inWiList  - list of workinstructions linked to the WA
	 * @return          - true if the received wa is for a yard move.
	 *                      The workinstruction must be
	 *                      (a) a vessel discharge from a waterside transfer point
	 *                      (b) Only one workinstruction linked to WA
	 */
	protected boolean isAshReceiveWaForFollowOnYardMove(@NotNull WorkAssignment inAhtWa,
														@NotNull List<WorkInstruction> inWiList) {

		// Zero WIs, or two or more, never count as a follow-on yard move; only a single WI is
		// examined.
		if (inWiList.isEmpty() || inWiList.size() > 1) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("Work instructions found %s for WA %s", inWiList.size(), inAhtWa.describeWa()));
			}
			return false;
		}

		WorkInstruction wi = inWiList.get(0);
		LocPosition fromPosition = wi.getWiFromPosition();
		return WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind()) &&
			   fromPosition != null && fromPosition.isWatersideTransferPoint();
	}

	/**
	 * Returns list of work instructions:
	 * (a) linked to the received machine assigned workassignment, OR
	 * (b) carried by the incoming chassis
	 *
	 * @param inAhtWa   - aht workassignment
	 * @return          - list of work instructions linked to be WA or carried by
	 *                      the chassis
	 */
	protected List<WorkInstruction> findWisLinkedToWaOrCarriedByChe(@NotNull WorkAssignment inAhtWa) {

		//Get all Work Instructions linked to the WA
		List<WorkInstruction> wiList = ControlUtils.listWisForWa(inAhtWa);

		//Case for QC scenario where WorkInstruction is not yet linked to WorkAssignment
		if (wiList.isEmpty()) {
			// Falls back to the WIs the CHE already carries when none are linked to the WA yet.
			wiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inAhtWa.getWorkassignmentChe());
			LogUtils.forceLogAtDebug(LOGGER, "Using work instructions carried by Itv: " + wiList.size());
		}
		return wiList;
	}

	private void handleAhtTargetLockedForUnIdentifiedCtr(@NotNull WorkAssignment inAhtWa) {
		LOGGER.warn("Handling target locked with unidentified container for " + inAhtWa.describeWa());
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inAhtWa);
		if (wiList.isEmpty()) {
			LOGGER.warn("No WorkInstruction found for " + inAhtWa.describeWa());
			return;
		}

		//Clear auto dispatch related fields from WI
		for (WorkInstruction wi : wiList) {
			// Auto-dispatch and off-WI history are cleared on every WI of the WA, so dispatch does
			// not keep working from stale assignments.
			ControlUtils.clearWiItvAutoDispatchFields(wi);
			ControlUtils.clearCheOffWiHistory(inAhtWa.getWorkassignmentChe(), wi);
		}

		//Since unidentified containers are locked so, Que gets struck.So suspend dispatching.
		LOGGER.warn("Shuttle target locked with unidentified containers, suspending auto dispatch for " + inAhtWa.getWorkassignmentChe());
		// The suspension stays set after this call; this class never sets it back to false.
		inAhtWa.getWorkassignmentChe().setCheSuspendAutoDispatch(true);
	}


	/**
	 * When what the shuttle is trying to pick is less than what is being carried. For ex: Taking double plus carrying
	 * a 40 ft. This method checks to ensure this scenario and cancels the anticipated deliver WA if present.
	 * @param inAhtWa
	 * @param inLockedIdentifiedUfvs
	 * @return
	 */
	private boolean handleAhtTargetLockedWithFewerUnits(WorkAssignment inAhtWa, List<UnitFacilityVisit> inLockedIdentifiedUfvs) throws BizViolation {
		// A lock counts as fewer units only when fewer UFVs are locked than WIs are carried. For
		// example, two carried 20 ft WIs with one locked UFV gives 1 < 2. Without a deliver WA
		// this is checked only while the AHT WA is PENDING_COMPLETION.
		boolean isTargetLockedWithFewerUnits = false;
		List<WorkInstruction> wisBeingCarried;
		WorkAssignment existingDeliverWa = getControlFinder().findActiveWorkAssignmentForChe(inAhtWa.getWorkassignmentChe(), WaMovePurposeEnum.ITV_DELIVER);
		if (existingDeliverWa != null) {
			wisBeingCarried = getControlFinder().findWorkInstructionsForWorkAssignment(existingDeliverWa);
			if (inLockedIdentifiedUfvs.size() < wisBeingCarried.size()) {
				isTargetLockedWithFewerUnits = true;
			}
		} else {
			wisBeingCarried = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inAhtWa.getWorkassignmentChe());
			if (WaStatusEnum.PENDING_COMPLETION.equals(inAhtWa.getWorkassignmentStatusEnum())) {
				if (inLockedIdentifiedUfvs.size() < wisBeingCarried.size()) {
					isTargetLockedWithFewerUnits = true;
				}
			}
		}

		if (isTargetLockedWithFewerUnits) {
			// Order: release the unlocked WIs, cancel the deliver WA, request laden dispatch for
			// the locked units, then re-plan the destinations of all carried WIs.
			revokeWisMissingInCurrentTargetLockedEvent(inAhtWa, wisBeingCarried, inLockedIdentifiedUfvs);
			// The deliver WA may be null here (the PENDING_COMPLETION path); in that case the
			// cancel step does nothing.
			cancelAhtDeliverWa(existingDeliverWa, ControlUtils.getFailedToPickAsTwinMsg());
			requestLadenDispatchForLockedUfvs(inLockedIdentifiedUfvs);
			updateDestinationIfTwinDischargeToDiffBlock(wisBeingCarried);
		}
		return isTargetLockedWithFewerUnits;
	}
	
	private void cancelAhtDeliverWa(WorkAssignment inAhtDeliverWa, String inReason) {
		if (inAhtDeliverWa != null) {
			LOGGER.debug(String.format("Requesting cancel for %s with reason %s", inAhtDeliverWa.describeWa(), inReason));
			getControlDispatcher().enqueueCancelRequest(inAhtDeliverWa, false, inReason);
		}
	}

	private void revokeWisMissingInCurrentTargetLockedEvent(WorkAssignment inAhtWa, List<WorkInstruction> inExistingLockedWis, List<UnitFacilityVisit> inLockedUfvs) {
		//Reset the WI for those units whose entry is not found in current lock event
		for (WorkInstruction wi : inExistingLockedWis) {
			UnitFacilityVisit ufv = wi.getWiUfv();
			// Matching uses UFV equality against the locked list, so every carried WI whose UFV
			// was not locked is reset.
			if (!inLockedUfvs.contains(ufv)) {
				LOGGER.debug("Resetting WI as its not found in current target locked event " + wi.describeWi());
				// The WI moves from CARRY_UNDERWAY back to CARRY_READY and loses its ITV WA and
				// dispatch fields, so it can be dispatched again.
				getControlManager().advanceWiMoveStage(wi, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.CARRY_READY);
				wi.setLadenDispatchRequested(false);
				wi.updateWiItvWorkAssignment(null);
				ControlUtils.clearWiItvDispatchFields(wi);
				ControlUtils.clearWiItvSchedulingFields(wi);
				ControlUtils.clearCheOffWiHistory(inAhtWa.getWorkassignmentChe(), wi);
				// The ASC WA of the released WI's follow-on move is cancelled, because its pick-up
				// will not come from this shuttle.
				cancelAscWorkAssignment(wi);
			}
		}
	}

	protected void updateDestinationIfTwinDischargeToDiffBlock(@NotNull List<WorkInstruction> inWisBeingCarried) {
		// Re-planning only applies to a twin, so fewer than two carried WIs leaves every plan as
		// it is.
		if (inWisBeingCarried.size() < 2) {
			return;
		}

		LogUtils.forceLogAtDebug(LOGGER, "FailedToPickAsTwin - will check and update destination if delivering to diff blocks");
		for (WorkInstruction wi : inWisBeingCarried) {
			updatePlanToUltimateDestinationIfNecessary(wi);
		}
	}

	/**
	 * In case of twin-discharge, if pick failure of one unit then change destination of other unit
	 * to ultimate destination (Note - same Work queue is to be used to confirm same vessel moved destination).
	 *
	 * Scenario:
	 * WI1: ITV -> Yard
	 * WI2: Yard -> final destination
	 *
	 * Desired: WI1: ITV -> final destination (ultimate destination got in WI2)
	 *
	 * @param inWi
	 */
	protected void updatePlanToUltimateDestinationIfNecessary(@NotNull WorkInstruction inWi) {
		WorkInstruction nextWi = inWi.getNextWorkInstruction();
		//Proceed only if there is a follow on move within same work queue
		if (nextWi != null && inWi.getWiWorkQueue().equals(nextWi.getWiWorkQueue())) {
			//A follow-on move that is still part of the vessel discharge holds the ultimate destination of WI
			if (WiMoveKindEnum.VeslDisch.equals(nextWi.getWiMoveKind())) {
				LogUtils.forceLogAtDebug(LOGGER, String.format("FailedToPickAsTwinToDiffBlock - updating destination of %s to %s", inWi.describeWi(), nextWi.getWiPosition()));
				// WI1 takes its follow-on's position before the follow-on is deleted. For example,
				// ITV->Yard plus Yard->Final becomes ITV->Final.
				inWi.updatePosition(nextWi.getWiPosition());

				LogUtils.forceLogAtDebug(LOGGER, String.format("FailedToPickAsTwinToDiffBlock - purging follow-on move %s", nextWi.describeWi()));
				// The follow-on is deleted only after its position has been copied, and only when
				// it is in the same work queue and is a vessel discharge.
				Roastery.getHibernateApi().delete(nextWi);
			}
		}
	}
	
	protected static String getRelatedAshFailedToPickAsTwinMsg() {
		return getMessageTranslator().getMessage(ControlPropertyKeys.RELATED_ITV_WORKASSIGNMENT_ABORTED);
	}

	//Cancel Corresponding Asc WA
	protected void cancelAscWorkAssignment(@NotNull WorkInstruction inItvWi) {
		WorkInstruction ascWi = inItvWi.getNextWorkInstruction();
		// A WI without a follow-on has not been split yet, so there is no ASC WA to cancel.
		if (ascWi == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("WI is not yet split, Asc is not yet dispatched for: " + inItvWi.describeWi());
			}
			return;
		}

		WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
		if (ascWa == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Asc WA is null for %s, no Asc cancel required for %s", ascWi.describeWi(), inItvWi.describeWi()));
			}
			return;
		}

		// Only active ASC WAs are cancelled; inactive ones are left alone.
		if (ascWa.hasSomeActiveStatus()) {
			String reason = getRelatedAshFailedToPickAsTwinMsg();
			LOGGER.debug(String.format("Requesting cancel for %s with reason %s", ascWa.describeWa(), reason));
			getControlDispatcher().enqueueCancelRequest(ascWa, false, reason);
		} else {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Work assignment not active, not requesting cancel for " + ascWa.describeWa());
			}
		}
	}

	private void requestLadenDispatchForLockedUfvs(List<UnitFacilityVisit> inLockedUfvs) {
		for (UnitFacilityVisit lockedUfv : inLockedUfvs) {
			// Locked UFVs with no next WI are skipped without a dispatch request.
			WorkInstruction wi = lockedUfv.getNextWorkInstruction();
			if (wi != null) {
				LOGGER.debug("Request laden dispatch for " + wi.describeWi());
				// If ITV WA is already success/completed we still need to request laden dispatch
				// to complete the corresponding Asc WA; Consider scenario when asc WA is pending
				// because trolley has had not reached for pick-up and meanwhile second ufv is received
				// so ITV already received twin-target and now asc 2nd wi requires laden movereq
				getControlDispatcher().requestLadenDispEarly(wi);
			}
		}
	}

	private void purgeAhtFetchEventForUnitsNotTargetLocked(String inQcTranId, List<String> inLockedUnitRefs ) {
		List<EcEvent> existingTargetLockedEvents = findUnreconciledAhtFetchEcEventsForQcTranId(inQcTranId);
		for(EcEvent ecEvent : existingTargetLockedEvents) {
			// FTCH events whose unit ref is not in the current lock are deleted, so after a
			// re-lock only events for the locked units remain.
			if( !inLockedUnitRefs.contains(ecEvent.getEceventUnitReference())) {
				LOGGER.debug("Deleting aht fetch ec event for unit ref " + ecEvent.getEceventUnitReference());
				Roastery.getHibernateApi().delete(ecEvent);
			}
		}
	}

	private String resolveQcTransactionIdFromUnitReference(String inUnitRefId) {
		DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
				.addDqField(ArgoField.ECEVENT_TRANSACTION_ID)
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRefId))
				.addDqPredicate(PredicateFactory.isNotNull(ArgoField.ECEVENT_TRANSACTION_ID))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "QCFL"));
		// Be sure to get only 1
		dq.setMaxResults(1);
		// At most one QCFL event is read; if several match, which transaction id is returned
		// depends on the query order.
		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);
		// Returns null when no QCFL event with a transaction id exists for the unit ref.
		return qr.getTotalResultCount() > 0 ? (String) qr.getValue(0, ArgoField.ECEVENT_TRANSACTION_ID) : null;
	}


	/**
	 * Returns the FTCH EcEvents found for the corresponding transaction id, excluding those with sub type 44
	 */
	private List<EcEvent> findUnreconciledAhtFetchEcEventsForQcTranId(String inTransactionId) {
		// FTCH events with sub type 44 are left out, so the purge never deletes them.
		DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "FTCH"))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inTransactionId))
				.addDqPredicate(PredicateFactory.ne(ArgoField.ECEVENT_SUB_TYPE, 44L));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}

	private List<EcEvent> findEcEventsForUnknownUnit(String inQcEventType, String inUnitRef, String inTransactionId) {
		DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inQcEventType))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inTransactionId));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}
}
