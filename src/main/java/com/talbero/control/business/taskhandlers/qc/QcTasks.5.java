package com.talbero.control.business.taskhandlers.qc;
import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.swap.LoadSwapRequestByN4;
import com.talbero.control.business.taskhandlers.qc.dischargebento.DischargeEventInfo;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoSenderBackgroundJob;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.EciPositionSerializer;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.external.util.ArgoExtensionUtils;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.workflow.business.WorkflowCannotProceedException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QcTasks implements IQcTaskDelegate {

	private IArgoYardUtils _argoYardUtils;

	/**
	 * Only AGVs are checked. When the unit exceeds the AGV's lift limit and the WI was planned for
	 * a transfer rack, the WI is switched to direct transfer and saved. A null result from the
	 * weight check counts as within limits. The method always returns an empty string.
	 */
	@Override
	public String validateAgvLiftCapacity(@NotNull Che inCheTruck, EquipNominalLengthEnum inUnitLength, @NotNull Double inUnitWeightKg, @Nullable EciCraneLiftMode inLiftMode, @Nullable UnitFacilityVisit inTwinUfv, @Nullable WorkInstruction inAgvWI, @NotNull MessageCollector inOutMessageCollector) {
		if (inCheTruck != null && CheKindEnum.AGV.equals(inCheTruck.getCheKindEnum())) {
			if (Boolean.FALSE.equals(InventoryControlUtils.isWeightWithinLimitForHandling(inCheTruck.getCheKindEnum(), CheUnitHandlingTypeEnum.LIFT, inUnitWeightKg, inUnitLength, inTwinUfv))
					&& inAgvWI != null && DeckingRestrictionEnum.TRANSFER_RACK.equals(inAgvWI.getWiDeckingRestrict())) {
				LOGGER.warn("Unit beyond lift capacity of AGV but not above carry capacity. Changing the WorkInstruction decking restriction to Synchronous (Direct).");
				inAgvWI.updateWiDeckingRestriction(DeckingRestrictionEnum.TRANSFER_DIRECT);
				HibernateApi.getInstance().saveOrUpdate(inAgvWI);
			}
		}
		return "";
	}

	@Nullable
	private static UnitFacilityVisit getUfvOnQcWa(@NotNull WorkAssignment inQcWa) {
		WorkInstruction wi = getWiOnQcWa(inQcWa);
		return wi == null ? null : wi.getWiUfv();
	}

	@Nullable
	private static WorkInstruction getWiOnQcWa(@NotNull WorkAssignment inQcWa) {
		return ControlUtils.getWiOnQcWa(inQcWa);
	}

	/**
	 * Saves a clone of the given event with subtype 44, the given unit id and the given move kind.
	 * The passed event itself is left unchanged. A clone failure is logged and rethrown as a
	 * BizFailure.
	 */
	public static EcEvent registerReconciledEcEvent(EcEvent ecEvent, String unitId, String moveKind) {
		EcEvent newDuplicatedEcE = null;

		try {
			newDuplicatedEcE = (EcEvent) ecEvent.clone();
			newDuplicatedEcE.setEceventSubType(44L);
			newDuplicatedEcE.setEceventUnitIdName(unitId);
			newDuplicatedEcE.setEceventMoveKind(moveKind);
			HibernateApi.getInstance().save(newDuplicatedEcE);
		} catch (CloneNotSupportedException bf) {
			LOGGER.error(bf.getMessage(), bf);
			throw BizFailure.wrap(bf);
		}

		return newDuplicatedEcE;
	}

	@Override
	public void recordServiceEventOnCheException(@NotNull Che inChe, @Nullable Entity inRelatedEntity,
													@Nullable EventType inEventType, @NotNull String inMessage)
			throws BizViolation {
		InventoryServicesUtils.recordServiceEventOnCheException(inChe, inRelatedEntity, inEventType, inMessage);
	}

	/**
	 * Nothing is bumped if neither the unit's last known position nor the CHE's range gives a QC
	 * platform or QC TZ block. This case is only logged.
	 */
	private void bumpUnitToQcBlock(@NotNull WorkAssignment inWorkAssignment, @NotNull UnitFacilityVisit inUnitFacilityVisit, @Nullable String inOperationalPos, String inAfterEvent) throws BizViolation {
		String cheName = inWorkAssignment.getWorkassignmentChe().getCheShortName();
		// Use last known position of unit, if it is on a QC platform or QC TZ block. Otherwise use the QC platform of the Che.
		AbstractBlock qcTz = null;
		LocPosition ufvPos = inUnitFacilityVisit.getUfvLastKnownPosition();
		if (ufvPos.isYardPosition() && ufvPos.getPosBin() != null) {
			AbstractBlock block = BinModelHelper.getBlockFromModelBin(ufvPos.getPosBin());
			if (block != null && (_argoYardUtils.isBlockQuayCraneTransferZone(block) || _argoYardUtils.isBlockQuayCranePlatform(block))) {
				qcTz = block;
			}
		}
		if (qcTz == null) {
			// Identify the QC platform based on the QC Che's range attributes
			try {
				qcTz = ControlUtils.getQcPlatformBlock(cheName);
			} catch (BizViolation bv) {
				LOGGER.warn("bumpUnitToQcBlock() caught and suppressed BizViolation from ControlUtils.getQcPlatformBlock(): " + bv.getLocalizedMessage());
			}
			if (qcTz != null) {
				LOGGER.debug("Found " + qcTz + " as the QC platform of " + cheName + " for bumping " + inUnitFacilityVisit.getPrimaryEqId() + ", whose last known pos " + ufvPos + " is not a QC platform/QC TZ");
			} else {
				LOGGER.warn("Found no QC platform of " + cheName + " (defined via CHE range) for bumping " + inUnitFacilityVisit.getPrimaryEqId() + ", whose last known pos " + ufvPos + " is not a QC platform/QC TZ");
			}
		}
		if (qcTz != null) {
			String bumpToPos = qcTz.getAbnName();
			LOGGER.debug("Bumping " + inUnitFacilityVisit.getPrimaryEqId() + " to " + bumpToPos + " after " + inAfterEvent + " of " + cheName);
			getUnitManager().bumpUnit(inUnitFacilityVisit, bumpToPos, inOperationalPos);
		}
	}

	/**
	 * Order matters here. The twin fetch flag is updated first, then the WI move stage is
	 * advanced, and only then is the carry WA reconciled. The CAS transaction reference is updated
	 * last. An unexpected move kind is only logged, and the steps after the switch still run for
	 * it.
	 */
	private QcMoveKind processLoadOrDischarge(@NotNull WorkAssignment inWorkAssignment, @NotNull UnitFacilityVisit inUnitFacilityVisit, @NotNull EcEvent inEcEvent, EciCraneLiftMode inLiftMode, @Nullable EcEvent inLastEcEventInChain) throws BizViolation {
		LocPosition prevLocPos = inUnitFacilityVisit.getUfvLastKnownPosition();

		LiftModeEnum liftModeEnum = ControlUtils.mapToLiftModeEnum(inLiftMode);
		EciPosition newEciPos = resolveEcEventEciPosition(inUnitFacilityVisit, inEcEvent);
		QcMoveKind moveKind = determineQcMoveKind(inUnitFacilityVisit, prevLocPos, newEciPos);
		LOGGER.debug("processLoadOrDischarge " + inUnitFacilityVisit + " " + inEcEvent + " " + moveKind + " (" + prevLocPos + " >> " + newEciPos.getLocPosition() + ")");
		// Any move off the quay divorces the unit from a chassis. This runs before the per-kind
		// handling below.
		if (!isPosOnQuay(newEciPos)) {
			divorceIfOnChassis(inWorkAssignment);
		}
		// At most one reconciliation runs. The ITV flag takes precedence over the non-ITV flag.
		boolean shouldReconcileDischargeOnItv = false;
		boolean shouldReconcileDischargeOnNonItvPos = false;
		switch (moveKind) {
			case VESSEL_TO_PLATFORM:
				LocPosition platformPosWithOrientation = decoratePositionWithOrientationBasedOnDoorDirection(inUnitFacilityVisit, newEciPos.getLocPosition());
				handlePartialDischarge(inUnitFacilityVisit, prevLocPos, platformPosWithOrientation, inLiftMode);
				break;
			case TO_PLATFORM_DSCH:
				recordUnitOnPlatform(inUnitFacilityVisit, newEciPos);
				break;
			case TO_PLATFORM_LOAD:
				recordUnitOnPlatform(inUnitFacilityVisit, newEciPos);
				performLoadSwapIfRequired(inWorkAssignment, newEciPos, inEcEvent);
				break;

			case TO_VESSEL_LOAD:
				new VesselLoadHandler(inWorkAssignment, liftModeEnum, newEciPos.getLocPosition()).handleVesselLoad();
				break;
			case VESSEL_TO_VESSEL:
				handleLoadBackToVessel(inWorkAssignment, liftModeEnum, inUnitFacilityVisit, newEciPos.getLocPosition());
				break;

			case LIFT_OFF_PLATFORM:
				bumpUnitToQcBlock(inWorkAssignment, inUnitFacilityVisit, newEciPos.getFormattedPosition(),
						"fetch from platform by " + newEciPos.getQcTrolley().name() + " trolley");
				break;
			case TO_TROLLEY_DSCH:
				LOGGER.debug(inUnitFacilityVisit.getPrimaryEqId() + " fetched by " + newEciPos.getQcTrolley().name() + " trolley of " + inWorkAssignment.getWorkassignmentChe().getCheShortName());
				break;
			case TO_TROLLEY_LOAD:
				LOGGER.debug(inUnitFacilityVisit.getPrimaryEqId() + " fetched by " + newEciPos.getQcTrolley().name() + " trolley of " + inWorkAssignment.getWorkassignmentChe().getCheShortName());
				// No bump if the last event in the chain for this unit already placed it on the vessel
				if (inLastEcEventInChain != null && inLastEcEventInChain.getEceventType().longValue() == 43L
						&& EciPositionSerializer.isSerializedPosOfType(inLastEcEventInChain.getEceventPosOperationalPosId(), EciPosType.VESSEL)) {
					LOGGER.warn("skipping bumpUnitToQcBlock() upon lift of vessel load, because unit is already on vessel");
				} else {
					bumpUnitToQcBlock(inWorkAssignment, inUnitFacilityVisit, newEciPos.getFormattedPosition(), "fetch by " + newEciPos.getQcTrolley().name() + " trolley");
				}
				performLoadSwapIfRequired(inWorkAssignment, newEciPos, inEcEvent);
				break;
			case TO_QCSTACK_LOAD:
			case TO_QCLANE_LOAD:
				LOGGER.debug(inUnitFacilityVisit.getPrimaryEqId() + " planned for load, but dropped on ground ");
				// The yard move is recorded only for bin-backed positions. CAS identification is
				// cleared either way.
				if (newEciPos.getEciPosType().isBinBacked()) {
					getUnitManager().recordAutomatedUnitYardMove(inUnitFacilityVisit, newEciPos.getLocPosition().getPosSlot(), null, newEciPos.getFormattedPosition());
				}
				inUnitFacilityVisit.clearCasIdentificationInfo();
				break;
			case TO_QCSTACK_DSCH:
				LOGGER.debug("Discharging to QCSTACK location: " + newEciPos);
				handleDischargeToQcStack(inWorkAssignment, inUnitFacilityVisit, inEcEvent, inLiftMode);
				shouldReconcileDischargeOnNonItvPos = true;
				break;
			case TO_QCSTACK_COMPLETE:
			case QUAY_TO_QCSTACK:
				getUnitManager()
						.recordAutomatedUnitYardMove(inUnitFacilityVisit, newEciPos.getLocPosition().getPosSlot(), null, newEciPos.getFormattedPosition());
				break;
			case TO_QCLANE_DSCH:
				LOGGER.debug("Discharging to QCTP location: " + newEciPos);
				handleDischargeToQcLane(inWorkAssignment, inUnitFacilityVisit, inEcEvent, inLiftMode);
				break;
			// A load to AGV clears CAS identification and then is handled like the discharge and
			// quay cases.
			case TO_AGV_LOAD:
				inUnitFacilityVisit.clearCasIdentificationInfo();
				// falls through
			case QUAY_TO_AGV:
			case TO_AGV_DSCH:
				LocPosition locPos = decoratePositionWithOrientationBasedOnDoorDirection(inUnitFacilityVisit, resolveQcTzPosition(inWorkAssignment, newEciPos));
				String oldOrientation = prevLocPos.getPosOrientation();
				String newOrientation = locPos.getPosOrientation();
				// An orientation change is only logged, and the move is still recorded with the
				// new orientation.
				if (oldOrientation != null && !oldOrientation.equals(newOrientation)) {
					LOGGER.warn("Unexpected Orientation change from " + oldOrientation + " to " + newOrientation + " for position change from " + prevLocPos + " to " + locPos + ". Possibly misconfigured door direction of QC TZ block.");
				}
				getUnitManager().recordAutomatedUnitYardMove(inUnitFacilityVisit, locPos.getPosSlot(), locPos.getPosOrientation(), locPos.getPosOperationalPosId());
				Che che = newEciPos.findRepresentativeChe();
				// Carriage slot and door direction are updated only when the representative CHE is
				// an auto truck.
				if (che != null && che.isAutoTruck()) {
					updateSlotOnCarriage(inUnitFacilityVisit, newEciPos);

					inUnitFacilityVisit.updateCurrentDoorDir(newEciPos.getDoorDirection());
				}
				shouldReconcileDischargeOnItv = true;
				break;
			default:
				LOGGER.error("Unexpected move kind " + moveKind + " in processLoadOrDischarge");
		}

		updateMoveHistoryTwinFetch(moveKind, inUnitFacilityVisit, inLiftMode);

		if (WiMoveStageEnum.NONE != moveKind.getNewMoveStage()) {
			getControlManager().advanceWiMoveStageForWa(inWorkAssignment, moveKind.getExpectedMoveStage(), moveKind.getNewMoveStage());
			getControlManager().updateHistoryChesForLift(inWorkAssignment);
		}
		if (shouldReconcileDischargeOnItv) {
			reconcileCarryWaWithDischargeOnItv(inUnitFacilityVisit, inEcEvent);
		} else if (shouldReconcileDischargeOnNonItvPos) {
			reconcileCarryWaWithDischargeOnNonItvPos(inUnitFacilityVisit, inEcEvent);
		}

		// The CAS reference is changed only when the event carries a transaction id that differs
		// from the stored one. A null id never clears it.
		if (inEcEvent.getEceventTransactionId() != null && !inEcEvent.getEceventTransactionId().equals(inUnitFacilityVisit.getUfvCasTransactionReference())) {
			LOGGER.info("Updating CAS transaction ref. of " + inUnitFacilityVisit + " from " + inUnitFacilityVisit.getUfvCasTransactionReference() + " to " + inEcEvent.getEceventTransactionId() + " based on " + inEcEvent);
			inUnitFacilityVisit.updateUfvCasTransactionReference(inEcEvent.getEceventTransactionId());
		}
		return moveKind;
	}

	/**
	 * Only the discharge move kinds set the flag. An UNKNOWN lift mode may set it when it is still
	 * null, but it never overwrites a recorded value.
	 */
	private static void updateMoveHistoryTwinFetch(QcMoveKind inMoveKind, UnitFacilityVisit inUfv, EciCraneLiftMode inLiftMode) {
		WorkInstruction wi = inUfv.getNextWorkInstruction();
		if (wi == null || inLiftMode == null || (wi.getMvhsTwinFetch() != null && EciCraneLiftMode.UNKNOWN.equals(inLiftMode))) {
			LOGGER.debug("Not updating move history twin fetch flag");
			return;
		}
		if (QcMoveKind.TO_QCLANE_DSCH.equals(inMoveKind) || QcMoveKind.TO_QCSTACK_DSCH.equals(inMoveKind) || QcMoveKind.TO_TROLLEY_DSCH.equals(inMoveKind) || QcMoveKind.TO_AGV_DSCH.equals(inMoveKind)) {
			wi.updateMvhsTwinFetch(craneLiftModeMeansTwinMove(inLiftMode));
		}
	}

	private void recordUnitOnPlatform(@NotNull UnitFacilityVisit inUnitFacilityVisit, EciPosition inNewEciPos) throws BizViolation {
		// Orientation needs to be determined for unit positions on the platform.
		String newPosOrientation = determinePosOrientationOnPlatform(inUnitFacilityVisit, inNewEciPos.getLocPosition());
		getUnitManager().recordAutomatedUnitYardMove(inUnitFacilityVisit, inNewEciPos.getLocPosition().getPosSlot(), newPosOrientation, inNewEciPos.getFormattedPosition());
	}

	/**
	 * The WI may be null here. The swap decision is left to the general code extension
	 * "FlexibleLoadSwapHandler", which receives the request under the key "LoadSwapRequest".
	 */
	private static void performLoadSwapIfRequired(WorkAssignment inWorkAssignment, EciPosition inEciPosition, EcEvent inEcEvent){
		WorkInstruction wiOnQc = getWiOnQcWa(inWorkAssignment);
		LoadSwapRequestByN4 swapContext = new LoadSwapRequestByN4(wiOnQc, inEciPosition, inEcEvent);
		Map<String, Object> params = new HashMap<>();
		params.put("LoadSwapRequest", swapContext);
		ArgoExtensionUtils.invokeGeneralN4CodeExtension("FlexibleLoadSwapHandler", params);
	}

	/**
	 * Lane and stack discharges share the same handling.
	 */
	private void handleDischargeToQcLane(WorkAssignment inWorkAssignment, UnitFacilityVisit inUnitFacilityVisit, EcEvent inEcEvent, EciCraneLiftMode inLiftMode) throws BizViolation {
		handleDischargeToQcStack(inWorkAssignment, inUnitFacilityVisit, inEcEvent, inLiftMode);
	}

	/**
	 * If the background job is configured to send the discharge Bento, this handler sends nothing.
	 * It only flags the WA when that job is not scheduled.
	 */
	private void handleDischargeToQcStack(WorkAssignment inWorkAssignment, UnitFacilityVisit inUnitFacilityVisit, EcEvent inEcEvent, EciCraneLiftMode inLiftMode) throws BizViolation {
		if (!getControlManager().shouldTaskHandlerSendVesselDischargeBento()) {
			if (!isVesselDischBentoJobScheduled()) {
				inWorkAssignment.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED, null));
				LOGGER.warn("Vessel discharge background job is configured but is not launched.");
			} else {
				LOGGER.debug("Background job is configured to generate vessel discharge Bento, skipping that in the task handler.");
			}
			return;
		}

		LOGGER.debug("LiftMode is " + inLiftMode);
		// A single lift is discharged at once. Multi lifts wait for all units of the QC
		// transaction.
		if (EciCraneLiftMode.SINGLE.equals(inLiftMode)) {
			DischargeEventInfo dischargeInfo = DischargeEventInfo.getInfoForDischargeAsASingle(inEcEvent, true);
			dischargeUnit(dischargeInfo, inLiftMode);
		} else {
			DischargeEventInfo dischargeInfo = DischargeEventInfo.getInfoForQcTransaction(inEcEvent.getEceventCheId(), inEcEvent.getEceventCheName(), inEcEvent.getEceventTransactionId(), true);
			Map<String, DischargeEventInfo.QcLanePos> dischargableUnits = dischargeInfo.getUnitsWithLanePosForDischarge();
			if (dischargableUnits.isEmpty()) {
				LOGGER.warn("Found no units ready for discharge Bento");
				return;
			}
			// Only the WA with the highest gkey in the transaction discharges. The others return
			// without error, so the units are discharged once.
			if (!inWorkAssignment.getWorkassignmentGkey().equals(dischargeInfo.getMaxWaGkey())) {
				LOGGER.info(String.format("For multi lifts, dischargeToXps will be performed by work assignment (%s)", dischargeInfo.getMaxWaGkey()));
				return;
			}
			// Throwing here stops the workflow until put events for all sibling units have
			// arrived.
			if (!dischargeInfo.allUnitsInTransactionAreIdentifiedAndGrounded()) {
				LOGGER.warn("Awaiting more identified puts to Apron/QC Lane, currently " + dischargableUnits.size() + ", expecting " + dischargeInfo.getCountOfUnitsInTransaction());
				throw new WorkflowCannotProceedException(ControlPropertyKeys.CANNOT_DISCHARGE_AWAITING_PUT_EVENT_FOR_SIBLINGS, new Serializable[]{dischargeInfo.getQcTranId()});
			}
			dischargeUnit(dischargeInfo, inLiftMode);
		}
	}

	public boolean isVesselDischBentoJobScheduled() throws BizViolation {
		return VesselDischargeBentoSenderBackgroundJob.isJobScheduled();
	}

	/**
	 * Runs only while the unit is in a dischargeable transit state. Otherwise it only warns.
	 */
	public void handlePartialDischarge(UnitFacilityVisit inUnitFacilityVisit, LocPosition inPrevLocPos, LocPosition inNewLocPosition, EciCraneLiftMode inLiftMode) throws BizViolation {
		if (inUnitFacilityVisit.isDischargeableTransitState()) {
			LocPosition posToDischFrom = inPrevLocPos;
			AbstractBin vesselBin = posToDischFrom.getPosBin();
			// A vessel bin of level 4 is taken as usable. In any other case, or with no bin, the
			// last known position is used instead.
			if (vesselBin == null || vesselBin.getBinLevel() != 4L) {
				// Prefer the vessel pos from ECI; fall back to the UFV's last known pos if it is not usable
				posToDischFrom = inUnitFacilityVisit.getUfvLastKnownPosition();
				if (!posToDischFrom.isSamePosition(inPrevLocPos)) {
					LOGGER.debug("Discharging " + inUnitFacilityVisit.getPrimaryEqId() + " from its last known pos " + posToDischFrom
							+ ", because vessel pos from ECI (" + inPrevLocPos + ") " + (vesselBin == null ? "was not a known bin" : "had level " + vesselBin.getBinLevel()));
				}
				assert (posToDischFrom.isVesselPosition());
			}
			WorkInstruction wi = inUnitFacilityVisit.getNextWorkInstruction();
			// Twin fetch and twin carry are both set from the lift mode before the partial
			// discharge, because the discharge uses this same next WI.
			wi.updateMvhsTwinFetch(craneLiftModeMeansTwinMove(inLiftMode));
			wi.updateMvhsTwinCarry(craneLiftModeMeansTwinMove(inLiftMode));
			inUnitFacilityVisit.doPartialDischarge(inNewLocPosition, inUnitFacilityVisit.getNextWorkInstruction());
			// The position is corrected to the platform position after the partial discharge.
			inUnitFacilityVisit.correctPosition(inNewLocPosition, false);
		} else {
			LOGGER.warn("ignoring attempt to discharge " + inUnitFacilityVisit + " which already has " + inUnitFacilityVisit.getUfvTransitState());
		}
	}

	private static final Logger LOGGER = Logger.getLogger(QcTasks.class);
}
