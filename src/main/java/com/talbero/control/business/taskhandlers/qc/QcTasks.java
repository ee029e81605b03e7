package com.talbero.control.business.taskhandlers.qc;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.external.control.TransferAllowedValidatorPropertyMappings;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.presentation.internationalization.MessageTranslatorUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.IUnitLoadDischarge;
import com.talbero.inventory.business.api.InventoryCargoUtils;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.rules.EventType;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles quay crane (QC) reports for a work assignment: containers handled, images captured, and
 * units identified, misidentified or updated. Each handler registers an EcEvent and either updates
 * the unit or runs transfer validation.
 */
@SuppressWarnings("UnusedDeclaration")
public class QcTasks implements IQcTaskDelegate { //NOSONAR

	private static final Logger LOGGER = Logger.getLogger(QcTasks.class);

	private IControlManager _controlManager;
	private IControlFinder _controlFinder;
	private IControlDispatcher _controlDispatcher;
	private IArgoYardUtils _argoYardUtils;
	private UnitManager _unitManager;
	private IUnitLoadDischarge _unitLoadDischarge;
	private ServicesManager _servicesManager;

	/**
	 * Resolves every collaborator from Roastery beans. The other constructor takes them directly.
	 */
	public QcTasks() {
		this((IControlManager) Roastery.getBean("controlManager"),
			 (IControlFinder) Roastery.getBean("controlFinder"),
			 (IControlDispatcher) Roastery.getBean("controlDispatcher"),
			 (IArgoYardUtils) Roastery.getBean("argoYardUtils"),
			 (UnitManager) Roastery.getBean("unitManager"),
			 (IUnitLoadDischarge) Roastery.getBean("unitLoadDischarge"),
			 (ServicesManager) Roastery.getBean("servicesManager"));
	}

	@SuppressWarnings("WeakerAccess")
	public QcTasks(@NotNull IControlManager inControlManager,
				   @NotNull IControlFinder inControlFinder,
				   @NotNull IControlDispatcher inControlDispatcher, @NotNull IArgoYardUtils inArgoYardUtils, @NotNull UnitManager inUnitManager,
				   @NotNull IUnitLoadDischarge inUnitLoadDischarge, @NotNull ServicesManager inServicesManager) {

		_controlManager = inControlManager;
		_controlFinder = inControlFinder;
		_controlDispatcher = inControlDispatcher;
		_argoYardUtils = inArgoYardUtils;
		_unitManager = inUnitManager;
		_unitLoadDischarge = inUnitLoadDischarge;
		_servicesManager = inServicesManager;
	}

	@Override
	public void processQcKnownCntrHandled(@NotNull WorkAssignment inWorkAssignment,
										  String inUnitRef,
										  String inTransactionId,
										  EciPosition inPrevEciPos, // may be null
										  EciPosition inCurEciPos,
										  EciCraneLiftMode inLiftMode,
										  @Nullable Double inMeasuredWeightKg,
										  @NotNull Date inSourceTime)
			throws BizViolation {
		WorkInstruction wi = getWiOnQcWa(inWorkAssignment);
		// A work assignment with no WI is recorded as error details on the assignment, not thrown,
		// so the caller carries on.
		if (wi == null) {
			LOGGER.error("processQcKnownCntrHandled abandoned, no WIs found for " + inWorkAssignment.getWorkassignmentStatusEnum().getName()+" "+inWorkAssignment.describeWa());
			inWorkAssignment.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.QC_WA_HAS_NO_WIS, null));
			return; // without raising an error
		}
		// A WI whose move is already complete gets no event and no measured weight; the report is
		// only logged.
		if (wi.isWiMoveComplete()) {
			LOGGER.error("processQcKnownCntrHandled abandoned, " + wi.describeWi() + " already " + wi.getWiMoveStage().getName() + " for " + inWorkAssignment.getWorkassignmentStatusEnum().getName()+" "+inWorkAssignment.describeWa());
			return; // without raising an error
		}

		EciPosition prevEciPos = inPrevEciPos;
		// When the crane gives no previous position, or gives UNKNOWN, the position of the
		// assignment's latest QCFL or QCPL event is used instead.
		if (prevEciPos == null || EciPosType.UNKNOWN.equals(inPrevEciPos.getEciPosType())) {
			prevEciPos = findPositionOfLatestFetchOrPutEcEvent(inWorkAssignment);
		}

		String qcEventType;
		if (prevEciPos != null) {
			ensurePosValidForQcMove(prevEciPos, inWorkAssignment.getWorkassignmentChe());
			qcEventType = ecEventTypeForQcMove(inWorkAssignment, prevEciPos, inCurEciPos);
		} else {
			// With no previous position at all, the event type comes from the current position
			// alone.
			qcEventType = getQcEventTypeFromCurEciPos(inCurEciPos);
		}

		ensurePosValidForQcMove(inCurEciPos, inWorkAssignment.getWorkassignmentChe());
		String qcTrolleyType = trolleyTypeForQcMove(prevEciPos, inCurEciPos);

		UnitFacilityVisit unitFacilityVisit = wi.getWiUfv();
		if (qcEventType != null) {
			// The previous location recorded is the caller's inPrevEciPos, so it is null when the
			// fallback position was used.
			List<EcEvent> ecEvents = getControlManager().registerEcEvent(qcEventType,
					inSourceTime,
					inWorkAssignment,
					inUnitRef,
					inTransactionId,
					inCurEciPos.getLocPosition(),
					inPrevEciPos == null ? null : inPrevEciPos.getLocPosition(),
					QcTasks.craneLiftModeMeansTwinMove(inLiftMode),
					qcTrolleyType, true);

			// Every event that is registered drives its own load or discharge step on the WI's
			// unit facility visit.
			for (EcEvent ecEvent : ecEvents) {
				processLoadOrDischarge(inWorkAssignment, unitFacilityVisit, ecEvent, inLiftMode, ecEvent);
			}


		}

		@NotNull Unit ufvUnit = unitFacilityVisit.getUfvUnit();
		// Measured weight is stored only for a SINGLE lift. Any other lift mode leaves the unit's
		// QC-measured weight unchanged.
		if (inMeasuredWeightKg != null && EciCraneLiftMode.SINGLE == inLiftMode) {
			ufvUnit.setFieldValue(InventoryField.UNIT_GOODS_AND_CTR_WT_KG_QC_MEASURED, inMeasuredWeightKg);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Set ufv QcMeasured weight to " + ufvUnit.getUnitGoodsAndCtrWtKgQcMeasured());
			}
			// The unit field is set through the unit but saved through its facility visit.
			HibernateApi.getInstance().saveOrUpdate(unitFacilityVisit);
		}

	}

	@Override
	public void processQcUnknownCntrHandled(@NotNull WorkAssignment inWorkAssignment,
											@Nullable String inUnitRef,
											@Nullable String inTransactionId,
											@Nullable EciPosition inPrevEciPos,
											@NotNull EciPosition inCurEciPos,
											@Nullable EciCraneLiftMode inLiftMode,
											@NotNull Date inSourceTime)
			throws BizViolation {
		// The current position is checked before any lookup, so a bad position fails before a
		// previous position is resolved.
		ensurePosValidForQcMove(inCurEciPos, inWorkAssignment.getWorkassignmentChe());

		EciPosition prevEciPos = null;

		if (inPrevEciPos == null || EciPosType.UNKNOWN.equals(inPrevEciPos.getEciPosType())) {
			prevEciPos = findPositionOfLatestFetchOrPutEcEvent(inWorkAssignment);
		} else {
			prevEciPos = inPrevEciPos;
		}

		String qcEventType;
		if (prevEciPos != null) {
			ensurePosValidForQcMove(prevEciPos, inWorkAssignment.getWorkassignmentChe());
			qcEventType = ecEventTypeForQcMove(inWorkAssignment, prevEciPos, inCurEciPos);
		} else {
			qcEventType = getQcEventTypeFromCurEciPos(inCurEciPos);
		}

		String qcTrolleyType = trolleyTypeForQcMove(prevEciPos, inCurEciPos);

		// If an event was already recorded for this unit ref and transaction id, don't register it again
		boolean isRepeatedEvent = false;
		// The duplicate check needs an event type, unit ref and transaction id. If any of them is
		// null, the event is always registered again.
		if (qcEventType != null && inUnitRef != null && inTransactionId != null) {
			List<EcEvent> ecEventsForUnitRef = findEcEventsForUnknownUnit(qcEventType, inUnitRef, inTransactionId);
			if (!ecEventsForUnitRef.isEmpty()) {
				isRepeatedEvent = true;
				LOGGER.warn("processQcUnknownCntrHandled:  Discovered a pre-existing event already generated for " + inUnitRef + ": " + ecEventsForUnitRef.get(0));
			}
		}

		if (isRepeatedEvent) {
			LOGGER.warn("processQcUnknownCntrHandled:  Skipping actions including registering event " + qcEventType + " because QC has already put unit ref " + inUnitRef + " with transaction id " + inTransactionId + " from " + inPrevEciPos + " to " + inCurEciPos);
		} else {
			// The crane instruction is updated only on the first lift of the assignment, and only
			// when both a previous position and the lift's references are known.
			if (prevEciPos != null && inTransactionId != null && inUnitRef != null && isFirstLiftOfQcWa(inWorkAssignment, inTransactionId, inUnitRef)) {
				updateCraneInstruction(prevEciPos, inCurEciPos, inWorkAssignment.getPrimaryKey(), inLiftMode);
			}

			if (qcEventType != null) {
				getControlManager().registerEcEvent(qcEventType,
						inSourceTime,
						inWorkAssignment,
						inUnitRef, inTransactionId, inCurEciPos.getLocPosition(),
						inPrevEciPos == null ? null : inPrevEciPos.getLocPosition(),
						QcTasks.craneLiftModeMeansTwinMove(inLiftMode),
						qcTrolleyType, true);
			}

		}

	}

	@Nullable
	private EciPosition findPositionOfLatestFetchOrPutEcEvent(@NotNull WorkAssignment inWorkAssignment) {
		// Returns null when the assignment has no QCFL or QCPL event.
		return getControlFinder().findLatestEcEventPosition(inWorkAssignment, "QCFL", "QCPL");
	}

	@Override
	public void processQcKnownCntrImgCaptured(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef, @Nullable Integer inContainerLength, @Nullable Double inMeasuredWeightKg, @Nullable EciCraneLiftMode inLiftMode)
			throws BizViolation {
		handleImageCapturedEvent(inWorkAssignment, inUnitRef, InventoryCargoUtils.convertToEquipmentNominalLength(inContainerLength), inMeasuredWeightKg, inLiftMode);
	}

	@Override
	public void processQcUnknownCntrImgCaptured(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef, @Nullable Integer inContainerLength, @Nullable Double inMeasuredWeightKg,
												@Nullable EciCraneLiftMode inLiftMode) throws BizViolation {
		handleImageCapturedEvent(inWorkAssignment, inUnitRef, InventoryCargoUtils.convertToEquipmentNominalLength(inContainerLength),
				inMeasuredWeightKg, inLiftMode);
	}

	private void handleImageCapturedEvent(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef, @Nullable EquipNominalLengthEnum inContainerLength,
										  @Nullable Double inMeasuredWeightKg, @Nullable EciCraneLiftMode inLiftMode) throws BizViolation {
		// The UCIM event is registered before transfer validation runs. Capture events carry no
		// transaction id or positions.
		getControlManager().registerEcEvent("UCIM", new Date(),
				inWorkAssignment, inUnitRef, null, null, false, null);
		handleUnitTransferAllowed(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IMAGE, inUnitRef,
				inWorkAssignment, null, inContainerLength, inMeasuredWeightKg, inLiftMode, null);
	}

	@Override
	public void processQcUnknownCntrMisidentified(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef) throws BizViolation {
		handleMisidentifyEvent(inWorkAssignment, inUnitRef);
	}

	@Override
	public void processQcKnownCntrMisidentified(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef)
			throws BizViolation {
		// Only the known-container path checks that the unit ref is not yet identified. The
		// unknown path registers the misidentify directly.
		ensureUnitRefNotYetIdentified(inWorkAssignment, inUnitRef);
		handleMisidentifyEvent(inWorkAssignment, inUnitRef);
	}

	private void handleMisidentifyEvent(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef) throws BizViolation {
		getControlManager().registerEcEvent("UCMI", new Date(),
				inWorkAssignment, inUnitRef, null, null, false, null);
		// A misidentify always validates as a 20-foot nominal length, with no weight, lift mode or
		// position.
		handleUnitTransferAllowed(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_MISIDENTIFY, inUnitRef,
				inWorkAssignment, null, EquipNominalLengthEnum.NOM20, null, null, null);
	}

	private void handleUnitTransferAllowed(@NotNull TransferAllowedValidatorPropertyMappings.OcrEvent inOcrEvent,
										   @NotNull String inUnitRef, @NotNull WorkAssignment inWorkAssignment, @Nullable UnitFacilityVisit inUfv,
										   @Nullable EquipNominalLengthEnum inContainerLength,
										   @Nullable Double inMeasuredWeightKg, @Nullable EciCraneLiftMode inLiftMode,
										   @Nullable EciPosition inCurrentPosition) throws BizViolation {
		getControlManager().validateAndRecordUnitTransferAllowed(inOcrEvent, inUnitRef, inWorkAssignment, inUfv,
				inContainerLength, inMeasuredWeightKg, inLiftMode, inCurrentPosition);
	}


	@Override
	public void processQcKnownCntrIdentified(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef, @NotNull String inTransactionId, String inCaptureRef,
											 @Nullable Integer inContainerLength, @Nullable Double inMeasuredWeightKg, @Nullable EciCraneLiftMode inLiftMode,
											 @Nullable EciPosition inCurrentPos) throws BizViolation {


		LogUtils.forceLogAtDebug(LOGGER, "processQcKnownCntrIdentified: " + inWorkAssignment.describeWa());

		// A unit ref that is already identified is rejected before any lookup or event.
		ensureUnitRefNotYetIdentified(inWorkAssignment, inUnitRef);

		UnitFacilityVisit ufv = findUfvMatchingCaptureRefLinkedToWa(inCaptureRef, inWorkAssignment);

		// Null means the capture matched a unit outside this assignment's WIs. That has already
		// been recorded as a CHE exception event, so nothing more is done.
		if (ufv == null) {
			return;
		} else {
			// References are recorded on the visit before the UCID event and transfer validation.
			ensureReferencesRecorded(ufv, inUnitRef, inTransactionId);
			getControlManager().registerEcEvent("UCID", new Date(),
					inWorkAssignment, inUnitRef, null, null, false, null);
			handleUnitTransferAllowed(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, inUnitRef,
					inWorkAssignment, ufv, InventoryCargoUtils.convertToEquipmentNominalLength(inContainerLength), inMeasuredWeightKg, inLiftMode,
					inCurrentPos);

		}
	}

	@Override
	public void processQcKnownCntrUpdated(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef, String inUnitId,
										  @Nullable Integer inContainerLength,
										  @Nullable Double inMeasuredWeightKg,
										  @Nullable EciCraneLiftMode inLiftMode, @Nullable EciPosition inCurrentPos) throws BizViolation {


		// The lookup uses inUnitId. inUnitRef is used only for validation.
		UnitFacilityVisit ufv = findUfvMatchingCaptureRefLinkedToWa(inUnitId, inWorkAssignment);

		if (ufv == null) {
			return;
		} else {

			handleUnitTransferAllowed(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_UPDATE, inUnitRef,
					inWorkAssignment, ufv, InventoryCargoUtils.convertToEquipmentNominalLength(inContainerLength), inMeasuredWeightKg, inLiftMode,
					inCurrentPos);

		}
	}

	/**
	 * Four outcomes. Returns the active visit when one of the assignment's WIs points at it.
	 * Returns null after recording a CHE exception event when the assignment has WIs but none
	 * match. Throws when the visit exists but the assignment has no WIs. Throws when no active
	 * visit is found.
	 */
	@Nullable
	private UnitFacilityVisit findUfvMatchingCaptureRefLinkedToWa(String inCaptureRef, WorkAssignment inWorkAssignment) throws BizViolation {
		UnitFacilityVisit ufv = getUnitManager().findActiveUfvForUnitDigits(inCaptureRef);
		boolean waHasWis = false;
		if (ufv != null) {
			// waHasWis is set only inside this loop, so a missing visit always ends in the "not
			// found" failure, even when the assignment has WIs.
			for (WorkInstruction wi : ControlUtils.listWisForWa(inWorkAssignment)) {
				waHasWis = true;
				if (wi.getWiUfv().equals(ufv)) {
					return ufv;
				}
			}
		}

		if (waHasWis) {
			LOGGER.info("Identified unit ref " + inCaptureRef + " different from expected " + ControlUtils.describeWaInclWi(inWorkAssignment));
			InventoryServicesUtils.recordServiceEventOnCheException(inWorkAssignment.getWorkassignmentChe(), inWorkAssignment,
					EventType.resolveIEventType(EventEnum.CHE_ERROR_ID_DIFF_FROM_KNOWN),
					MessageTranslatorUtils.getMessage(QcTasks.getMessageTranslator(), ControlPropertyKeys.WFTH_IDFIED_CTR_DIFF_FROM_KNOWN,
							inCaptureRef, ControlUtils.describeWaInclWi(inWorkAssignment)));
			return null;
		}
		if (ufv != null) {
			throw BizFailure.create("No WIs found for " + inCaptureRef + ", " + ControlUtils.describeWaInclWi(inWorkAssignment));
		}
		throw BizFailure.create("UFV " + inCaptureRef + " not found, " + ControlUtils.describeWaInclWi(inWorkAssignment));
	}

	/**
	 * Messages are translated in the locale of the current thread's user.
	 */
	private static MessageTranslator getMessageTranslator() {
		Locale locale = ContextHelper.getThreadUserContext().getUserLocale();
		IMessageTranslatorProvider translatorProvider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");
		MessageTranslator mt = translatorProvider.getMessageTranslator(locale);
		return mt;
	}

}
