package com.talbero.control.business.taskhandlers.qc;
import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.AbstractYardBlock;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Task delegate for quay crane moves: classifies ECI positions, derives QC event and trolley
 * types, checks crane ownership of yard positions and validates unit weight against QC, ASC and
 * AGV capacity.
 */
public class QcTasks implements IQcTaskDelegate {

	private static final Logger LOGGER = Logger.getLogger(QcTasks.class);
	/**
	 * Handles a TargetLocked for an AHT/ITV whose UFVs' WIs have been target locked.
	 * @param inUfvs a list of UFVs for the WIs for the ITV. Should never be null, but may have only 1 element.
	 */
	private void handleAhtTargetLocked(@NotNull WorkAssignment inAhtWorkAssignment,
	                                   @NotNull final Date inEventTime,
	                                   @NotNull final List<UnitFacilityVisit> inUfvs) throws BizViolation {

		// Bail out if the WI of the first UFV or, for a twin target, the WI of the second UFV is missing.

		WorkInstruction nextWi = inUfvs.get(0) != null ? inUfvs.get(0).getNextWorkInstruction() : null;
		// Only the first two UFVs are used, so a list of three is treated as a twin and the third
		// is ignored.
		final boolean isTwinTarget = inUfvs.size() > 1;
		WorkInstruction twinWi = isTwinTarget && inUfvs.get(1) != null ? inUfvs.get(1).getNextWorkInstruction() : null;

		final Che che = inAhtWorkAssignment.getWorkassignmentChe();
		// For a twin, a missing WI on either unit aborts the whole target lock.
		if (nextWi == null || (isTwinTarget && twinWi == null)) {
			LOGGER.error("handleAhtTargetLocked found no WIs for UFV: " + inUfvs);
			return;
		}

		// Check if there is an unexpected Delivery WA.
		WorkAssignment itvDeliveryWa = getControlFinder().findActiveWorkAssignmentForChe(che, WaMovePurposeEnum.ITV_DELIVER);
		// An ITV that already has an active delivery WA is left untouched: nothing is reconciled
		// and no handler runs.
		if (itvDeliveryWa != null) {
			LOGGER.error("handleAhtTargetLocked: unexpected TargetLocked " + nextWi.describeWi() + " for ITV which already has an active Delivery WA " + itvDeliveryWa.describeWa());
			return;
		}

		// There are WIs for all targeted UFVs and the ITV has no active Delivery WA. Reconcile the carry WAs of the
		// ITV with the target-locked UFVs.

		reconcileCarryWaWithTargetLocked(inUfvs.get(0), che, inUfvs);

		if (isTwinTarget) {
			reconcileCarryWaWithTargetLocked(inUfvs.get(1), che, inUfvs);
		}

		// The handler runs only after the carry WAs of all targeted units have been reconciled.
		AhtTargetLockedHandler handler = new AhtTargetLockedHandler(inAhtWorkAssignment, inEventTime, inUfvs);
		handler.handleAshTargetLocked();
		LOGGER.info("handleAhtTargetLocked set WI ITV " + inAhtWorkAssignment.describeWa());
	}

	/**
	 * Can the order be completed although the unit was not identified?
	 */
	private boolean canCompleteWithoutIdentification(@NotNull final String inQcCmdRef,
	                                                 @Nullable final String inQcOrdCtr,
	                                                 @NotNull final EciPosition inOriginEciPos,
	                                                 @NotNull final EciPosition inPrevEciPos,
	                                                 @NotNull final EciPosition inCurEciPos) {

		// A known container ref is enough, whatever the positions are.
		if (inQcOrdCtr != null) {
			LOGGER.info(String.format("completing the order for %s although not identified, because the unit %s is known", inQcCmdRef, inQcOrdCtr));
			return true;
		}

		// Without a unit ref, only a move that stays on the vessel or stays in the QC stack may
		// complete. A vessel to QC stack move does not qualify.
		if ((EciPosType.VESSEL.equals(inOriginEciPos.getEciPosType()) && EciPosType.VESSEL.equals(inCurEciPos.getEciPosType())) ||
				(EciPosType.QCSTACK.equals(inOriginEciPos.getEciPosType()) && EciPosType.QCSTACK.equals(inCurEciPos.getEciPosType()))) {
			LOGGER.info(String.format("completing the order for %s although not identified, because the move was from %s to %s", inQcCmdRef, inOriginEciPos, inCurEciPos));
			return true;
		}

		LOGGER.info(String.format("Could not complete %s; not yet identified", inQcCmdRef));
		return false;
	}
	//--------------------------------------------------------------------------------------------------------------------
	//--------------- Helper functions for often used position types etc.
	//--------------------------------------------------------------------------------------------------------------------
	private boolean isTpOrTzPosition(LocPosition inLocPosition) {
		AbstractBin tpBin = inLocPosition.getPosBin();
		if (tpBin == null) {
			return false;
		}
		// The level 2 ancestor is taken as the block. It must be a yard transfer-zone block that
		// is not a quay crane platform. A position with no bin is never a TP or TZ.
		final AbstractBin transferZoneBlock = tpBin.findAncestorBinAtLevel(2L);
		return (transferZoneBlock != null &&
				AbstractBin.isBinInstanceOf(transferZoneBlock, AbstractYardBlock.class) &&
				getArgoYardUtils().isBlockTransferZone(transferZoneBlock) &&
				!getArgoYardUtils().isBlockQuayCranePlatform(transferZoneBlock));
	}

	private boolean isTpPosition(EciPosition inEciPosition) {
			if (EciPosType.LSTP.equals(inEciPosition.getEciPosType())
						|| EciPosType.WSTP.equals(inEciPosition.getEciPosType())
						|| EciPosType.WSRACK.equals(inEciPosition.getEciPosType())
						|| EciPosType.CLTP.equals(inEciPosition.getEciPosType())
						|| EciPosType.QCTP.equals(inEciPosition.getEciPosType())
						|| EciPosType.HIGHCOL_TZ.equals(inEciPosition.getEciPosType())
						|| EciPosType.HIGHROW_TZ.equals(inEciPosition.getEciPosType())
						|| EciPosType.LOWCOL_TZ.equals(inEciPosition.getEciPosType())
						|| EciPosType.LOWROW_TZ.equals(inEciPosition.getEciPosType())) {
			return true;
		} else if ((EciPosType.UNKNOWN.equals(inEciPosition.getEciPosType())) ||
				EciPosType.YARD.equals(inEciPosition.getEciPosType())) {
				// UNKNOWN and YARD types fall back to the LocPosition, and a null LocPosition
				// gives false.
				return isAgvPosition(inEciPosition.getLocPosition());
		} else {
			return false;
		}
	}

	private boolean isAgvPosition(LocPosition inLocPosition) {
		if(inLocPosition == null) {
			return false;
		}
		return inLocPosition.isYardPosition() && isTpOrTzPosition(inLocPosition);
	}

	private boolean isAgvPosition(EciPosition inEciPosition) {
		// AHT counts as an AGV position directly. Other types go through the TP check, which also
		// covers YARD.
		if (EciPosType.AHT.equals(inEciPosition.getEciPosType())) {
			return true;
		} else if (EciPosType.UNKNOWN.equals(inEciPosition.getEciPosType())) {
			return isAgvPosition(inEciPosition.getLocPosition());
		} else {
			return isTpPosition(inEciPosition);
		}
	}

	private static boolean isQcStack(EciPosition inEciPosition) {
		return EciPosType.QCSTACK.equals(inEciPosition.getEciPosType());
	}

	private static boolean isQcLane(EciPosition inEciPosition){
		return EciPosType.QCLANE.equals(inEciPosition.getEciPosType());
	}

	private boolean isPosOnQuay(EciPosition inEciPosition) {
			return isQcStack(inEciPosition) || isQcLane(inEciPosition) || isAgvPosition(inEciPosition);
	}

	private static boolean isVesselPosition(EciPosition inEciPosition) {

		if (EciPosType.VESSEL.equals(inEciPosition.getEciPosType())) {
			return true;
		} else if (EciPosType.UNKNOWN.equals(inEciPosition.getEciPosType())) {
			// For UNKNOWN the LocPosition decides, so it must be non-null here.
			return inEciPosition.getLocPosition().isVesselPosition();
		}
		return false;
	}

	/**
	 * These are the positions not on the spreader. The QC event and trolley helpers treat any
	 * other type as a spreader position.
	 */
	private static boolean posIsOffQcOrOnPlatform(EciPosition inPosition) {
		return EciPosType.AHT.equals(inPosition.getEciPosType()) ||
				EciPosType.VESSEL.equals(inPosition.getEciPosType()) ||
				EciPosType.QCSTACK.equals(inPosition.getEciPosType()) ||
				EciPosType.QCPLATFORM.equals(inPosition.getEciPosType()) ||
				EciPosType.QCTP.equals(inPosition.getEciPosType()) ||
				EciPosType.QCLANE.equals(inPosition.getEciPosType());
	}

	@Nullable
	private static String ecEventTypeForQcMove(@NotNull final WorkAssignment inWorkAssignment,
	                                           EciPosition inPrevEciPos,
	                                           EciPosition inCurEciPos) {
		// The prev position decides the direction. Leaving a non-spreader position gives "QCFL"
		// and leaving the spreader gives "QCPL". Both positions on the same side give null.
		// Example: VESSEL to QCSPREADER gives "QCFL", QCSPREADER to QCTP gives "QCPL", and AHT to
		// VESSEL gives null.
		String qcEventType = null;
		if (posIsOffQcOrOnPlatform(inPrevEciPos)) {
			qcEventType = "QCFL";
			if (posIsOffQcOrOnPlatform(inCurEciPos)) {
				LOGGER.error("QC move with both non-spreader positions, prev: " + inPrevEciPos.getFormattedPosition() +
								"(" + inPrevEciPos.getEciPosType() + "), current: " + inCurEciPos.getFormattedPosition() + "(" + inCurEciPos.getEciPosType() + ")," +
								" " + inWorkAssignment.describeWa());
				qcEventType = null;
			}
		} else {
			qcEventType = "QCPL";
			if (!posIsOffQcOrOnPlatform(inCurEciPos)) {
				LOGGER.error("QC move with both spreader positions, prev: " + inPrevEciPos.getFormattedPosition() +
								"(" + inPrevEciPos.getEciPosType() + "), current: " + inCurEciPos.getFormattedPosition() + "(" + inCurEciPos.getEciPosType() + ")," +
								" " + inWorkAssignment.describeWa());
				qcEventType = null;
			}
		}
		return qcEventType;
	}

	@NotNull
	private static String getQcEventTypeFromCurEciPos(@NotNull final EciPosition inPosition) {
		String qcEventType;
		// Only QCSPREADER yields "QCFL". Every other type, UNKNOWN included, yields "QCPL", so the
		// result is never null.
		if (EciPosType.QCSPREADER.equals(inPosition.getEciPosType())) {
			qcEventType = "QCFL";
		} else {
			qcEventType = "QCPL";
		}
		return qcEventType;
	}

	@Nullable
	private static String trolleyTypeForQcMove(EciPosition inPrevEciPos, EciPosition inCurEciPos) {
		String qcTrollyType = null;
		// The prev position's trolley is used if prev is a spreader position with a trolley, else
		// the current one's. Null is returned if neither has one. inPrevEciPos may be null;
		// inCurEciPos may not.
		if (inPrevEciPos != null && !posIsOffQcOrOnPlatform(inPrevEciPos) && inPrevEciPos.getQcTrolley() != null) {
			qcTrollyType = inPrevEciPos.getQcTrolley().name();
		} else if (!posIsOffQcOrOnPlatform(inCurEciPos) && inCurEciPos.getQcTrolley() != null) {
			qcTrollyType = inCurEciPos.getQcTrolley().name();
		}
		return qcTrollyType;
	}

	private static boolean craneLiftModeMeansTwinMove(@Nullable final EciCraneLiftMode inLiftMode) {
		// QUAD counts as a twin move, and a null lift mode gives false.
		return EciCraneLiftMode.TWIN.equals(inLiftMode) || EciCraneLiftMode.QUAD.equals(inLiftMode);
	}

	private void ensurePosValidForQcMove(@NotNull final EciPosition inPosition,
	                                     @NotNull final Che inQcChe) throws BizViolation {
		// Only yard positions are checked for crane ownership; vessel and other positions pass.
		if (!inPosition.getLocPosition().isYardPosition()) {
			return;
		}

		// Check that the position belongs to this crane
		if (!inPosition.isTypeBinBacked() && !inPosition.canDetermineOwnerBlockForType()) {
			return;
		}

		AbstractBin posBin = inPosition.getLocPosition().getPosBin();
		AbstractBin block = posBin != null ? posBin.findAncestorBinAtLevel(Long.valueOf(2L)) : null;
		// A missing block only logs a warning; the move is not rejected.
		if (block == null) {
			LOGGER.warn("ensurePosValidForQcMove() could not determine block for " + inPosition);
			return;
		}

		Che ownerChe = getArgoYardUtils().getOwnerCheOfQuayCraneBin(posBin);
		// A position with no owning QC is open to any crane. A different owner is allowed only for
		// a double-banking pair; otherwise a BizViolation names the position and both cranes.
		if (ownerChe != null && !ownerChe.equals(inQcChe)) {
			if (isDoubleBankingQcPair(ownerChe, inQcChe)) {
				return;
			}
			throw new BizViolation(ControlPropertyKeys.WFTH_QC_POS_BELONGS_TO_DIFF_QC, null, null, null,
					new Object[]{inPosition, ownerChe.getCheShortName(), inQcChe.getCheShortName()});
		}
	}

	/**
	 * Checks if pair of cranes are a valid doublebanked pair of cranes (one short name is a prefix of the other)
	 */
	private boolean isDoubleBankingQcPair(@NotNull final Che inQc1, @NotNull final Che inQc2) {
		// The prefix match works either way, so equal names also pair. Example: "QC1" and "QC1B"
		// are a pair, "QC1" and "QC2" are not.
		return inQc1.getCheShortName().startsWith(inQc2.getCheShortName()) ||
				inQc2.getCheShortName().startsWith(inQc1.getCheShortName());
	}

	//--------------------------------------------------------------------------------------------------------------------
	//-------------- VALIDATIONS FOR WEIGHT  ETC
	//--------------------------------------------------------------------------------------------------------------------

	@Override
	public MessageCollector ensureWeightValidForDestination(
			WorkAssignment inWorkAssignment,
			UnitFacilityVisit inUnitFacilityVisit,
			final EquipNominalLengthEnum inContainerLength,
			final Double inMeasuredWeightKg,
			final EciCraneLiftMode inLiftMode,
			boolean inUnitIdentified
	) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		// Without a WA, weight or length, no check is made and an empty collector is returned.
		if (inWorkAssignment == null || inMeasuredWeightKg == null || inContainerLength == null) {
			LOGGER.warn("Could not perform weight validation for workassignment: " + (inWorkAssignment == null ? "null" : inWorkAssignment.describeWa()) + " container length: " + inContainerLength + " and measured weight: " + inMeasuredWeightKg );
			return mc;
		}

		LOGGER.warn("WEIGHT VALIDATION: Verifying that container with length "+ inContainerLength + " weighing " +inMeasuredWeightKg + " can be handled.");

		// The WI is looked up based on the UFV; the UFV may be null, in which case no twin is found.

		WorkInstruction currentWi = null;
		WorkInstruction twinWi = null;
		UnitFacilityVisit twinUfv = null;
		Double twinWeightKg = null;

		// Without a UFV there is no WI and so no twin, and the AGV carry check then treats the
		// unit as single.
		if (inUnitFacilityVisit != null) {
			currentWi = getControlFinder().findWorkInstructionForWaUnitId(inUnitFacilityVisit.getUfvUnit().getUnitId(), inWorkAssignment.getWorkassignmentGkey());
		}
		if (currentWi != null) {
			twinWi = currentWi.getTwinCompanion(true);
			if (twinWi != null) {
				twinUfv = twinWi.getWiUfv();
			}
		}

		// Service events relate to the UFV when given, else to the WA.
		Entity preferredRelatedEntity = inUnitFacilityVisit;
		if (preferredRelatedEntity == null) {
			preferredRelatedEntity = inWorkAssignment;
		}

		Che qc = inWorkAssignment.getWorkassignmentChe();
		// All three capacity checks run even after one fails. Each failure is registered in mc and
		// recorded as a service event on the QC.
		String validationError = validateQcCapacity(qc, inContainerLength, inMeasuredWeightKg, inLiftMode, mc);
		if (validationError.isEmpty() == false) {
			try {
				InventoryServicesUtils.recordServiceEventOnCheException(qc, preferredRelatedEntity, EventType.resolveIEventType(EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE), validationError);
			} catch (BizViolation inBizViolation) {
				LOGGER.error("Exception recording Che service event " + inBizViolation);
			}
		}

		Che asc = getControlFinder().findAnAutoChe(CheKindEnum.ASC);
		validationError = validateAscCapacity(asc, inContainerLength, inMeasuredWeightKg, inLiftMode, mc);
		if (validationError.isEmpty() == false) {
			try {
				InventoryServicesUtils.recordServiceEventOnCheException(qc, preferredRelatedEntity, EventType.resolveIEventType(EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE), validationError);
			} catch (BizViolation inBizViolation) {
				LOGGER.error("Exception recording Che service event " + inBizViolation);
			}
		}
		Che agv = getControlFinder().findAnAutoChe(CheKindEnum.AGV, CheKindEnum.ITV);
		validationError = validateAgvCarryCapacity(agv, inContainerLength, inMeasuredWeightKg, inLiftMode, twinUfv, mc);
		if (validationError.isEmpty() == false) {
			try {
				InventoryServicesUtils.recordServiceEventOnCheException(qc, preferredRelatedEntity, EventType.resolveIEventType(EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE), validationError);
			} catch (BizViolation inBizViolation) {
				LOGGER.error("Exception recording Che service event " + inBizViolation);
			}
		}

		// validationError holds only the AGV carry result here, so a QC or ASC overload does not
		// stop the lift check. The lift check also runs only for an identified unit.
		if (validationError.isEmpty() && inUnitIdentified) {
			// Validate that if the AGV is bringing TransferRack WIs that the lift capacity is not exceeeded
			List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);

			// Only WIs carried by an AGV with a TRANSFER_RACK decking restriction get the lift
			// capacity check.
			for (WorkInstruction wi : workInstructions) {
				if (wi.getWiItv() != null && CheKindEnum.AGV.equals(wi.getWiItv().getCheKindEnum()) &&
						DeckingRestrictionEnum.TRANSFER_RACK.equals(wi.getWiDeckingRestrict())) {
					validateAgvLiftCapacity(agv, inContainerLength, inMeasuredWeightKg, inLiftMode, twinUfv, wi, mc);
				}
			}
			LOGGER.warn("Afer validating AGV Lift capacity, MessageCollector has " + mc.getMessageCount() + " messages.");
		}
		if (mc.hasError()) {
			LOGGER.warn("Weight Validation - MessageCollector: " + mc);
		}
		return mc;
	}

	@Override
	public String validateQcCapacity(@NotNull Che inQcChe, EquipNominalLengthEnum inContainerLength,
									 @NotNull Double inWeightKg, @Nullable EciCraneLiftMode inLiftMode,
									 @NotNull MessageCollector inOutMessageCollector) {
		if (inQcChe != null && CheKindEnum.QC.equals(inQcChe.getCheKindEnum())) {
			Double cheMaxWeightKg = inQcChe.getCheMaximumWeightInKg();
			// Only a strictly greater weight fails: with a 65000 kg maximum, 65000 kg passes. A
			// null maximum or a non-QC Che skips the check and returns "".
			if (cheMaxWeightKg != null && (inWeightKg > cheMaxWeightKg)) {
				// Weight issue
				BizViolation bv = BizViolation.create(ControlPropertyKeys.UNIT_TOO_HEAVY_FOR_CHE,
						null,
						inWeightKg,
						inQcChe.getCheShortName(),
						cheMaxWeightKg);
				inOutMessageCollector.registerExceptions(bv);
				return (bv.getLocalizedMessage());
			}
		}
		return "";
	}
	@Override
	public String validateAscCapacity(@NotNull Che inAscChe, EquipNominalLengthEnum inContainerLength,
									  @NotNull Double inWeightKg, @Nullable EciCraneLiftMode inLiftMode,
									  @NotNull MessageCollector inOutMessageCollector) {
		if (inAscChe != null && CheKindEnum.ASC.equals(inAscChe.getCheKindEnum())) {
			Double cheMaxWeightKg = inAscChe.getCheMaximumWeightInKg();
			// This follows the same rule as the QC check, but the Che is named by its kind key,
			// not its short name.
			if (cheMaxWeightKg != null && (inWeightKg > cheMaxWeightKg) ) {
				BizViolation  bv = BizViolation.create(ControlPropertyKeys.UNIT_TOO_HEAVY_FOR_CHE,
						null,
						inWeightKg,
						"Type:" + inAscChe.getCheKindEnum().getKey(),
						cheMaxWeightKg);
				inOutMessageCollector.registerExceptions(bv);
				return(bv.getLocalizedMessage());
			}
		}
		return "";
	}

	/**
	 * Validate AGV weight when carrying a single Unit or Twin. The inTwinUfv is optional. Both units (if not null)
	 * are on the AGV when carrying.
	 * @param inAgvChe the AGV/ITV to validate
	 * @param inContainerLength Container length in nominal atom
	 * @param inWeightKg Explicit measured weight of the unit
	 * @param inLiftMode if not null will indicate twin/quad; used to pick the twin weight limit.
	 * @param inTwinUfv the twin companion unit if present - used to calculate carry weight of twins.
	 * @param inOutMessageCollector Accumulates any messages for the caller
	 * @return empty string if Unit can be carried on the AGV, otherwise the error string (used to record errors to yard)
	 */
	@Override
	public String validateAgvCarryCapacity(@NotNull Che inAgvChe, EquipNominalLengthEnum inContainerLength,
										   @NotNull Double inWeightKg, @Nullable EciCraneLiftMode inLiftMode,
										   @Nullable UnitFacilityVisit inTwinUfv,
										   @NotNull MessageCollector inOutMessageCollector) {
		if (inAgvChe != null && inAgvChe.isAgvOrAutoTruck()) {
			// Determine the carry weight of the both Units
			Double twinWeightKg = 0.0;
			// Only TWIN adds the companion's weight. For QUAD or no lift mode, the combined weight
			// equals the measured weight. Example: 20000 kg measured plus an 18000 kg twin gives
			// 38000 kg.
			if (EciCraneLiftMode.TWIN.equals(inLiftMode) && inTwinUfv != null) {
				twinWeightKg = inTwinUfv.getUfvUnit().getUnitGoodsAndCtrWtKg();
			}
			Double combinedWeightKg = inWeightKg + twinWeightKg;

			// Boolean = null means no carry capacity has been set for the Che kind
			Boolean weightWithinLimitForCarry = InventoryControlUtils.isWeightWithinLimitForHandling(inAgvChe.getCheKindEnum(),  CheUnitHandlingTypeEnum.CARRY, inWeightKg, inContainerLength, inTwinUfv);
			// With no configured limits, the combined weight is checked against the Che's own
			// maximum. A null maximum means no check at all.
			if(weightWithinLimitForCarry == null) {
				// There are no carry limits defined. Just check against the Che max weight - if it is set.
				if (inAgvChe.getCheMaximumWeightInKg() != null && (combinedWeightKg > inAgvChe.getCheMaximumWeightInKg())) {
					// Weight issue
					BizViolation bv = BizViolation.create(ControlPropertyKeys.UNIT_TOO_HEAVY_FOR_CHE,
							null,
							combinedWeightKg,
							"Type:" + inAgvChe.getCheKindEnum().getKey(),
							inAgvChe.getCheMaximumWeightInKg());
					inOutMessageCollector.registerExceptions(bv);
					return (bv.getLocalizedMessage());
				}
			} else if (Boolean.FALSE.equals(weightWithinLimitForCarry)) {
				// Too heavy; report against the single limit or the twin limit
				if (inTwinUfv == null) {
					Double cheMaxWeightKg = InventoryControlUtils.getWeightLimitForCheKind(inAgvChe.getCheKindEnum(),CheUnitHandlingTypeEnum.CARRY , LiftModeEnum.SINGLE, inContainerLength);
					BizViolation bv = BizViolation.create(ControlPropertyKeys.UNIT_TOO_HEAVY_FOR_CHE,
							null,
							inWeightKg,
							"Type:" + inAgvChe.getCheKindEnum().getKey(),
							cheMaxWeightKg);
					inOutMessageCollector.registerExceptions(bv);
					return (bv.getLocalizedMessage());
				} else {
					// With a twin, the combined weight is reported against the limit for the
					// crane's lift mode, not the single limit.
					Double cheCombinedTwinMaxWeightKg = InventoryControlUtils.getWeightLimitForCheKind(inAgvChe.getCheKindEnum(), CheUnitHandlingTypeEnum.CARRY, ControlUtils.mapToLiftModeEnum(inLiftMode), inContainerLength);
					BizViolation bv = BizViolation.create(ControlPropertyKeys.UNIT_TOO_HEAVY_FOR_CHE,
							null,
							combinedWeightKg,
							"Type:" + inAgvChe.getCheKindEnum().getKey(),
							cheCombinedTwinMaxWeightKg);
					inOutMessageCollector.registerExceptions(bv);
					return (bv.getLocalizedMessage());
				}
			}
		}
		// A null Che, or one that is not an AGV or auto truck, is not checked.
		return "";
	}
}
