/*
 * Handles quay crane task reports for the crane's work assignments and turns them into EcEvents,
 * unit position updates and work instruction stage changes. For lift and put reports, the previous
 * and current ECI positions are compared to pick QCFL or QCPL and the event is registered. For a
 * known unit, each event then goes to processLoadOrDischarge, which picks a QcMoveKind from the
 * unit's last known position and next planned move and applies the matching vessel, platform, quay
 * or ITV update. Events recorded under a unit ref before identification are replayed as sub type
 * 44 clones once processQcUnknownCntrIdentified has linked the unit's work instruction to the WA.
 * Target locks from shuttles reconcile their carry WAs, and a discharge onto an ITV may hand a
 * receival WA's work instruction to the ITV WA the discharged one was linked to. Weight checks,
 * completion checks and the discharge call to the inventory API use the same injected managers and
 * finders.
 */
package com.talbero.control.business.taskhandlers.qc;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.RestowTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.swap.LoadSwapRequestByN4;
import com.talbero.control.business.taskhandlers.qc.dischargebento.DischargeEventInfo;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoSenderBackgroundJob;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.EciPositionSerializer;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.external.control.TransferAllowedValidatorPropertyMappings;
import com.talbero.external.util.ArgoExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.presentation.internationalization.MessageTranslatorUtils;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.IUnitLoadDischarge;
import com.talbero.inventory.business.api.InventoryCargoUtils;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.LoadDischargeUnitInfo;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.workflow.business.WorkflowCannotProceedException;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles quay crane (QC) reports for a work assignment: containers handled, images captured, and
 * units identified, misidentified or updated. Each handler registers an EcEvent and either updates
 * the unit or runs transfer validation.
 * <p>
 * Handles QC task events for a work assignment: identifying an unknown container, and a known
 * container arriving on or leaving the QC.
 * <p>
 * Handles QC task callbacks for unknown containers, target-locked events from AHT vehicles,
 * and related work instruction and event clean-up.
 * <p>
 * Task delegate for quay crane moves: classifies ECI positions, derives QC event and trolley
 * types, checks crane ownership of yard positions and validates unit weight against QC, ASC and
 * AGV capacity.
 * <p>
 * Delegate for quay crane tasks. Its main job is the discharge swap: when a unit lands on an ITV,
 * the discharge work instruction is relinked to the ITV's receival WA, and a suitable work
 * instruction may be handed back to the previously linked (victim) WA.
 */
@SuppressWarnings("UnusedDeclaration")
public class QcTasks implements IQcTaskDelegate { //NOSONAR

	private static final Logger LOGGER = Logger.getLogger(QcTasks.class);

	/**
	 * The constructors set these collaborators, and the public setters below can replace them.
	 * Handlers normally reach them through the private getters, but bumpUnitToQcBlock reads
	 * _argoYardUtils directly, updateWiDeckingRestriction reads _unitManager and dischargeUnit
	 * reads _unitLoadDischarge, so a replacement made through a setter reaches those paths as
	 * well.
	 */
	private IControlManager _controlManager;
	private IControlFinder _controlFinder;
	private IControlDispatcher _controlDispatcher;
	private IArgoYardUtils _argoYardUtils;
	private UnitManager _unitManager;
	private IUnitLoadDischarge _unitLoadDischarge;
	private ServicesManager _servicesManager;

	/**
	 * Looks up each collaborator by bean name through Roastery and passes them, in the declared
	 * order, to the injecting constructor. The beans must already be registered under exactly
	 * these names when this object is built.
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

	/**
	 * Takes every collaborator explicitly, so callers that build their own graph, such as tests,
	 * can supply them. The arguments are stored as given and are not copied or checked here.
	 */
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

	/**
	 * Handles a lift or put reported for a unit already known on this QC WA. It finds the WA's
	 * work instruction, resolves a usable previous position, checks crane ownership of both ends
	 * and classifies the move as QCFL or QCPL. It then registers the event and passes every
	 * resulting event to processLoadOrDischarge. Finally it stores a measured weight on the unit
	 * when the lift was a single one.
	 */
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
		// A WA without a work instruction only gets an error detail and the method returns
		// normally, so the task itself does not fail and no event is registered.
		WorkInstruction wi = getWiOnQcWa(inWorkAssignment);
		if (wi == null) {
			LOGGER.error("processQcKnownCntrHandled abandoned, no WIs found for " + inWorkAssignment.getWorkassignmentStatusEnum().getName()+" "+inWorkAssignment.describeWa());
			inWorkAssignment.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.QC_WA_HAS_NO_WIS, null));
			return; // without raising an error
		}
		// A report for a work instruction whose move is already complete is logged and dropped
		// without touching events, stages or weight. A repeated report therefore cannot move the
		// unit a second time.
		if (wi.isWiMoveComplete()) {
			LOGGER.error("processQcKnownCntrHandled abandoned, " + wi.describeWi() + " already " + wi.getWiMoveStage().getName() + " for " + inWorkAssignment.getWorkassignmentStatusEnum().getName()+" "+inWorkAssignment.describeWa());
			return; // without raising an error
		}

		// When the QC sends no previous position, or one of type UNKNOWN, the position stored on
		// this WA's newest QCFL or QCPL event is used instead. If the WA has no such event the
		// value stays null, and only the current position decides the type below.
		EciPosition prevEciPos = inPrevEciPos;
		if (prevEciPos == null || EciPosType.UNKNOWN.equals(inPrevEciPos.getEciPosType())) {
			prevEciPos = findPositionOfLatestFetchOrPutEcEvent(inWorkAssignment);
		}

		String qcEventType;
		// With a previous position, both ends take part in classifying the move and the previous
		// one is also checked for ownership. Without one, only the current position counts:
		// QCSPREADER gives QCFL and any other type gives QCPL.
		if (prevEciPos != null) {
			ensurePosValidForQcMove(prevEciPos, inWorkAssignment.getWorkassignmentChe());
			qcEventType = ecEventTypeForQcMove(inWorkAssignment, prevEciPos, inCurEciPos);
		} else {
			qcEventType = getQcEventTypeFromCurEciPos(inCurEciPos);
		}

		// The current position is always checked. A yard position owned by another crane throws
		// BizViolation here, before any event is registered or the unit is touched.
		ensurePosValidForQcMove(inCurEciPos, inWorkAssignment.getWorkassignmentChe());
		// The trolley type comes from whichever end is on the spreader side, previous end first,
		// and may be null.
		String qcTrolleyType = trolleyTypeForQcMove(prevEciPos, inCurEciPos);

		UnitFacilityVisit unitFacilityVisit = wi.getWiUfv();
		// A null type means both ends were on the same side of the spreader, for example VESSEL to
		// QCPLATFORM. In that case no event is registered and no move is applied, but a
		// single-lift weight below is still stored.
		if (qcEventType != null) {
			// The registered event carries the QC's own previous position, not the fallback
			// resolved above, so it is null when the QC sent none. The twin flag is set when the
			// lift mode is TWIN or QUAD.
			List<EcEvent> ecEvents = getControlManager().registerEcEvent(qcEventType,
					inSourceTime,
					inWorkAssignment,
					inUnitRef,
					inTransactionId,
					inCurEciPos.getLocPosition(),
					inPrevEciPos == null ? null : inPrevEciPos.getLocPosition(),
					QcTasks.craneLiftModeMeansTwinMove(inLiftMode),
					qcTrolleyType, true);

			// Each returned event is passed both as the event to apply and as the last event of
			// the chain. The TO_TROLLEY_LOAD branch in processLoadOrDischarge therefore inspects
			// this same event when deciding whether to skip the bump to the QC block.
			for (EcEvent ecEvent : ecEvents) {
				processLoadOrDischarge(inWorkAssignment, unitFacilityVisit, ecEvent, inLiftMode, ecEvent);
			}


		}

		@NotNull Unit ufvUnit = unitFacilityVisit.getUfvUnit();
		// The measured weight is written only for a SINGLE lift. For TWIN, QUAD, UNKNOWN or a null
		// mode the reading is dropped and the unit keeps its previous QC-measured weight.
		if (inMeasuredWeightKg != null && EciCraneLiftMode.SINGLE == inLiftMode) {
			ufvUnit.setFieldValue(InventoryField.UNIT_GOODS_AND_CTR_WT_KG_QC_MEASURED, inMeasuredWeightKg);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Set ufv QcMeasured weight to " + ufvUnit.getUnitGoodsAndCtrWtKgQcMeasured());
			}
			HibernateApi.getInstance().saveOrUpdate(unitFacilityVisit);
		}

	}

	/**
	 * Handles a lift or put for a unit ref that has not been identified yet. The move is
	 * classified the same way as for a known unit, but no unit or work instruction is touched.
	 * Only the EcEvent is registered, and for the first lift of a vessel position a matching crane
	 * instruction may be completed. A resent report for the same type, unit ref and transaction is
	 * recognised and skipped entirely.
	 */
	@Override
	public void processQcUnknownCntrHandled(@NotNull WorkAssignment inWorkAssignment,
											@Nullable String inUnitRef,
											@Nullable String inTransactionId,
											@Nullable EciPosition inPrevEciPos,
											@NotNull EciPosition inCurEciPos,
											@Nullable EciCraneLiftMode inLiftMode,
											@NotNull Date inSourceTime)
			throws BizViolation {
		// Unlike the known-unit path, the current position is checked before the previous one is
		// resolved, so an ownership failure here stops the method before any event lookup.
		ensurePosValidForQcMove(inCurEciPos, inWorkAssignment.getWorkassignmentChe());

		EciPosition prevEciPos = null;

		// As in the known-unit path, a missing or UNKNOWN previous position falls back to the
		// position of this WA's newest QCFL or QCPL event.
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
		// The duplicate check needs a type, a unit ref and a transaction id. When the unit ref or
		// the transaction id is null, no check is made and the event is registered on every
		// report.
		if (qcEventType != null && inUnitRef != null && inTransactionId != null) {
			List<EcEvent> ecEventsForUnitRef = findEcEventsForUnknownUnit(qcEventType, inUnitRef, inTransactionId);
			if (!ecEventsForUnitRef.isEmpty()) {
				isRepeatedEvent = true;
				LOGGER.warn("processQcUnknownCntrHandled:  Discovered a pre-existing event already generated for " + inUnitRef + ": " + ecEventsForUnitRef.get(0));
			}
		}

		// A repeat skips both the crane instruction update and the registration, so resending a
		// report has no further effect.
		if (isRepeatedEvent) {
			LOGGER.warn("processQcUnknownCntrHandled:  Skipping actions including registering event " + qcEventType + " because QC has already put unit ref " + inUnitRef + " with transaction id " + inTransactionId + " from " + inPrevEciPos + " to " + inCurEciPos);
		} else {
			// isFirstLiftOfQcWa is true while no QCFL exists for this transaction, crane, unit ref
			// and WA. Because the event is only registered below, the first report of a lift
			// passes and later ones do not. updateCraneInstruction itself ignores previous
			// positions that are not of type VESSEL.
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

	/**
	 * Delegates to the finder for the position of the newest QCFL or QCPL event of this WA. Null
	 * means the WA has none, which callers treat as having no previous position.
	 */
	@Nullable
	private EciPosition findPositionOfLatestFetchOrPutEcEvent(@NotNull WorkAssignment inWorkAssignment) {
		return getControlFinder().findLatestEcEventPosition(inWorkAssignment, "QCFL", "QCPL");
	}

	/**
	 * Known and unknown image captures are handled the same way once the reported length in feet
	 * is converted to a nominal length.
	 */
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

	/**
	 * Registers UCIM stamped with the current server time rather than a QC source time. Transfer
	 * validation then runs with no UFV and no position, so the validator has only the unit ref,
	 * the length, the weight and the lift mode to work with.
	 */
	private void handleImageCapturedEvent(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef, @Nullable EquipNominalLengthEnum inContainerLength,
										  @Nullable Double inMeasuredWeightKg, @Nullable EciCraneLiftMode inLiftMode) throws BizViolation {
		getControlManager().registerEcEvent("UCIM", new Date(),
				inWorkAssignment, inUnitRef, null, null, false, null);
		handleUnitTransferAllowed(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IMAGE, inUnitRef,
				inWorkAssignment, null, inContainerLength, inMeasuredWeightKg, inLiftMode, null);
	}

	@Override
	public void processQcUnknownCntrMisidentified(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef) throws BizViolation {
		handleMisidentifyEvent(inWorkAssignment, inUnitRef);
	}

	/**
	 * The known variant first rejects a unit ref that already has a UCID or sub type 44 event tied
	 * to a WA; the unknown variant goes straight to the misidentify handling.
	 */
	@Override
	public void processQcKnownCntrMisidentified(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef)
			throws BizViolation {
		ensureUnitRefNotYetIdentified(inWorkAssignment, inUnitRef);
		handleMisidentifyEvent(inWorkAssignment, inUnitRef);
	}

	/**
	 * Registers UCMI and validates with a fixed NOM20 length and no weight, lift mode or position,
	 * because these reports supply only the WA and a unit ref.
	 */
	private void handleMisidentifyEvent(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef) throws BizViolation {
		getControlManager().registerEcEvent("UCMI", new Date(),
				inWorkAssignment, inUnitRef, null, null, false, null);
		handleUnitTransferAllowed(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_MISIDENTIFY, inUnitRef,
				inWorkAssignment, null, EquipNominalLengthEnum.NOM20, null, null, null);
	}

	/**
	 * Every capture report in this class, whether image, identify, misidentify or update, sends
	 * its transfer validation through this single pass-through to the control manager.
	 */
	private void handleUnitTransferAllowed(@NotNull TransferAllowedValidatorPropertyMappings.OcrEvent inOcrEvent,
										   @NotNull String inUnitRef, @NotNull WorkAssignment inWorkAssignment, @Nullable UnitFacilityVisit inUfv,
										   @Nullable EquipNominalLengthEnum inContainerLength,
										   @Nullable Double inMeasuredWeightKg, @Nullable EciCraneLiftMode inLiftMode,
										   @Nullable EciPosition inCurrentPosition) throws BizViolation {
		getControlManager().validateAndRecordUnitTransferAllowed(inOcrEvent, inUnitRef, inWorkAssignment, inUfv,
				inContainerLength, inMeasuredWeightKg, inLiftMode, inCurrentPosition);
	}


	/**
	 * Identifies a unit already planned on this WA. The capture ref must resolve to the UFV of one
	 * of the WA's work instructions; then the CAS references are stored on it, UCID is registered
	 * and transfer is validated. Unlike the unknown-unit path, no earlier events are replayed and
	 * no work instruction is linked here.
	 */
	@Override
	public void processQcKnownCntrIdentified(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef, @NotNull String inTransactionId, String inCaptureRef,
											 @Nullable Integer inContainerLength, @Nullable Double inMeasuredWeightKg, @Nullable EciCraneLiftMode inLiftMode,
											 @Nullable EciPosition inCurrentPos) throws BizViolation {


		LogUtils.forceLogAtDebug(LOGGER, "processQcKnownCntrIdentified: " + inWorkAssignment.describeWa());

		// Throws BizViolation when this unit ref already has a UCID or sub type 44 event tied to
		// any WA, the calling one included.
		ensureUnitRefNotYetIdentified(inWorkAssignment, inUnitRef);

		// A null result means the identified unit differs from the planned one; the lookup has
		// already recorded a service event for that case. A missing UFV, or a WA without WIs,
		// throws instead.
		UnitFacilityVisit ufv = findUfvMatchingCaptureRefLinkedToWa(inCaptureRef, inWorkAssignment);

		if (ufv == null) {
			return;
		} else {
			ensureReferencesRecorded(ufv, inUnitRef, inTransactionId);
			// This UCID carries no transaction id, whereas the unknown-unit path registers UCID
			// with the transaction id from the QC.
			getControlManager().registerEcEvent("UCID", new Date(),
					inWorkAssignment, inUnitRef, null, null, false, null);
			handleUnitTransferAllowed(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY, inUnitRef,
					inWorkAssignment, ufv, InventoryCargoUtils.convertToEquipmentNominalLength(inContainerLength), inMeasuredWeightKg, inLiftMode,
					inCurrentPos);

		}
	}

	/**
	 * Only revalidates transfer for an updated capture. The unit id is looked up as a capture ref,
	 * no event is registered and no CAS reference is changed. A unit different from the planned
	 * one returns quietly after the lookup's service event.
	 */
	@Override
	public void processQcKnownCntrUpdated(@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitRef, String inUnitId,
										  @Nullable Integer inContainerLength,
										  @Nullable Double inMeasuredWeightKg,
										  @Nullable EciCraneLiftMode inLiftMode, @Nullable EciPosition inCurrentPos) throws BizViolation {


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
	 * There are three outcomes. A UFV that is the UFV of one of the WA's work instructions is
	 * returned. A UFV found but matching none of the WA's work instructions records a
	 * CHE_ERROR_ID_DIFF_FROM_KNOWN service event and yields null. A UFV found for a WA without
	 * work instructions, or no active UFV at all, throws BizFailure. waHasWis is only set inside
	 * the loop, so it stays false whenever the UFV lookup fails.
	 */
	@Nullable
	private UnitFacilityVisit findUfvMatchingCaptureRefLinkedToWa(String inCaptureRef, WorkAssignment inWorkAssignment) throws BizViolation {
		UnitFacilityVisit ufv = getUnitManager().findActiveUfvForUnitDigits(inCaptureRef);
		boolean waHasWis = false;
		if (ufv != null) {
			for (WorkInstruction wi : ControlUtils.listWisForWa(inWorkAssignment)) {
				waHasWis = true;
				if (wi.getWiUfv().equals(ufv)) {
					return ufv;
				}
			}
		}

		// Reaching here with waHasWis true means the WA has work instructions but the identified
		// unit is not on any of them.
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
	 * Builds a translator for the current thread user's locale on every call. The provider bean
	 * comes from the portal application context, not from Roastery.
	 */
	private static MessageTranslator getMessageTranslator() {
		Locale locale = ContextHelper.getThreadUserContext().getUserLocale();
		IMessageTranslatorProvider translatorProvider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");
		return translatorProvider.getMessageTranslator(locale);
	}


    /**
     * Finishes the identification of a unit first handled under a CAS unit ref. It stores the
     * references on the UFV, links or creates its work instruction on this QC WA and registers
     * UCID. It then replays, in gkey order, every earlier QCPL, QCFL, DSPT, FTCH and CMPL event of
     * that unit ref as a sub type 44 clone carrying the unit id, so moves the unit already made
     * are applied now. A discharge to the QC lane that follows a processed target lock is held
     * back and applied after transfer validation.
     */
    @Override
    public void processQcUnknownCntrIdentified(
        @NotNull final WorkAssignment inWorkAssignment,
        @NotNull final String inUnitRef,
        @NotNull final String inTransactionId,
        final String inCaptureRef,
        @Nullable final Integer inContainerLength,
        @Nullable final Double inMeasuredWeightKg,
        final EciCraneLiftMode inCraneLiftMode) throws BizViolation {

        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        LogUtils.forceLogAtDebug(LOGGER, "processQcUnknownCntrIdentified: " + inWorkAssignment.describeWa());

        // Ensure unit reference is not already used.
        ensureUnitRefNotYetIdentified(inWorkAssignment, inUnitRef);
        // The capture ref is resolved by unit digits. Without an active UFV nothing can be
        // reconciled, so the method fails before any reference is written.
        final UnitFacilityVisit ufv = getUnitManager().findActiveUfvForUnitDigits(inCaptureRef);
        if (ufv == null) {
            throw BizFailure.create("UFV " + inCaptureRef + " not found, " + ControlUtils.describeWaInclWi(inWorkAssignment));
        }
        ensureReferencesRecorded(ufv, inUnitRef, inTransactionId);

        // Runs before the replay, so stage advances made on this WA during the replay find the
        // unit's work instruction linked to it. When the unit has no next work instruction, a
        // bypassed plan for an unplanned discharge is created first.
        reconcileIdentifiedUnitWithQcWa(inWorkAssignment, ufv);
        getControlManager().registerEcEvent("UCID", new Date(), inWorkAssignment, inUnitRef, inTransactionId, null, false, null);

        // Only the first work instruction of the WA is used below, for the move kind stamped on
        // every clone and for choosing which dispatch time to write. With none, clones get a
        // single space as move kind and DSPT times are not written.
        List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
        WorkInstruction wi = wiList == null || wiList.isEmpty() ? null : wiList.get(0);
        if (wi == null) {
            LOGGER.warn("found no WI in processQcUnknownCntrIdentified() for " + inWorkAssignment.describeWa());
        }

        // Find the earlier events of this unit reference (other than sub type 44) and reconcile them in order.
        DomainQuery dq = QueryUtils.createDomainQuery("EcEvent").addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef))
            .addDqPredicate(PredicateFactory.ne(ArgoField.ECEVENT_SUB_TYPE, 44L))
            .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, new Object[]{"QCPL", "QCFL", "DSPT", "FTCH", "CMPL"}))
            .addDqOrdering(Ordering.asc(ArgoField.ECEVENT_GKEY));
        // Existing sub type 44 clones are excluded, so a replay never replays clones from an
        // earlier one. Ascending gkey keeps the events in the order they were recorded.
        final List<EcEvent> ecEvents = (List<EcEvent>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        // Without a lift mode from the QC, one twin-flagged earlier event is enough to treat the
        // whole replay as TWIN. Otherwise the mode stays null, and processLoadOrDischarge then
        // skips the twin fetch flag update.
        EciCraneLiftMode liftMode = inCraneLiftMode;
        if (liftMode == null) {
            for (EcEvent ecEvent : ecEvents) {
                if (ecEvent.getEceventIsTwinMove()) {
                    liftMode = EciCraneLiftMode.TWIN;
                    break;
                }
            }
        }
        ct.report("Begin reconciliation of " + inWorkAssignment.describeWa() + ": " + ecEvents.size() + " EcEvents...");

        EcEvent finallyEcEventLoadOrDischarge = null;
        boolean processedTargetLocked = false;

        // The newest event fetched is handed to every processLoadOrDischarge call. A trolley load
        // uses it to skip the bump to the QC block when the chain already ended with a type 43
        // event at a VESSEL position.
        final EcEvent lastEcEventInChain = ecEvents.isEmpty() ? null : ecEvents.get(ecEvents.size() - 1);

        for (EcEvent ecEvent : ecEvents) {
            // Every event is cloned, whatever its type. Only types 9, 43 and 42 and DSPT events
            // lead to further work below.
            EcEvent reconciledEvent = registerReconciledEcEvent(ecEvent, ufv.getUfvUnit().getUnitId(), (wi != null ? wi.getWiMoveKind().getKey() : " "));
            LOGGER.debug("reconciled " + ecEvent + " as " + reconciledEvent + " upon identifying UnitRef " + inUnitRef + " as " + inCaptureRef);

            // A type 9 event with a resolvable WA is treated as a target lock of that shuttle WA
            // and is applied once the twin check allows it; the shuttle WA is completed if it
            // already has a CMPL event. A type 9 event without a WA gkey stands for a yard CHE
            // lift recorded before identification.
            if (ecEvent.getEceventType().longValue() == 9L) {
                WorkAssignment ahtWa = WorkAssignment.hydrate(ecEvent.getEceventWorkAssignmentGkey());
                if(ahtWa != null) {
                    List<String> unitRefs = getControlFinder().findUnitRefsFromQcTranEcEvents(ecEvent.getEceventTransactionId(),
                        "FTCH");

                    List<UnitFacilityVisit> ufvs = getControlFinder().findUfvsWithUnitRefs(unitRefs.toArray(new String[unitRefs.size()]));
                    // isRefReadyToReconcileQcFetch throws WorkflowCannotProceedException while a
                    // leading twin waits for its partner's identification, and the exception
                    // leaves this method. For a non-leading twin it returns false, and the lock is
                    // only logged at debug.
                    if (isRefReadyToReconcileQcFetch(inUnitRef, unitRefs.toArray(new String[unitRefs.size()]))) {
                        // A UFV list that lacks the identified unit is only warned about; the lock
                        // is still applied to the UFVs found for the transaction's unit refs.
                        if (!ufvs.contains(ufv)) {
                            LOGGER.warn("processQcTargetLockedByAht UFV list for transaction " + ecEvent.getEceventTransactionId() +
                                " does not include UFV for capture ref " + inCaptureRef);
                        }
                        handleAhtTargetLocked(ahtWa, ecEvent.getEceventTimestamp(), ufvs);
                        processedTargetLocked = true;
                        List<EcEvent> ahtFetchCompleteEvnts = EcEvent.findByWaAndEventType(ahtWa.getWorkassignmentGkey(), "CMPL");
                        if (!ahtFetchCompleteEvnts.isEmpty()) {
                            getControlManager().advanceWorkAssignmentStatus(ahtWa, null, WaStatusEnum.COMPLETED);
                        }
                        // Flushes so that queries later in this replay see the applied target lock
                        // and the shuttle WA's status change.
                        HibernateApi.getInstance().flush();
                    } else {
                        LOGGER.debug("processQcTargetLockedByAht not processing event because size UFV list for transaction "
                            + ecEvent.getEceventTransactionId() + " (" + ufvs.size() +
                            ") does not match size of Unit refs list " + inCaptureRef + " (" + unitRefs.size() + ")");
                    }
                } else if (ecEvent.getEceventWorkAssignmentGkey() == null){
                    // Only an event with no WA gkey takes this path. A WA gkey that resolves to no
                    // WA is logged in the branch below and otherwise ignored.
                    reconcileUnknownCntrLiftedByYardCheEvent(ecEvent, wi);
                } else {
                    LOGGER.error("processQcTargetLockedByAht found no WA for event " + ecEvent + " AHT WA Gkey: "
                                         + ecEvent.getEceventWorkAssignmentGkey());
                }
            }

            // Only the last deferred event is kept, since each later match replaces
            // finallyEcEventLoadOrDischarge; earlier matches are not applied at all.
            if (ecEvent.getEceventType().longValue() == 43L) {
                // After a processed target lock, a discharge to the QC lane is processed only once all events are reconciled.
                if (processedTargetLocked &&
                    QcMoveKind.TO_QCLANE_DSCH.equals(determineQcMoveKind(ufv, ufv.getUfvLastKnownPosition(), resolveEcEventEciPosition(ufv, reconciledEvent)))) {
                    finallyEcEventLoadOrDischarge = reconciledEvent;
                } else {
                    processLoadOrDischarge(inWorkAssignment, ufv, reconciledEvent, liftMode, lastEcEventInChain);
                }
            }
            // Type 42 events are applied in order as they are met, with no deferral.
            if (ecEvent.getEceventType().longValue() == 42L) {
                processLoadOrDischarge(inWorkAssignment, ufv, reconciledEvent, liftMode, lastEcEventInChain);
            }

            if ("DSPT".equals(ecEvent.getEceventTypeDescription()) && wi != null) {
                // Record the CHE dispatch time for containers that proceed into the carry stage without being identified first.
                if (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())) {
                    // VeslDisch work instructions record the dispatch as a fetch dispatch, and
                    // every other move kind records it as a put dispatch.
                    getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, ecEvent.getEceventTimestamp());
                } else {
                    getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, ecEvent.getEceventTimestamp());
                }
            }

            ct.report("Reconciliation finished for " + inWorkAssignment.describeWa() + ": " + ecEvent);
        }

        // Transfer validation runs after the replay and before the deferred discharge. It uses the
        // QC's original lift mode, not the one inferred from twin-flagged events.
        handleUnitTransferAllowed(TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY,
                                    inUnitRef, inWorkAssignment, ufv, InventoryCargoUtils.convertToEquipmentNominalLength(inContainerLength), inMeasuredWeightKg, inCraneLiftMode, null);

        // The deferred discharge reuses the loop's lift mode and last event, so it is classified
        // and applied as it would have been in place.
        if (finallyEcEventLoadOrDischarge != null) {
            ct.report("processQcUnknownCntrIdentified - processLoadOrDischarge " + inWorkAssignment.describeWa());
            processLoadOrDischarge(inWorkAssignment, ufv, finallyEcEventLoadOrDischarge, liftMode, lastEcEventInChain);
        }
        ct.reportTotalInterval("processQcUnknownCntrIdentified has completed execution without exception " + inWorkAssignment.describeWa());
    }

    /**
     * Applies a yard CHE lift that was recorded before identification. If the work instruction's
     * carry or put is not complete, it moves to CARRY_UNDERWAY, takes the CHE's dispatch fields
     * and carry history, and gets the event time as fetch time. A missing CHE, a missing work
     * instruction or a later stage is logged and ignored.
     */
    private void reconcileUnknownCntrLiftedByYardCheEvent(@NotNull EcEvent inEcEvent, @Nullable WorkInstruction inWi) {
        Che che = Che.findChe(inEcEvent.getEceventCheId(), ContextHelper.getThreadYard());
        if (che == null) {
            LOGGER.error("found no CHE " + inEcEvent.getEceventCheId() + " for lift before identification, ignoring " + inEcEvent);
        } else if (inWi != null) {
            if (!inWi.isCarryOrPutComplete()) {
                getControlManager().advanceWiMoveStage(inWi, null, WiMoveStageEnum.CARRY_UNDERWAY);
                getControlDispatcher().updateWorkInstructionDispatchFields(inWi, che, null);
                getControlManager().updateHistoryChesForCarryOnly(inWi, che);
                getControlManager().updateWiMoveHistoryTimeField(Collections.singletonList(inWi), MovesField.MVHS_TIME_FETCH, WaMovePurposeEnum.UNKNOWN, inEcEvent.getEceventTimestamp());
            } else {
                LOGGER.error("unexpected move stage of " + inWi.describeWi() + " for lift before identification, ignoring " + inEcEvent);
            }
        } else {
            LOGGER.error("processQcUnknownCntrIdentified() found no WI for lift before identification , ignoring " + inEcEvent);
        }
    }

    /**
     * Overwrites any earlier CAS unit and transaction references on the UFV and saves it. Old
     * values are not compared or kept.
     */
    private void ensureReferencesRecorded(
        final UnitFacilityVisit inUfv,
        final String inUnitRef,
        final String inTransactionId) {

            inUfv.setFieldValue(UnitField.UFV_CAS_UNIT_REFERENCE, inUnitRef);
            inUfv.setFieldValue(UnitField.UFV_CAS_TRANSACTION_REFERENCE, inTransactionId);
            HibernateApi.getInstance().saveOrUpdate(inUfv);
    }

    /**
     * A QC WA counts as identified as soon as any UCID event carries its gkey.
     */
    private static boolean isUnitIdentified(@NotNull Long inQcWaGkey) {
        return EcEvent.isAnyEventMatchingWaAndEventType(inQcWaGkey, "UCID");
    }

    /**
     * Decides whether a fetch for a transaction's unit refs may be reconciled now. A single ref is
     * always ready. For a twin, the other ref's QC WA must already have UCID. If that WA cannot be
     * found the check gives up and returns true. When the target's WA leads the twin, the partner
     * is unidentified and the task handler sends the discharge Bento, it throws instead of
     * returning false. Example: refs [A, B], target A, B's WA without UCID → false, or the
     * exception if A leads.
     */
    private boolean isRefReadyToReconcileQcFetch(String inTargetUnitRef, String[] inQcLiftRefsForTrans) {
        boolean hasTwin = inQcLiftRefsForTrans.length > 1;
        boolean isTwinIdentifiedAlready = false;
        if (hasTwin) {

            // The first ref that differs from the target is taken as the twin. If every ref equals
            // the target, twinUnitRef stays empty, no WA is looked up and the method returns true.
            String twinUnitRef = "";
            for (String aUnitRef : inQcLiftRefsForTrans) {
                if (!aUnitRef.equals(inTargetUnitRef)) {
                    twinUnitRef = aUnitRef;
                    break;
                }
            }

            WorkAssignment twinQcWa = twinUnitRef.isEmpty() ? null : getControlFinder().findWaFromEcEvents(twinUnitRef, WaMovePurposeEnum.QC_MOVE);
            WorkAssignment targetQcWa = inTargetUnitRef.isEmpty() ? null : getControlFinder().findWaFromEcEvents(inTargetUnitRef, WaMovePurposeEnum.QC_MOVE);

            if (twinQcWa == null) {
                LOGGER.error("isRefReadyToReconcileFTCH failed to find expected QC WA for other ref (" + twinUnitRef + ") to " + inTargetUnitRef + " in " + Arrays.toString(inQcLiftRefsForTrans));
                return true;
            }

            isTwinIdentifiedAlready = isUnitIdentified(twinQcWa.getWorkassignmentGkey());
            if (targetQcWa != null && targetQcWa.isWaTwinLeader(twinQcWa) &&
                !isTwinIdentifiedAlready &&
                getControlManager().shouldTaskHandlerSendVesselDischargeBento()) {
                LOGGER.warn ("isRefReadyToReconcileFTCH : Awaiting twin container " + twinUnitRef  + " identification.");
                throw new WorkflowCannotProceedException(ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_CONTAINER_NOT_YET_IDENTIFIED, new Serializable[]{twinUnitRef});
            }
        }
        return !hasTwin || isTwinIdentifiedAlready;
    }

    /**
     * Scans the unit ref's UCID and sub type 44 events, newest first, and throws at the first one
     * tied to a WA; events without a WA are allowed. The message says identified for a UCID event
     * and reconciled for a sub type 44 clone.
     */
    private static void ensureUnitRefNotYetIdentified(@NotNull WorkAssignment inWorkAssignment,
                                                      @NotNull String inUnitRef) throws BizViolation {
        DomainQuery dqId = QueryUtils.createDomainQuery("EcEvent").addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef))
            .addDqPredicate(PredicateFactory.disjunction().add(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "UCID"))
                                .add(PredicateFactory.eq(ArgoField.ECEVENT_SUB_TYPE, 44L)))
            .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_GKEY));

        List<EcEvent> ecEvents = (List<EcEvent>)HibernateApi.getInstance().findEntitiesByDomainQuery(dqId);

        for (EcEvent ecEvent : ecEvents) {
            if (null == ecEvent.getEceventWorkAssignmentGkey()) {
                LOGGER.debug("allowing use of pre-existing " + ecEvent + " for identification of " + inWorkAssignment.describeWa());
            } else if ("UCID".equals(ecEvent.getEceventTypeDescription())) {
                throw new BizViolation(ControlPropertyKeys.WFTH_UNIT_REF_ALREADY_USED, null, null, null,
                                          new Object[]{inUnitRef, "identified", ecEvent.toString(), inWorkAssignment.describeWa()});
            } else {
                throw new BizViolation(ControlPropertyKeys.WFTH_UNIT_REF_ALREADY_USED, null, null, null,
                                          new Object[]{inUnitRef, "reconciled", ecEvent.toString(), inWorkAssignment.describeWa()});
            }
        }
    }

    @Override
    public void processQcKnownCntrOnQc(
        @NotNull final WorkAssignment inWorkAssignment,
        final String inUnitRef,
        final String inTransactionId,
        @NotNull final Date inSourceTime) throws BizViolation {
        //nothing to do here really.
    }

    /**
     * Either keeps the workflow waiting by throwing WorkflowCannotProceedException, or rejects the
     * WA once the configured timeout has passed since the source time. Even after the timeout, a
     * work instruction that has left PLANNED and is not complete keeps the WA waiting, with a
     * timed-out message shown. Example: timeout 120 s, now 121 s after the source time and the WI
     * still PLANNED → the WA goes from ACCEPTED to REJECTED and the method returns normally.
     */
    private void throwToWaitForIdentificationOrCancelIfTimedOut(
        @NotNull final WorkAssignment inWorkAssignment,
        final String inUnitRef,
        final String inTransactionId,
        @NotNull final Date inSourceTime) throws BizViolation {

        final long timeoutSeconds = ControlConfig.CONTROL_QC_IDENTIFICATION_TIMEOUT.getValue(ContextHelper.getThreadUserContext());
        // A configured timeout of one second or less, or a null source time, never reaches the
        // cancel path, so such calls always wait.
        if (inSourceTime != null && timeoutSeconds > 1 && (new Date().getTime() >= (inSourceTime.getTime() + (timeoutSeconds * 1000)))) {
            final WorkInstruction wiOnQc = getWiOnQcWa(inWorkAssignment);
            if (wiOnQc != null && !wiOnQc.isWiMoveComplete() && (WiMoveStageEnum.PLANNED != wiOnQc.getWiMoveStage())) {
                LOGGER.warn("Not abandoning " + inWorkAssignment.getWorkassignmentStatusEnum().getName() + " " + ControlUtils.describeWaInclWi(inWorkAssignment) +
                    " unidentified within " + timeoutSeconds + " seconds, " + wiOnQc.describeWi() + " MoveStage = " + wiOnQc.getWiMoveStage().getName());
                // Not completing and alarming, but displaying error message.
                final String waErrorMsg =
                    ControlUtils.getMessage(ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAIT_FOR_CONTAINER_IDENTIFICATION_TIMED_OUT, null);
                ControlUtils.setAsyncWaErrorDetails(inWorkAssignment.getWorkassignmentGkey(), waErrorMsg, ContextHelper.getThreadUserContext());
                throw new WorkflowCannotProceedException(ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_CONTAINER_NOT_YET_IDENTIFIED, new Serializable[]{inUnitRef});
            }
            LOGGER.warn("Abandoning " + inWorkAssignment.getWorkassignmentStatusEnum().getName() + " " + ControlUtils.describeWaInclWi(inWorkAssignment) +
                " because it did not get identified within " + timeoutSeconds + " seconds");

            // Rejection only moves the WA from ACCEPTED. The error detail is then set on the WA
            // object directly instead of asynchronously, because no exception follows.
            getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.REJECTED);
            inWorkAssignment.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.QC_WA_IDENTIFICATION_TIMEOUT, null));
        } else {
            // Not completing and alarming, but displaying error message.
            final String waErrorMsg = ControlUtils.getMessage(ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION, null);
            ControlUtils.setAsyncWaErrorDetails(inWorkAssignment.getWorkassignmentGkey(), waErrorMsg, ContextHelper.getThreadUserContext());
            throw new WorkflowCannotProceedException(ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_CONTAINER_NOT_YET_IDENTIFIED, new Serializable[]{inUnitRef});
        }
    }

    /**
     * Completes a QC WA when its unit leaves the crane. Without work instructions the WA is
     * rejected. Without UCID the WA waits or times out, unless its work instruction is already in
     * the carry stage and the latest QCPL was not onto a vessel. Otherwise the work instructions
     * are checked, the WA is completed, CMPL is registered and a vessel load gets its put time.
     */
    @Override
    public void processQcKnownCntrOffQc(
        @NotNull final WorkAssignment inWorkAssignment,
        final String inUnitRef,
        final String inTransactionId,
        @NotNull final Date inSourceTime) throws BizViolation {

        final WorkInstruction wiOnQc = getWiOnQcWa(inWorkAssignment);
        if (wiOnQc == null) {
            LOGGER.error("processQcKnownCntrOffQc found no WIs for " + inWorkAssignment.getWorkassignmentStatusEnum().getName() + " " + inWorkAssignment.describeWa());
            getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.REJECTED);
            inWorkAssignment.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.QC_WA_HAS_NO_WIS, null));
            return;
        }

        // An unidentified unit may still complete when its work instruction is CARRY_READY,
        // CARRY_UNDERWAY or further and its latest put was not onto a VESSEL position; a missing
        // put position also allows it. A put onto a vessel, or a WI still before carry, goes to
        // the wait-or-timeout path.
        if (!EcEvent.isAnyEventMatchingWaAndEventType(inWorkAssignment.getWorkassignmentGkey(), "UCID")) {
            final EciPosition currentPosition = getControlFinder().findLatestEcEventPosition(inWorkAssignment, "QCPL");
            if ((wiOnQc.getWiMoveStage() == WiMoveStageEnum.CARRY_READY) ||
                (wiOnQc.getWiMoveStage() == WiMoveStageEnum.CARRY_UNDERWAY) ||
                wiOnQc.isCarryOrPutComplete()) {
                if (currentPosition == null || !EciPosType.VESSEL.equals(currentPosition.getEciPosType())) {
                    LOGGER.warn("processQcKnownCntrOffQc proceeding with unidentified " + wiOnQc.getWiMoveStage().getName() + " " + wiOnQc.describeWi());
                } else {
                    throwToWaitForIdentificationOrCancelIfTimedOut(inWorkAssignment, inUnitRef, inTransactionId, inSourceTime);
                    return;
                }
            } else {
                throwToWaitForIdentificationOrCancelIfTimedOut(inWorkAssignment, inUnitRef, inTransactionId, inSourceTime);
                return;
            }
        }

        // Throws BizFailure for a discharge or yard move work instruction that is not yet in carry
        // and not bypassed, stopping completion before the status changes.
        ensureQcWaWiOffQc(inWorkAssignment);

        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);
        // CMPL carries the source time but no position or trolley type on this known-unit path.
        getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment, inUnitRef, inTransactionId, null, false, null, true);

        // Record the put time in the move history of a vessel load.
        if (WiMoveKindEnum.VeslLoad.equals(wiOnQc.getWiMoveKind())) {
            getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_PUT, inSourceTime);
        }
    }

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

		// A null origin is read as a CAS unit position update, which always goes to the
		// wait-or-timeout path and never completes here.
		if (inOriginEciPos == null) {
			LOGGER.info("origin ECI position not provided, assume CAS unit position update case, " + inWorkAssignment.describeWa());
			throwToWaitForIdentificationOrCancelIfTimedOut(inWorkAssignment, inUnitRef, inQcTranId,
														   inSourceTime);
			return;
		}

		// A unit taken from the platform or the spreader and put to a vessel position with a
		// generic carrier id cannot be completed unidentified, so the WA is rejected at once
		// instead of waiting.
		if ((EciPosType.QCPLATFORM.equals(inOriginEciPos.getEciPosType()) ||
		     EciPosType.QCSPREADER.equals(inOriginEciPos.getEciPosType())) &&
				EciPosType.VESSEL.equals(inCurEciPos.getEciPosType()) &&
				CarrierVisit.isGenericId(inCurEciPos.getLocPosition().getPosLocId())) {
			LOGGER.info(String.format("Cancelling " + ControlUtils.describeWaInclWi(inWorkAssignment) + " although not identified, because the move was from %s to %s", inOriginEciPos, inCurEciPos));
			getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.REJECTED);
			inWorkAssignment.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.QC_WA_INVALID_UNIDENTIFIED_COMPLETE_MOVE, null));
			return;
		}

		// logic for unidentified released containers only for other (non-vessel) cases
		boolean canCompleteWithoutIdentification =
				canCompleteWithoutIdentification(inQcCmdRef, inQcOrdCtr, inOriginEciPos, inPrevEciPos, inCurEciPos);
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
		// Unlike the known-unit path, CMPL here carries the put position and the trolley type of
		// the last move, and no move history time is written.
		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);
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
		// Only automated ITVs and auto straddles produce FTCH events here, one per unit ref; other
		// CHE kinds are logged and ignored. An unknown CHE name is logged and the method returns.
		Che che = Che.findCheByShortName(inCheId, ContextHelper.getThreadYard());
		if (che == null) {
			LOGGER.error("CHE with name " + inCheId + " not found");
			return;
		}

		if (che.isAutomatedItv() || che.isAutoStrad()) {
			// Refs are split on runs of spaces, so "R1  R2" gives R1 and R2. A leading space would
			// give an empty first ref.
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
		// The shuttle WA is loaded by gkey. The validity check then rejects non-shuttle CHEs, WAs
		// whose purpose is not ITV_RECEIVE and WAs not for a discharge.
		WorkAssignment ahtWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inCheWaGkey);

		if (!isAhtWaValidForTargetLockedEvent(ahtWa, inQcWorkAssignment, inLockedUnitRefIds)) {
			return;
		}

		// Unit refs arrive separated by spaces, and more than one ref marks a twin target.
		String[] unitRefIdCollection = inLockedUnitRefIds.split(" +");
		boolean isTwinTarget = unitRefIdCollection.length > 1;

		// get UFVs and sequences (Qc trans IDs) from Unit references for find the TOP Unit/WI by transaction ID and follow on move
		List<UnitFacilityVisit> lockedIdentifiedUfvs = getControlFinder().findUfvsWithUnitRefs(unitRefIdCollection);
		// The QC transaction id comes from a QCFL event of the first ref and is null when none
		// exists.
		String transId = resolveQcTransactionIdFromUnitReference(unitRefIdCollection[0]);

		// Twin target with only one identified unit: the other unit is not identified,
		// so handle it as a target lock with an unidentified container.
		if (isTwinTarget && lockedIdentifiedUfvs.size() == 1) {
			handleAhtTargetLockedForUnIdentifiedCtr(ahtWa);
			return;
		}

		// The shuttle is placed at the QC transfer point before either branch, so even a waiting
		// target lock moves it.
		updateAhtPosToQcTp(ahtWa.getWorkassignmentChe(), inQcWorkAssignment.getWorkassignmentChe());

		// Waits when no locked UFV is known or the QC WA has no UCID yet. FTCH is registered for
		// the first ref, and for the second when twin, auto dispatch is suspended, and FTCH events
		// of the transaction for refs no longer in the lock are deleted.
		if (lockedIdentifiedUfvs.isEmpty() || !isUnitIdentified(inQcWorkAssignment.getWorkassignmentGkey())) {
			// Unit is not yet identified or QC WA is not complete. Register and wait for events.

			LOGGER.info("processQcTargetLockedByAht waiting for container identification: " + inLockedUnitRefIds);
			// Register FTCH for each locked unit
			getControlManager().registerEcEvent("FTCH", inSourceTime, ahtWa, unitRefIdCollection[0],
												transId, null, isTwinTarget, null);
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
				return;
			}
			// A lock on fewer units than the shuttle is carrying is treated as a failed twin pick
			// and handled completely there.
			if (handleAhtTargetLockedWithFewerUnits(ahtWa, lockedIdentifiedUfvs)) {
				return;
			}

			// Reached only when every locked unit is identified, is in back reach and the lock
			// covers all carried units.
			handleAhtTargetLocked(ahtWa, inSourceTime, lockedIdentifiedUfvs);
		}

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

		// A wrong CHE kind is logged as an error, while a wrong move purpose or a non-discharge
		// move is only logged at debug level. Each check returns false at its first failure.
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
		return checkIfDischargeMove(inAhtWa, inQcWa, inUnitRefIds);
	}

	/**
	 * Only the first work instruction found, linked or carried, decides the move kind. An empty
	 * list or a non-discharge first WI rejects the WA. A single discharge WI from a waterside
	 * transfer point also rejects it as a follow-on yard move.
	 */
	protected boolean checkIfDischargeMove(WorkAssignment inAhtWa,
										   WorkAssignment inQcWa,
										   String inUnitRefIds) {

		//Get all WIs of AHT WA
		List<WorkInstruction> wiList = findWisLinkedToWaOrCarriedByChe(inAhtWa);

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

		// Exactly one work instruction is needed; an empty list or two or more return false.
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
			// When no work instruction is linked to the WA yet, the work instructions carried by
			// the shuttle's CHE are used instead.
			wiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inAhtWa.getWorkassignmentChe());
			LogUtils.forceLogAtDebug(LOGGER, "Using work instructions carried by Itv: " + wiList.size());
		}
		return wiList;
	}

	/**
	 * Undoes auto dispatch on every work instruction of the shuttle WA and suspends auto dispatch
	 * on the shuttle. With no work instructions it returns before suspending, so dispatch stays
	 * on.
	 */
	private void handleAhtTargetLockedForUnIdentifiedCtr(@NotNull WorkAssignment inAhtWa) {
		LOGGER.warn("Handling target locked with unidentified container for " + inAhtWa.describeWa());
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inAhtWa);
		if (wiList.isEmpty()) {
			LOGGER.warn("No WorkInstruction found for " + inAhtWa.describeWa());
			return;
		}

		//Clear auto dispatch related fields from WI
		for (WorkInstruction wi : wiList) {
			ControlUtils.clearWiItvAutoDispatchFields(wi);
			ControlUtils.clearCheOffWiHistory(inAhtWa.getWorkassignmentChe(), wi);
		}

		//Since unidentified containers are locked so, Que gets struck.So suspend dispatching.
		LOGGER.warn("Shuttle target locked with unidentified containers, suspending auto dispatch for " + inAhtWa.getWorkassignmentChe());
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
		// The locked count is compared with the work instructions of an active deliver WA if there
		// is one. Otherwise it is compared with the carried work instructions, but only while the
		// shuttle WA is PENDING_COMPLETION. Example: two WIs carried and one UFV locked → the
		// other WI is revoked, the deliver WA is cancelled, laden dispatch is requested for the
		// locked unit and true is returned.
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
			revokeWisMissingInCurrentTargetLockedEvent(inAhtWa, wisBeingCarried, inLockedIdentifiedUfvs);
			cancelAhtDeliverWa(existingDeliverWa, ControlUtils.getFailedToPickAsTwinMsg());
			requestLadenDispatchForLockedUfvs(inLockedIdentifiedUfvs);
			updateDestinationIfTwinDischargeToDiffBlock(wisBeingCarried);
		}
		return isTargetLockedWithFewerUnits;
	}
	
	/**
	 * Null is allowed and does nothing. The cancel is queued on the dispatcher rather than done
	 * inline.
	 */
	private void cancelAhtDeliverWa(WorkAssignment inAhtDeliverWa, String inReason) {
		if (inAhtDeliverWa != null) {
			LOGGER.debug(String.format("Requesting cancel for %s with reason %s", inAhtDeliverWa.describeWa(), inReason));
			getControlDispatcher().enqueueCancelRequest(inAhtDeliverWa, false, inReason);
		}
	}

	/**
	 * For each carried work instruction whose UFV is not in the new lock, moves it from
	 * CARRY_UNDERWAY back to CARRY_READY and clears its laden dispatch request and ITV WA link.
	 * Its dispatch, scheduling and CHE history are cleared, and any active follow-on ASC WA gets a
	 * cancel request.
	 */
	private void revokeWisMissingInCurrentTargetLockedEvent(WorkAssignment inAhtWa, List<WorkInstruction> inExistingLockedWis, List<UnitFacilityVisit> inLockedUfvs) {
		//Reset the WI for those units whose entry is not found in current lock event
		for (WorkInstruction wi : inExistingLockedWis) {
			UnitFacilityVisit ufv = wi.getWiUfv();
			if (!inLockedUfvs.contains(ufv)) {
				LOGGER.debug("Resetting WI as its not found in current target locked event " + wi.describeWi());
				getControlManager().advanceWiMoveStage(wi, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.CARRY_READY);
				wi.setLadenDispatchRequested(false);
				wi.updateWiItvWorkAssignment(null);
				ControlUtils.clearWiItvDispatchFields(wi);
				ControlUtils.clearWiItvSchedulingFields(wi);
				ControlUtils.clearCheOffWiHistory(inAhtWa.getWorkassignmentChe(), wi);
				cancelAscWorkAssignment(wi);
			}
		}
	}

	/**
	 * Only twins can be split across blocks, so fewer than two carried work instructions change
	 * nothing.
	 */
	protected void updateDestinationIfTwinDischargeToDiffBlock(@NotNull List<WorkInstruction> inWisBeingCarried) {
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
				// The follow-on work instruction is deleted right after its position is copied, so
				// only this work instruction keeps the final destination.
				inWi.updatePosition(nextWi.getWiPosition());

				LogUtils.forceLogAtDebug(LOGGER, String.format("FailedToPickAsTwinToDiffBlock - purging follow-on move %s", nextWi.describeWi()));
				Roastery.getHibernateApi().delete(nextWi);
			}
		}
	}
	
	/**
	 * Translated in the current thread user's locale and used as the reason when a related ASC WA
	 * is cancelled.
	 */
	protected static String getRelatedAshFailedToPickAsTwinMsg() {
		return getMessageTranslator().getMessage(ControlPropertyKeys.RELATED_ITV_WORKASSIGNMENT_ABORTED);
	}

	//Cancel Corresponding Asc WA
	protected void cancelAscWorkAssignment(@NotNull WorkInstruction inItvWi) {
		// The ASC WA is reached through the ITV work instruction's next work instruction. If the
		// WI has not been split, or the next WI has no CHE WA, nothing is cancelled. Only an ASC
		// WA with an active status gets a queued cancel.
		WorkInstruction ascWi = inItvWi.getNextWorkInstruction();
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
		// UFVs without a next work instruction are skipped.
		for (UnitFacilityVisit lockedUfv : inLockedUfvs) {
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

	/**
	 * Deletes every FTCH event of the transaction, sub type 44 clones excepted, whose unit ref is
	 * not in the current lock. Example: an earlier lock registered A and B and the new lock
	 * reports only A → B's FTCH event is deleted.
	 */
	private void purgeAhtFetchEventForUnitsNotTargetLocked(String inQcTranId, List<String> inLockedUnitRefs ) {
		List<EcEvent> existingTargetLockedEvents = findUnreconciledAhtFetchEcEventsForQcTranId(inQcTranId);
		for(EcEvent ecEvent : existingTargetLockedEvents) {
			if( !inLockedUnitRefs.contains(ecEvent.getEceventUnitReference())) {
				LOGGER.debug("Deleting aht fetch ec event for unit ref " + ecEvent.getEceventUnitReference());
				Roastery.getHibernateApi().delete(ecEvent);
			}
		}
	}

	/**
	 * Returns the transaction id of one QCFL event for the ref, or null when none has one. No
	 * ordering is applied, so with several matches any one of them may be returned.
	 */
	private String resolveQcTransactionIdFromUnitReference(String inUnitRefId) {
		DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
				.addDqField(ArgoField.ECEVENT_TRANSACTION_ID)
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRefId))
				.addDqPredicate(PredicateFactory.isNotNull(ArgoField.ECEVENT_TRANSACTION_ID))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "QCFL"));
		// Be sure to get only 1
		dq.setMaxResults(1);
		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);
		return qr.getTotalResultCount() > 0 ? (String) qr.getValue(0, ArgoField.ECEVENT_TRANSACTION_ID) : null;
	}


	/**
	 * Returns the FTCH EcEvents found for the corresponding transaction id, excluding those with sub type 44
	 */
	private List<EcEvent> findUnreconciledAhtFetchEcEventsForQcTranId(String inTransactionId) {
		DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "FTCH"))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inTransactionId))
				.addDqPredicate(PredicateFactory.ne(ArgoField.ECEVENT_SUB_TYPE, 44L));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}

	/**
	 * Matches type, unit ref and transaction id exactly; a non-empty result marks the report as
	 * already handled.
	 */
	private List<EcEvent> findEcEventsForUnknownUnit(String inQcEventType, String inUnitRef, String inTransactionId) {
		DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inQcEventType))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inTransactionId));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}
	/**
	 * Handles a TargetLocked for an AHT/ITV whose UFVs' WIs have been target locked.
	 * @param inUfvs a list of UFVs for the WIs for the ITV. Should never be null, but may have only 1 element.
	 */
	private void handleAhtTargetLocked(@NotNull WorkAssignment inAhtWorkAssignment,
	                                   @NotNull final Date inEventTime,
	                                   @NotNull final List<UnitFacilityVisit> inUfvs) throws BizViolation {

		// Bail out if the WI of the first UFV or, for a twin target, the WI of the second UFV is missing.

		WorkInstruction nextWi = inUfvs.get(0) != null ? inUfvs.get(0).getNextWorkInstruction() : null;
		// Only the first two UFVs are looked at. A null entry, or a UFV without a next work
		// instruction, makes the method log and return.
		final boolean isTwinTarget = inUfvs.size() > 1;
		WorkInstruction twinWi = isTwinTarget && inUfvs.get(1) != null ? inUfvs.get(1).getNextWorkInstruction() : null;

		final Che che = inAhtWorkAssignment.getWorkassignmentChe();
		if (nextWi == null || (isTwinTarget && twinWi == null)) {
			LOGGER.error("handleAhtTargetLocked found no WIs for UFV: " + inUfvs);
			return;
		}

		// Check if there is an unexpected Delivery WA.
		WorkAssignment itvDeliveryWa = getControlFinder().findActiveWorkAssignmentForChe(che, WaMovePurposeEnum.ITV_DELIVER);
		// The lock is logged and dropped when the ITV already has an active deliver WA.
		if (itvDeliveryWa != null) {
			LOGGER.error("handleAhtTargetLocked: unexpected TargetLocked " + nextWi.describeWi() + " for ITV which already has an active Delivery WA " + itvDeliveryWa.describeWa());
			return;
		}

		// There are WIs for all targeted UFVs and the ITV has no active Delivery WA. Reconcile the carry WAs of the
		// ITV with the target-locked UFVs.

		reconcileCarryWaWithTargetLocked(inUfvs.get(0), che, inUfvs);

		// Each locked UFV is reconciled on its own. The full list is passed each time, so neither
		// twin's work instruction can be handed to a victim WA during the swap.
		if (isTwinTarget) {
			reconcileCarryWaWithTargetLocked(inUfvs.get(1), che, inUfvs);
		}

		// The handler runs only after both carry WAs have been reconciled.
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

		// A known unit id in the order is enough. Otherwise only vessel-to-vessel or QC stack to
		// QC stack moves, judged by origin and current positions, may complete unidentified; the
		// previous position is not consulted.
		if (inQcOrdCtr != null) {
			LOGGER.info(String.format("completing the order for %s although not identified, because the unit %s is known", inQcCmdRef, inQcOrdCtr));
			return true;
		}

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
		// A position qualifies when the level 2 ancestor of its bin is a yard block that is a
		// transfer zone but not a QC platform. Positions without a bin never qualify.
		AbstractBin tpBin = inLocPosition.getPosBin();
		if (tpBin == null) {
			return false;
		}
		final AbstractBin transferZoneBlock = tpBin.findAncestorBinAtLevel(2L);
		return (transferZoneBlock != null &&
				AbstractBin.isBinInstanceOf(transferZoneBlock, AbstractYardBlock.class) &&
				getArgoYardUtils().isBlockTransferZone(transferZoneBlock) &&
				!getArgoYardUtils().isBlockQuayCranePlatform(transferZoneBlock));
	}

	private boolean isTpPosition(EciPosition inEciPosition) {
			// Named transfer point and transfer zone types are accepted as they are. UNKNOWN and
			// YARD types fall back to the yard bin test, and any other type is rejected.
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
				return isAgvPosition(inEciPosition.getLocPosition());
		} else {
			return false;
		}
	}

	/**
	 * A null position is never an AGV position.
	 */
	private boolean isAgvPosition(LocPosition inLocPosition) {
		if(inLocPosition == null) {
			return false;
		}
		return inLocPosition.isYardPosition() && isTpOrTzPosition(inLocPosition);
	}

	/**
	 * AHT is accepted directly, UNKNOWN is judged by its yard bin, and every other type goes
	 * through the transfer point rules.
	 */
	private boolean isAgvPosition(EciPosition inEciPosition) {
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

	/**
	 * Used to tell quay-internal moves from discharges and loads, and to decide when
	 * chassis-carried units of the WA are divorced.
	 */
	private boolean isPosOnQuay(EciPosition inEciPosition) {
			return isQcStack(inEciPosition) || isQcLane(inEciPosition) || isAgvPosition(inEciPosition);
	}

	/**
	 * An UNKNOWN type falls back to the LocPosition; any other type that is not VESSEL is not a
	 * vessel position.
	 */
	private static boolean isVesselPosition(EciPosition inEciPosition) {

		if (EciPosType.VESSEL.equals(inEciPosition.getEciPosType())) {
			return true;
		} else if (EciPosType.UNKNOWN.equals(inEciPosition.getEciPosType())) {
			return inEciPosition.getLocPosition().isVesselPosition();
		}
		return false;
	}

	/**
	 * Lists every position type where the unit is off the spreader. Any type not in this list,
	 * QCSPREADER included, is treated as the spreader side by ecEventTypeForQcMove and
	 * trolleyTypeForQcMove.
	 */
	private static boolean posIsOffQcOrOnPlatform(EciPosition inPosition) {
		return EciPosType.AHT.equals(inPosition.getEciPosType()) ||
				EciPosType.VESSEL.equals(inPosition.getEciPosType()) ||
				EciPosType.QCSTACK.equals(inPosition.getEciPosType()) ||
				EciPosType.QCPLATFORM.equals(inPosition.getEciPosType()) ||
				EciPosType.QCTP.equals(inPosition.getEciPosType()) ||
				EciPosType.QCLANE.equals(inPosition.getEciPosType());
	}

	/**
	 * A move from a non-spreader position to the spreader gives QCFL, and a move from the spreader
	 * to a non-spreader position gives QCPL. When both ends are on one side the mismatch is logged
	 * and null is returned, so no event is registered. Example: VESSEL to QCSPREADER → QCFL;
	 * QCSPREADER to AHT → QCPL; VESSEL to QCPLATFORM → null.
	 */
	@Nullable
	private static String ecEventTypeForQcMove(@NotNull final WorkAssignment inWorkAssignment,
	                                           EciPosition inPrevEciPos,
	                                           EciPosition inCurEciPos) {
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

	/**
	 * Used when no previous position exists. Only QCSPREADER yields QCFL; every other type,
	 * UNKNOWN included, yields QCPL.
	 */
	@NotNull
	private static String getQcEventTypeFromCurEciPos(@NotNull final EciPosition inPosition) {
		String qcEventType;
		if (EciPosType.QCSPREADER.equals(inPosition.getEciPosType())) {
			qcEventType = "QCFL";
		} else {
			qcEventType = "QCPL";
		}
		return qcEventType;
	}

	/**
	 * The trolley is taken from whichever end is on the spreader side, previous end first, and is
	 * null when neither end has one. Example: previous VESSEL and current QCSPREADER with trolley
	 * T → T's name.
	 */
	@Nullable
	private static String trolleyTypeForQcMove(EciPosition inPrevEciPos, EciPosition inCurEciPos) {
		String qcTrollyType = null;
		if (inPrevEciPos != null && !posIsOffQcOrOnPlatform(inPrevEciPos) && inPrevEciPos.getQcTrolley() != null) {
			qcTrollyType = inPrevEciPos.getQcTrolley().name();
		} else if (!posIsOffQcOrOnPlatform(inCurEciPos) && inCurEciPos.getQcTrolley() != null) {
			qcTrollyType = inCurEciPos.getQcTrolley().name();
		}
		return qcTrollyType;
	}

	/**
	 * QUAD counts as twin both for event flags and for the move history twin flags.
	 */
	private static boolean craneLiftModeMeansTwinMove(@Nullable final EciCraneLiftMode inLiftMode) {
		return EciCraneLiftMode.TWIN.equals(inLiftMode) || EciCraneLiftMode.QUAD.equals(inLiftMode);
	}

	/**
	 * Rejects a yard position owned by another quay crane unless the two cranes form a
	 * double-banking pair. Non-yard positions, types that are neither bin-backed nor able to name
	 * an owner block, positions without a block and unowned bins all pass. Example: owner QC1A and
	 * reporting crane QC1 → allowed, as QC1A starts with QC1; owner QC2 → BizViolation naming both
	 * cranes.
	 */
	private void ensurePosValidForQcMove(@NotNull final EciPosition inPosition,
	                                     @NotNull final Che inQcChe) throws BizViolation {
		if (!inPosition.getLocPosition().isYardPosition()) {
			return;
		}

		// Check that the position belongs to this crane
		if (!inPosition.isTypeBinBacked() && !inPosition.canDetermineOwnerBlockForType()) {
			return;
		}

		AbstractBin posBin = inPosition.getLocPosition().getPosBin();
		AbstractBin block = posBin != null ? posBin.findAncestorBinAtLevel(Long.valueOf(2L)) : null;
		if (block == null) {
			LOGGER.warn("ensurePosValidForQcMove() could not determine block for " + inPosition);
			return;
		}

		Che ownerChe = getArgoYardUtils().getOwnerCheOfQuayCraneBin(posBin);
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
		// Checks the measured weight against the QC, one ASC and one AGV or ITV found by kind.
		// Violations are collected in the returned collector, and each failed check also records a
		// CHE service event against the QC, related to the UFV or, without one, to the WA. With no
		// WA, weight or length an empty collector is returned. A failure to record the event is
		// only logged.
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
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

		// The twin companion is found through the unit's work instruction on this WA, so without a
		// UFV the carry check never sees a twin.
		if (inUnitFacilityVisit != null) {
			currentWi = getControlFinder().findWorkInstructionForWaUnitId(inUnitFacilityVisit.getUfvUnit().getUnitId(), inWorkAssignment.getWorkassignmentGkey());
		}
		if (currentWi != null) {
			twinWi = currentWi.getTwinCompanion(true);
			if (twinWi != null) {
				twinUfv = twinWi.getWiUfv();
			}
		}

		Entity preferredRelatedEntity = inUnitFacilityVisit;
		if (preferredRelatedEntity == null) {
			preferredRelatedEntity = inWorkAssignment;
		}

		Che qc = inWorkAssignment.getWorkassignmentChe();
		String validationError = validateQcCapacity(qc, inContainerLength, inMeasuredWeightKg, inLiftMode, mc);
		if (validationError.isEmpty() == false) {
			try {
				InventoryServicesUtils.recordServiceEventOnCheException(qc, preferredRelatedEntity, EventType.resolveIEventType(EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE), validationError);
			} catch (BizViolation inBizViolation) {
				LOGGER.error("Exception recording Che service event " + inBizViolation);
			}
		}

		// Any one ASC stands for the kind. A null result skips the check inside
		// validateAscCapacity, which then returns an empty string.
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

		// At this point validationError holds only the AGV carry result, so a QC or ASC failure
		// does not stop the lift check, but an AGV carry failure does.
		if (validationError.isEmpty() && inUnitIdentified) {
			// Validate that if the AGV is bringing TransferRack WIs that the lift capacity is not exceeeded
			List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);

			for (WorkInstruction wi : workInstructions) {
				if (wi.getWiItv() != null && CheKindEnum.AGV.equals(wi.getWiItv().getCheKindEnum()) &&
						DeckingRestrictionEnum.TRANSFER_RACK.equals(wi.getWiDeckingRestrict())) {
					// May change the work instruction from TRANSFER_RACK to TRANSFER_DIRECT; it
					// never adds a message.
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
		// Only a CHE of kind QC with a maximum weight is checked, and only a weight strictly above
		// the maximum fails. Example: maximum 60000 kg, weight 61000 kg → a violation is
		// registered and its localized text returned; 60000 kg → "".
		if (inQcChe != null && CheKindEnum.QC.equals(inQcChe.getCheKindEnum())) {
			Double cheMaxWeightKg = inQcChe.getCheMaximumWeightInKg();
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
		// Same rule as the QC check, but the message names the CHE kind instead of the machine,
		// since any ASC stands for all of them.
		if (inAscChe != null && CheKindEnum.ASC.equals(inAscChe.getCheKindEnum())) {
			Double cheMaxWeightKg = inAscChe.getCheMaximumWeightInKg();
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
		// Only AGVs and auto trucks are checked. Kind limits from the inventory utilities take
		// precedence; only when none is configured (a null result) is the combined weight compared
		// with the CHE's own maximum.
		if (inAgvChe != null && inAgvChe.isAgvOrAutoTruck()) {
			// Determine the carry weight of the both Units
			Double twinWeightKg = 0.0;
			// The twin's weight counts only in TWIN mode with a twin UFV; QUAD or a null mode keep
			// it at zero. Example: 20000 kg plus an 18000 kg twin in TWIN mode → 38000 kg
			// combined.
			if (EciCraneLiftMode.TWIN.equals(inLiftMode) && inTwinUfv != null) {
				twinWeightKg = inTwinUfv.getUfvUnit().getUnitGoodsAndCtrWtKg();
			}
			Double combinedWeightKg = inWeightKg + twinWeightKg;

			// Boolean = null means no carry capacity has been set for the Che kind
			Boolean weightWithinLimitForCarry = InventoryControlUtils.isWeightWithinLimitForHandling(inAgvChe.getCheKindEnum(),  CheUnitHandlingTypeEnum.CARRY, inWeightKg, inContainerLength, inTwinUfv);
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
					// The violation names the single-lift limit when there is no twin, and the
					// limit for the mapped lift mode with the combined weight when there is one.
					Double cheMaxWeightKg = InventoryControlUtils.getWeightLimitForCheKind(inAgvChe.getCheKindEnum(),CheUnitHandlingTypeEnum.CARRY , LiftModeEnum.SINGLE, inContainerLength);
					BizViolation bv = BizViolation.create(ControlPropertyKeys.UNIT_TOO_HEAVY_FOR_CHE,
							null,
							inWeightKg,
							"Type:" + inAgvChe.getCheKindEnum().getKey(),
							cheMaxWeightKg);
					inOutMessageCollector.registerExceptions(bv);
					return (bv.getLocalizedMessage());
				} else {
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
		return "";
	}

	@Override
	public String validateAgvLiftCapacity(@NotNull Che inCheTruck, EquipNominalLengthEnum inUnitLength, @NotNull Double inUnitWeightKg, @Nullable EciCraneLiftMode inLiftMode, @Nullable UnitFacilityVisit inTwinUfv, @Nullable WorkInstruction inAgvWI, @NotNull MessageCollector inOutMessageCollector) {
		// Never reports an error. An AGV whose lift limit is exceeded gets its TRANSFER_RACK work
		// instruction switched to TRANSFER_DIRECT and saved, and "" is returned. A null limit
		// result, meaning none is configured, changes nothing.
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

	/**
	 * The QC WA's work instruction as chosen by ControlUtils; callers treat null as a WA without
	 * work.
	 */
	@Nullable
	private static WorkInstruction getWiOnQcWa(@NotNull WorkAssignment inQcWa) {
		return ControlUtils.getWiOnQcWa(inQcWa);
	}

	/**
	 * Saves a clone of the event with sub type 44, the real unit id and the given move kind, and
	 * leaves the original untouched. Queries elsewhere exclude or require sub type 44 to tell
	 * originals from these clones. A clone failure is logged and rethrown as BizFailure.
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
	 * Bumps the unit by block name to a QC block: its current block if that is a QC transfer zone
	 * or QC platform, otherwise the platform configured for the crane. A missing platform is only
	 * logged and the unit stays where it is.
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
	 * Applies one QC event to a known unit. The event's position is resolved, the move is
	 * classified against the unit's last known position and next work instruction, and the
	 * per-kind update runs. The WA's work instruction stage then advances when the kind defines
	 * one, and discharges onto an ITV or a non-ITV quay position trigger carry WA reconciliation.
	 * Last, the UFV's CAS transaction reference follows the event's.
	 */
	private QcMoveKind processLoadOrDischarge(@NotNull WorkAssignment inWorkAssignment, @NotNull UnitFacilityVisit inUnitFacilityVisit, @NotNull EcEvent inEcEvent, EciCraneLiftMode inLiftMode, @Nullable EcEvent inLastEcEventInChain) throws BizViolation {
		LocPosition prevLocPos = inUnitFacilityVisit.getUfvLastKnownPosition();

		LiftModeEnum liftModeEnum = ControlUtils.mapToLiftModeEnum(inLiftMode);
		EciPosition newEciPos = resolveEcEventEciPosition(inUnitFacilityVisit, inEcEvent);
		QcMoveKind moveKind = determineQcMoveKind(inUnitFacilityVisit, prevLocPos, newEciPos);
		LOGGER.debug("processLoadOrDischarge " + inUnitFacilityVisit + " " + inEcEvent + " " + moveKind + " (" + prevLocPos + " >> " + newEciPos.getLocPosition() + ")");
		// Any move that ends off the quay first requests a chassis divorce for every
		// chassis-carried unit of the WA.
		if (!isPosOnQuay(newEciPos)) {
			divorceIfOnChassis(inWorkAssignment);
		}
		boolean shouldReconcileDischargeOnItv = false;
		boolean shouldReconcileDischargeOnNonItvPos = false;
		switch (moveKind) {
			case VESSEL_TO_PLATFORM:
				// The platform position gets its orientation from the door direction, and the unit
				// is partly discharged from the vessel onto it.
				LocPosition platformPosWithOrientation = decoratePositionWithOrientationBasedOnDoorDirection(inUnitFacilityVisit, newEciPos.getLocPosition());
				handlePartialDischarge(inUnitFacilityVisit, prevLocPos, platformPosWithOrientation, inLiftMode);
				break;
			case TO_PLATFORM_DSCH:
				recordUnitOnPlatform(inUnitFacilityVisit, newEciPos);
				break;
			case TO_PLATFORM_LOAD:
				recordUnitOnPlatform(inUnitFacilityVisit, newEciPos);
				// Loads onto the platform or the trolley run the load swap code extension after
				// the unit's position is recorded.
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
			// A unit planned for load but put down on a QC stack or lane is recorded there when
			// the position type is bin-backed, and its CAS identification is cleared either way.
			case TO_QCSTACK_LOAD:
			case TO_QCLANE_LOAD:
				LOGGER.debug(inUnitFacilityVisit.getPrimaryEqId() + " planned for load, but dropped on ground ");
				if (newEciPos.getEciPosType().isBinBacked()) {
					getUnitManager().recordAutomatedUnitYardMove(inUnitFacilityVisit, newEciPos.getLocPosition().getPosSlot(), null, newEciPos.getFormattedPosition());
				}
				inUnitFacilityVisit.clearCasIdentificationInfo();
				break;
			case TO_QCSTACK_DSCH:
				LOGGER.debug("Discharging to QCSTACK location: " + newEciPos);
				handleDischargeToQcStack(inWorkAssignment, inUnitFacilityVisit, inEcEvent, inLiftMode);
				// Only this case requests the non-ITV reconciliation after the stage advance.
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
			case TO_AGV_LOAD:
				inUnitFacilityVisit.clearCasIdentificationInfo();
				// falls through
			case QUAY_TO_AGV:
			case TO_AGV_DSCH:
				// The recorded position is the crane's QC transfer zone, when one is configured,
				// rather than the slot from the QC, with orientation taken from the door
				// direction. A change of orientation against the previous position is only warned
				// about.
				LocPosition locPos = decoratePositionWithOrientationBasedOnDoorDirection(inUnitFacilityVisit, resolveQcTzPosition(inWorkAssignment, newEciPos));
				String oldOrientation = prevLocPos.getPosOrientation();
				String newOrientation = locPos.getPosOrientation();
				if (oldOrientation != null && !oldOrientation.equals(newOrientation)) {
					LOGGER.warn("Unexpected Orientation change from " + oldOrientation + " to " + newOrientation + " for position change from " + prevLocPos + " to " + locPos + ". Possibly misconfigured door direction of QC TZ block.");
				}
				getUnitManager().recordAutomatedUnitYardMove(inUnitFacilityVisit, locPos.getPosSlot(), locPos.getPosOrientation(), locPos.getPosOperationalPosId());
				Che che = newEciPos.findRepresentativeChe();
				// Only auto trucks take the carriage slot and the current door direction from the
				// ECI position.
				if (che != null && che.isAutoTruck()) {
					updateSlotOnCarriage(inUnitFacilityVisit, newEciPos);

					inUnitFacilityVisit.updateCurrentDoorDir(newEciPos.getDoorDirection());
				}
				shouldReconcileDischargeOnItv = true;
				break;
			default:
				LOGGER.error("Unexpected move kind " + moveKind + " in processLoadOrDischarge");
		}

		// Runs for every move kind, but only discharge kinds change the twin fetch flag.
		updateMoveHistoryTwinFetch(moveKind, inUnitFacilityVisit, inLiftMode);

		// Kinds built with the no-argument constructor have NONE as new stage, so
		// VESSEL_TO_VESSEL, TO_VESSEL_LOAD, LIFT_OFF_PLATFORM and UNKNOWN advance nothing and
		// record no lift history.
		if (WiMoveStageEnum.NONE != moveKind.getNewMoveStage()) {
			getControlManager().advanceWiMoveStageForWa(inWorkAssignment, moveKind.getExpectedMoveStage(), moveKind.getNewMoveStage());
			getControlManager().updateHistoryChesForLift(inWorkAssignment);
		}
		if (shouldReconcileDischargeOnItv) {
			reconcileCarryWaWithDischargeOnItv(inUnitFacilityVisit, inEcEvent);
		} else if (shouldReconcileDischargeOnNonItvPos) {
			reconcileCarryWaWithDischargeOnNonItvPos(inUnitFacilityVisit, inEcEvent);
		}

		// An event without a transaction id leaves the reference as it is; any other differing id
		// replaces it.
		if (inEcEvent.getEceventTransactionId() != null && !inEcEvent.getEceventTransactionId().equals(inUnitFacilityVisit.getUfvCasTransactionReference())) {
			LOGGER.info("Updating CAS transaction ref. of " + inUnitFacilityVisit + " from " + inUnitFacilityVisit.getUfvCasTransactionReference() + " to " + inEcEvent.getEceventTransactionId() + " based on " + inEcEvent);
			inUnitFacilityVisit.updateUfvCasTransactionReference(inEcEvent.getEceventTransactionId());
		}
		return moveKind;
	}

	/**
	 * Skips when there is no next work instruction or lift mode, and when the flag is already set
	 * and the mode is UNKNOWN, so an UNKNOWN report never overwrites an earlier value. Example:
	 * TO_AGV_DSCH in TWIN mode → flag true; TO_VESSEL_LOAD → unchanged.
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

	/**
	 * Records the platform slot with the orientation derived from the door direction, and the
	 * formatted ECI position as operational position id.
	 */
	private void recordUnitOnPlatform(@NotNull UnitFacilityVisit inUnitFacilityVisit, EciPosition inNewEciPos) throws BizViolation {
		// Orientation needs to be determined for unit positions on the platform.
		String newPosOrientation = determinePosOrientationOnPlatform(inUnitFacilityVisit, inNewEciPos.getLocPosition());
		getUnitManager().recordAutomatedUnitYardMove(inUnitFacilityVisit, inNewEciPos.getLocPosition().getPosSlot(), newPosOrientation, inNewEciPos.getFormattedPosition());
	}

	/**
	 * Hands the QC WA's work instruction, the position and the event to the
	 * FlexibleLoadSwapHandler code extension under the key LoadSwapRequest; whether a swap happens
	 * is decided there.
	 */
	private static void performLoadSwapIfRequired(WorkAssignment inWorkAssignment, EciPosition inEciPosition, EcEvent inEcEvent){
		WorkInstruction wiOnQc = getWiOnQcWa(inWorkAssignment);
		LoadSwapRequestByN4 swapContext = new LoadSwapRequestByN4(wiOnQc, inEciPosition, inEcEvent);
		Map<String, Object> params = new HashMap<>();
		params.put("LoadSwapRequest", swapContext);
		ArgoExtensionUtils.invokeGeneralN4CodeExtension("FlexibleLoadSwapHandler", params);
	}

	/**
	 * Discharges to the QC lane follow exactly the QC stack rules.
	 */
	private void handleDischargeToQcLane(WorkAssignment inWorkAssignment, UnitFacilityVisit inUnitFacilityVisit, EcEvent inEcEvent, EciCraneLiftMode inLiftMode) throws BizViolation {
		handleDischargeToQcStack(inWorkAssignment, inUnitFacilityVisit, inEcEvent, inLiftMode);
	}

	/**
	 * When a background job owns the discharge Bento, this only checks that the job is scheduled
	 * and otherwise sets an error on the WA. Otherwise a SINGLE lift discharges at once. A
	 * multi-lift is discharged only by the transaction's WA with the highest gkey, after every
	 * unit of the transaction is identified and grounded; until then it throws
	 * WorkflowCannotProceedException.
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
			// Example: siblings with WA gkeys 501 and 502 → only the call for 502 discharges, and
			// the call for 501 returns quietly.
			if (!inWorkAssignment.getWorkassignmentGkey().equals(dischargeInfo.getMaxWaGkey())) {
				LOGGER.info(String.format("For multi lifts, dischargeToXps will be performed by work assignment (%s)", dischargeInfo.getMaxWaGkey()));
				return;
			}
			if (!dischargeInfo.allUnitsInTransactionAreIdentifiedAndGrounded()) {
				LOGGER.warn("Awaiting more identified puts to Apron/QC Lane, currently " + dischargableUnits.size() + ", expecting " + dischargeInfo.getCountOfUnitsInTransaction());
				throw new WorkflowCannotProceedException(ControlPropertyKeys.CANNOT_DISCHARGE_AWAITING_PUT_EVENT_FOR_SIBLINGS, new Serializable[]{dischargeInfo.getQcTranId()});
			}
			dischargeUnit(dischargeInfo, inLiftMode);
		}
	}

	/**
	 * Finds the identified puts onto the quay of a QC transaction that are ready for discharge, by the rules of
	 * handleDischargeToQcStack: a put counts once it is reconciled (sub type 44 with a unit id) and not onto the QC
	 * platform; only the sibling WA with the highest gkey in the transaction discharges.
	 *
	 * @param inWorkAssignment the QC work assignment asking
	 * @param inQcCheId        id of the QC CHE of the transaction
	 * @param inTransactionId  QC transaction id
	 * @return the latest reconciled put of each unit, or null while no put is reconciled or when another sibling
	 * discharges
	 * @throws WorkflowCannotProceedException CANNOT_DISCHARGE_AWAITING_PUT_EVENT_FOR_SIBLINGS while a unit of the
	 *                                        transaction still awaits its reconciled put
	 */
	@Override
	@Nullable
	public Collection<EcEvent> findQcPutOnQuayEventsReadyForDischarge(@NotNull WorkAssignment inWorkAssignment,
																	  @NotNull Serializable inQcCheId,
																	  String inTransactionId) throws BizViolation {
		// Events are read oldest first, so a later reconciled put of the same unit id replaces an
		// earlier one in the map.
		DomainQuery dq = getQcTransactionEventsDq(inTransactionId, inQcCheId, new String[]{"QCFL", "QCPL"})
				.addDqOrdering(Ordering.asc(ArgoField.ECEVENT_TIMESTAMP))
				.addDqOrdering(Ordering.asc(ArgoField.ECEVENT_GKEY));
		List<EcEvent> ecEvents = (List<EcEvent>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		Set<String> unitRefs = new LinkedHashSet<>();
		Set<Long> waGkeys = new LinkedHashSet<>();
		Map<String, EcEvent> putsByUnitId = new LinkedHashMap<>();
		for (EcEvent ecEvent : ecEvents) {
			unitRefs.add(ecEvent.getEceventUnitReference());
			if (ecEvent.getEceventWorkAssignmentGkey() != null) {
				waGkeys.add(ecEvent.getEceventWorkAssignmentGkey());
			}
			String unitId = ecEvent.getEceventUnitIdName();
			if ("QCPL".equals(ecEvent.getEceventTypeDescription()) && Long.valueOf(44L).equals(ecEvent.getEceventSubType())
					&& unitId != null && !unitId.isEmpty()
					&& !EciPositionSerializer.isSerializedPosOfType(ecEvent.getEceventPosOperationalPosId(), EciPosType.QCPLATFORM)) {
				putsByUnitId.put(unitId, ecEvent);
			}
		}
		if (putsByUnitId.isEmpty()) {
			LOGGER.debug("Found no reconciled puts on quay for transaction " + inTransactionId + " of QC " + inQcCheId);
			return null;
		}
		// Example: WA gkeys 501 and 502 in the transaction and caller 501 → null. Caller 502 with
		// two unit refs but only one reconciled put → throws.
		if (waGkeys.isEmpty() || !inWorkAssignment.getWorkassignmentGkey().equals(Collections.max(waGkeys))) {
			LOGGER.info(String.format("For multi lifts, discharge will be performed by work assignment (%s)", waGkeys.isEmpty() ? null : Collections.max(waGkeys)));
			return null;
		}
		// Distinct unit refs are compared with distinct unit ids, so each unit of a twin needs its
		// own reconciled put off the platform.
		if (putsByUnitId.size() < unitRefs.size()) {
			LOGGER.warn("Awaiting more identified puts to Apron/QC Lane, currently " + putsByUnitId.size() + ", expecting " + unitRefs.size());
			throw new WorkflowCannotProceedException(ControlPropertyKeys.CANNOT_DISCHARGE_AWAITING_PUT_EVENT_FOR_SIBLINGS, new Serializable[]{inTransactionId});
		}
		return putsByUnitId.values();
	}

	public boolean isVesselDischBentoJobScheduled() throws BizViolation {
		return VesselDischargeBentoSenderBackgroundJob.isJobScheduled();
	}

	/**
	 * Only a unit in a dischargeable transit state is discharged; any other is logged and left as
	 * it is. The work instruction's twin fetch and twin carry flags are both set from the lift
	 * mode, then the unit is partly discharged to the new position and its position corrected to
	 * it.
	 */
	public void handlePartialDischarge(UnitFacilityVisit inUnitFacilityVisit, LocPosition inPrevLocPos, LocPosition inNewLocPosition, EciCraneLiftMode inLiftMode) throws BizViolation {
		if (inUnitFacilityVisit.isDischargeableTransitState()) {
			LocPosition posToDischFrom = inPrevLocPos;
			AbstractBin vesselBin = posToDischFrom.getPosBin();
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
			wi.updateMvhsTwinFetch(craneLiftModeMeansTwinMove(inLiftMode));
			wi.updateMvhsTwinCarry(craneLiftModeMeansTwinMove(inLiftMode));
			inUnitFacilityVisit.doPartialDischarge(inNewLocPosition, inUnitFacilityVisit.getNextWorkInstruction());
			inUnitFacilityVisit.correctPosition(inNewLocPosition, false);
		} else {
			LOGGER.warn("ignoring attempt to discharge " + inUnitFacilityVisit + " which already has " + inUnitFacilityVisit.getUfvTransitState());
		}
	}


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
		// The next work instruction is read through the unit's visit to the thread's yard. Without
		// one the put is only logged.
		WorkInstruction nextWi	= uyv.getNextWorkInstruction();
		if (nextWi == null) {
			LOGGER.warn("handleLoadBackToVessel did not find nextWi for " + uyv);
			return;
		}
		if ((nextWi.getWiMoveKind() == WiMoveKindEnum.ShiftOnBoard) ||
		    (nextWi.getWiMoveKind() == WiMoveKindEnum.VeslLoad)) {

			VesselLoadHandler vesselLoadHandler = new VesselLoadHandler(inWorkAssignment, inLiftModeEnum, inNewLocPosition);
			vesselLoadHandler.handleVesselLoad();

		} else {
			assert(nextWi.getWiMoveKind() == WiMoveKindEnum.VeslDisch);

			// Set the next discharge WI to bypass
			nextWi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);

			// The event stores the new slot, location id, location gkey and orientation as field
			// changes on the unit, linked to the bypassed discharge work instruction.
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


	/**
	 * Rebuilds the position in the thread's facility with the orientation from
	 * determinePosOrientationOnPlatform and the unit's basic length, keeping the operational
	 * position id. A position without location type, location id or slot throws INVALID_YARD_BIN.
	 */
	public LocPosition decoratePositionWithOrientationBasedOnDoorDirection(@NotNull UnitFacilityVisit inUnitFacilityVisit,
	                                                                       @NotNull LocPosition inNewLocPosition)
			throws BizViolation {
		String posOrientation = determinePosOrientationOnPlatform(inUnitFacilityVisit, inNewLocPosition);
		LocTypeEnum unitLocType = inNewLocPosition.getPosLocType();
		String unitLocId = inNewLocPosition.getPosLocId();
		String unitLocSlot = inNewLocPosition.getPosSlot();
		if (unitLocType != null && unitLocId != null && unitLocSlot != null) {

			EquipBasicLengthEnum unitBasicLen = inUnitFacilityVisit.getBasicLength();
			LocPosition posWithOrientation = LocPosition.resolvePosition(
					ContextHelper.getThreadFacility(),
					unitLocType,
					unitLocId,
					unitLocSlot,
					posOrientation,
					unitBasicLen);
			posWithOrientation.updatePosOperationalPosId(inNewLocPosition.getPosOperationalPosId());

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("ufvGkey(%s) orientation(%s)", inUnitFacilityVisit.getUfvGkey(), posOrientation));
			}
			return posWithOrientation;
		} else {
			throw BizViolation.create(ArgoPropertyKeys.INVALID_YARD_BIN, null, unitLocSlot, unitLocId);
		}
	}


	/**
	 * AFT and FWD door directions are used as they are. Compass door directions are compared with
	 * the direction of the level 2 stack block, where NORTH and EAST form one half and SOUTH and
	 * WEST the other: the same half gives FWD and the opposite half AFT. Any other case, including
	 * no stack block, an UNKNOWN block direction or an unmatched door value, yields UNKNOWN.
	 */
	private String determinePosOrientationOnPlatform(@NotNull UnitFacilityVisit inUnitFacilityVisit,
	                                                 @NotNull LocPosition inNewLocPosition) {

        DoorDirectionEnum doorDirectionEnum = inUnitFacilityVisit.getUfvDoorDirection();

        if (DoorDirectionEnum.AFT.equals(doorDirectionEnum) || DoorDirectionEnum.FWD.equals(doorDirectionEnum)) {
            return doorDirectionEnum.getKey();
        }

        // Otherwise derive the orientation from the direction of the stack block holding the position
        final AbstractBin abstractBin = (inNewLocPosition.getPosBin() != null)
                ? inNewLocPosition.getPosBin().findAncestorBinAtLevel(Long.valueOf(2)) : null;
        if (abstractBin != null && AbstractBin.isBinInstanceOf(abstractBin, StackBlock.class)) {
            StackBlock stackBlock = StackBlock.downcast(abstractBin);
            CompassDirectionEnum stackBlockDirection = stackBlock.getStkblkDirection();

            if (null != stackBlockDirection && !CompassDirectionEnum.UNKNOWN.equals(stackBlockDirection)) {
                String posOrientation = null;

                // Example: block facing EAST and door NORTH → FWD; block facing EAST and door WEST
                // → AFT.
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
		// Destination tests run in this order: vessel, QC platform, QC stack or unknown AGV spot,
		// QC lane, AGV, spreader, and the first match decides. An unknown AGV position therefore
		// lands in the QC stack branch.
		QcMoveKind moveKind = QcMoveKind.UNKNOWN;

		WorkInstruction nextWi = inUnitFacilityVisit.getNextWorkInstruction();
		LocPosition		nextPlannedPosition = (nextWi == null)? null : nextWi.getWiToPosition();

		LocPosition		arrivalPosition = inUnitFacilityVisit.getUfvArrivePosition();

		// Use the position's operational pos id if it exists. Failing that use the location position
		EciPosition prevEciPos = null;
		UserContext userContext = ContextHelper.getThreadUserContext();
		// The previous position is rebuilt as an ECI position from its operational id when there
		// is one, otherwise from the LocPosition.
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
					// A put to the same vessel location the unit arrived on counts as
					// VESSEL_TO_VESSEL even from a quay position. Example: arrival on vessel V and
					// put to vessel V → VESSEL_TO_VESSEL; put to another vessel → TO_VESSEL_LOAD.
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
			// A next planned apron position completes the move at the stack. A vessel plan makes
			// it a load put down on the ground, a previous quay position a quay-internal move, and
			// anything else a discharge.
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
			// Only a lift from the platform is LIFT_OFF_PLATFORM; other lifts are loads or
			// discharges depending on the next planned position.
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
        // No branch matched, so the move stays UNKNOWN and is logged. processLoadOrDischarge then
        // logs it again as unexpected and only runs its common steps.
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

        // A null crane name or carrier visit fails at once; an empty unit map returns without
        // calling the inventory API.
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
        final String tier = "1";
        // mapping for inventory loadDischargeUnit api
        LiftModeEnum liftModeEnum = ControlUtils.mapToLiftModeEnum(inCraneLiftMode);

        // When all UFV doors are the same, no replan is requested and every door direction is sent
        // as an empty string. Otherwise each unit sends its own door direction with replan set.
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

		// One inventory call discharges all collected units of the transaction together with the
		// mapped lift mode.
		_unitLoadDischarge.dischargeUnit(dischargeData);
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
		if (moveKind == WiMoveKindEnum.VeslLoad || moveKind == WiMoveKindEnum.ShiftOnBoard) {
			// Vessel loads must be at-desintation (or last step before) when completing
			if (WiMoveStageEnum.PUT_COMPLETE != inWi.getWiMoveStage() && WiMoveStageEnum.COMPLETE != inWi.getWiMoveStage()) {
				LOGGER.warn(
					"Completing " + inQcWa.describeWa() + " while " + inWi.describeWi() + " has MoveStage " + inWi.getWiMoveStage().getName());
			}
		} else if (isDischargedToQuayside(inWi.getWiMoveKind())) {
			// Vessel discharge WIs should either be off the QC or bypassed
			if (WiMoveStageEnum.CARRY_READY != inWi.getWiMoveStage() && WiMoveStageEnum.CARRY_UNDERWAY != inWi.getWiMoveStage()) {
				if (!inWi.isCarryOrPutComplete()) {
					if (inWi.getWiSuspendState() == WiSuspendStateEnum.SYSTEM_BYPASS) {
						LOGGER.warn("Completing " + inQcWa.describeWa() + " while " + inWi.getWiSuspendState().getName() + " " + inWi.describeWi() + " has MoveStage " + inWi.getWiMoveStage().getName());
					} else {
						throw BizFailure.create("Cannot complete " + inQcWa.describeWa() + " while " + inWi.describeWi() + " has MoveStage " + inWi.getWiMoveStage().getName());
					}
				}
			}
		} else {
			LOGGER.warn("Completing " + inQcWa + " with unnexpected MoveKind " + moveKind.getName() + " of " + inWi.describeWi());
		}
	}


	@NotNull
	private RestowTypeEnum getWiUfvRestowType(@Nullable WorkInstruction inWorkInstruction) {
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


	/**
	 * Yard move work instructions are judged by the same carry-stage rule as vessel discharges.
	 */
	private boolean isDischargedToQuayside(@NotNull WiMoveKindEnum inMoveKind) {
		return inMoveKind == WiMoveKindEnum.VeslDisch || inMoveKind == WiMoveKindEnum.YardMove;
	}


	/**
	 * Perform some validation on the WIs of this work assignment before it is completed.
	 *
	 * @param inQcWa        the work assignment doing the work.
	 */
	private void ensureQcWaWiOffQc(@NotNull WorkAssignment inQcWa) {
		// Checks every work instruction of the WA; the first discharge WI that fails throws and
		// ends the loop.
		for (WorkInstruction wi : ControlUtils.listWisForWa(inQcWa)) {
			ensureVesselWiOffQc(wi, inQcWa);
		}
	}


	/**
	 * Checks that the event put the unit on an ITV found from the ECI position and that the unit's
	 * next work instruction is CARRY_UNDERWAY, then runs the discharge swap with no units
	 * excluded. A blank or non-AGV position, no CHE, a non-ITV CHE or a wrong stage throws. An
	 * existing deliver WA is only warned about here, whereas the target-locked path throws on it.
	 */
	private void reconcileCarryWaWithDischargeOnItv(UnitFacilityVisit inUnitFacilityVisit, EcEvent inEcEvent) throws BizViolation {
		EciPosition eciPos = resolveEcEventEciPosition(inUnitFacilityVisit, inEcEvent);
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
		if (itvDeliveryWa != null) {
			LOGGER.warn("unexpected exchange of " + nextWi.describeWi() + " onto ITV which already has an active Delivery WA " + itvDeliveryWa.describeWa());
		}
		// The empty list means no work instruction of the receival WA is held back from going to
		// the victim.
		performDischargeSwapIfRequired(nextWi, che, Collections.<UnitFacilityVisit>emptyList());
	}

	/**
	 * Prefers the crane's configured transfer point to the reported position. Whichever is used
	 * must be a QC transfer zone position, or BizFailure is thrown.
	 */
	@NotNull
	private LocPosition resolveQcTzPosition(@NotNull WorkAssignment inWorkAssignment, @NotNull EciPosition inNewPos)
			throws BizViolation {
		LocPosition locPos = inNewPos.getLocPosition();
		String cheName = inWorkAssignment.getWorkassignmentChe().getCheShortName();
		LocPosition qcTzPos = ControlUtils.getQcTpLocPosition(cheName);
		if (qcTzPos != null) {
			locPos = qcTzPos;
		}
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
        WorkInstruction nextWi = uyv.getNextWorkInstruction();
        if (nextWi == null) {
        	throw BizViolation.create(ControlPropertyKeys.WFTH_CTR_HAS_NO_WI, null, new Object[]{inUnitFacilityVisit.getPrimaryEqId()});
        }
        // Reload the WI to see its latest state before doing a swap.
        Roastery.getHibernateApi().refresh(nextWi);
        // Only a vessel discharge work instruction can be reconciled with a target lock; anything
        // else throws.
        if (WiMoveKindEnum.VeslDisch != nextWi.getWiMoveKind()) {
        	throw BizFailure.create("unexpected move kind " + nextWi.getWiMoveKind().getName() + " of " + nextWi.describeWi());
        }
		// Handle the discharge swap logic. Need an ITV, but not one with an active delivery WA.
		WorkAssignment itvDeliveryWa = getControlFinder().findActiveWorkAssignmentForChe(inItvChe, WaMovePurposeEnum.ITV_DELIVER);

		// Unlike the discharge-on-ITV path, an active deliver WA is a hard failure here.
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
			// Without a receival WA: an active deliver WA means no swap, and a work instruction
			// whose laden dispatch was requested is left alone. Otherwise the work instruction is
			// unlinked from its ITV WA through handleDischargeSwap with no receival WA.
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
				// A work instruction already linked to this receival WA needs no swap. Otherwise
				// it is swapped, and a CHE_DISCHARGE_SWAP service event records the prior ITV WA
				// as victim.
				if (itvReceivalWa.equals(priorItvWa)) {
					LOGGER.info("no discharge swap, " + inNextWi.describeWi() + " already linked to " + itvReceivalWa.describeWa());
				} else {
					handleDischargeSwap(inNextWi, itvReceivalWa, inUfvsBeingDischarged);
					recordServiceEventForSwap(itvReceivalWa, priorItvWa);
				}
			}
		}

		// The CHE carry history is updated in every case, even when no swap takes place.
		getControlManager().updateHistoryChesForCarryOnly(inNextWi, inChe);
		timer.reportTotalInterval("performDischargeSwapIfRequired has completed execution without exception: " + inNextWi.describeWi());
	}

    /**
     * Records a service event for the discharge swap, with the victim WA's gkey if there is a victim WA.
     */
    private void recordServiceEventForSwap(@NotNull WorkAssignment inItvReceivalWa, @Nullable WorkAssignment inVictimWa) throws BizViolation {
        EventType eventType = EventType.findEventType(EventEnum.CHE_DISCHARGE_SWAP.getId());
        FieldChanges fcs = new FieldChanges();
        if (inVictimWa != null) {
            fcs.setFieldChange(new FieldChange(ArgoBizMetafield.VICTIM_WORKASSIGNMENT_GKEY, inVictimWa.getWorkassignmentGkey()));
        }
        LOGGER.debug("Recording a service event for discharge swap for " + inItvReceivalWa);
        getServicesManager().recordEvent(eventType, null, null, null, null, inItvReceivalWa.getWorkassignmentChe(), null, fcs, null, inItvReceivalWa, null);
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

		// Only a work instruction linked to an ITV WA is reconciled. Passing no receival WA
		// unlinks it and, if it was dispatched, clears its dispatch and scheduling fields.
		WorkAssignment priorItvWa = nextWi.getWiItvWorkAssignment();
		if (priorItvWa == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("no discharge swap, " + nextWi.describeWi() + " was not linked to any work assignment");
			}
		} else {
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
		// The victim is handled first because it reads the work instruction's current ITV WA,
		// which is replaced right after.
		handleAndReturnDischargeVictim(inDischargedWi, inReceivalWa, inUfvsBeingDischarged);
		inDischargedWi.updateWiItvWorkAssignment(inReceivalWa);
		// A work instruction without a decking restriction gets TRANSFER_RACK or TRANSFER_DIRECT
		// depending on whether its unit suits the rack; an existing restriction is kept.
		updateWiDeckingRestriction(inDischargedWi);

		// Without a receival WA, clear the dispatch fields of an already dispatched WI.
		if (inReceivalWa == null && inDischargedWi.getWiEcStateItvDispatch()) {
			ControlUtils.clearWiItvDispatchFields(inDischargedWi);
			ControlUtils.clearWiItvSchedulingFields(inDischargedWi);
		} else if (inReceivalWa != null) {
			getControlDispatcher().updateWorkInstructionDispatchFields(inDischargedWi, inReceivalWa.getWorkassignmentChe(), inReceivalWa.getWorkassignmentMovePurposeEnum());

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("discharge swap: linked " + inDischargedWi.describeWi() + " to " + inReceivalWa.describeWa());
			}
		}

		HibernateApi.getInstance().saveOrUpdate(inDischargedWi);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Runs on every swap but changes only restriction NONE.
	 */
	private void updateWiDeckingRestriction(@NotNull WorkInstruction inDischargeWi) {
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
		// The candidate work instruction and drive instruction of the receival WA are looked up
		// before the victim checks, because the inactive-victim branch un-dispatches that drive
		// instruction.
		WorkInstruction wiForVictimWa = inReceivalWa == null ? null : getWiFromReceivalWaToSwapToVictimWa(inReceivalWa, inUfvsBeingDischarged);

		DriveInstruction receivalDriveInstruction = inReceivalWa == null ? null : getControlFinder().findDriveInstructionForWorkAssignment(inReceivalWa);

		// Each early return below hands nothing to the victim and returns the candidate as it was
		// found.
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

		// An inactive victim cannot take work. If it is PENDING_DISPATCH, its work instructions
		// without a CHE WA are unlinked for rescheduling. The receival WA's drive instruction, if
		// any, goes back to PLANNED with no WA.
		if (!victimWa.hasSomeActiveStatus()) {
			LOGGER.info("discharge swap: Victim " + victimWa.describeWa() + " does not have an active status " + victimWa.getWorkassignmentStatusEnum() + ", not swapping any work instruction to it.");
			if (WaStatusEnum.PENDING_DISPATCH.equals(victimWa.getWorkassignmentStatusEnum())) {
				// Unlink the victim's work instructions not yet linked to a CHE WA, so they can be rescheduled.
				List<WorkInstruction> victimWis = ControlUtils.listWisForWa(victimWa);
				for (WorkInstruction wi : victimWis) {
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
				receivalDriveInstruction.setDiWorkAssignment(null);
				receivalDriveInstruction.setDiStatus(DriveInstructionStatusEnum.PLANNED);

				HibernateApi.getInstance().flush();
			}
			return wiForVictimWa;
		}

		if (wiForVictimWa == null) {
			// Without a work instruction to hand over, the receival WA's drive instruction moves
			// to the victim only when it belongs to the discharged work instruction's work queue.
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

		// A work instruction with an ITV cancel already in progress is not handed over.
		if (ControlUtils.isN4InitiatedItvCancelInProgress(wiForVictimWa)) {
			String cheInfo = wiForVictimWa.getWiIntendedChe() != null ? " to ITV[" + wiForVictimWa.getWiIntendedChe().getCheShortName() + "]" : "";
			LOGGER.info("discharge swap: Victim " + wiForVictimWa.describeWi() + " has an N4-initiated cancel pending" + cheInfo + ", not swapping it");
			return wiForVictimWa;
		}

		LOGGER.info("discharge swap: Swapping " + wiForVictimWa.describeWi() + " to victim " + victimWa.describeWa());
		// The handed-over work instruction takes the victim WA and CHE and copies the discharged
		// work instruction's dispatch state, so the victim is left as dispatched as it was before.
		wiForVictimWa.updateWiItvWorkAssignment(victimWa);
		wiForVictimWa.updateIntendedChe(victimWa.getWorkassignmentChe());
		wiForVictimWa.updateWiEcStateItvDispatch(inDischargedWi.getWiEcStateItvDispatch());
		if (inDischargedWi.getWiEcStateItvDispatch()) {
			// The discharged WI was dispatched, so dispatch the swapped one to the victim as well.
			getControlDispatcher().updateWorkInstructionDispatchFields(wiForVictimWa, victimWa.getWorkassignmentChe(), victimWa.getWorkassignmentMovePurposeEnum());
		}

		HibernateApi.getInstance().flush();
		return wiForVictimWa;
	}



	/**
	 * Returns the first work instruction of the receival WA that is eligible and is not the next
	 * work instruction of a unit being discharged. Null when the WA has none or none qualifies.
	 */
	private static WorkInstruction getWiFromReceivalWaToSwapToVictimWa(@NotNull WorkAssignment inReceivalWa, @NotNull List<UnitFacilityVisit> inUfvsBeingDischarged) {
		List<WorkInstruction> workInstructions = ControlUtils.listWisForWa(inReceivalWa);
		if(workInstructions.isEmpty()) {
			LOGGER.error("discharge swap: No work instructions found for " + inReceivalWa.describeWa());
			return null;
		}
		for (WorkInstruction wi: workInstructions) {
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
			if (inWi.equals(ufv.getNextWorkInstruction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * PLANNED and FETCH_UNDERWAY always qualify; CARRY_READY qualifies only when the receival WA's
	 * CHE is an ASH.
	 */
	private static boolean isEligibleForSwapping(final WorkInstruction inWorkInstruction, final WorkAssignment inWorkAssignment){
		return WiMoveStageEnum.PLANNED.equals(inWorkInstruction.getWiMoveStage()) ||
				WiMoveStageEnum.FETCH_UNDERWAY.equals(inWorkInstruction.getWiMoveStage()) ||
				(CheKindEnum.ASH.equals(inWorkAssignment.getWorkassignmentChe().getCheKindEnum()) && WiMoveStageEnum.CARRY_READY.equals(inWorkInstruction.getWiMoveStage()));
	}

	// Turned off: never yields a candidate.
	private List<WorkInstruction> getPossibleCandidateWiForVictimAgv(WorkAssignment inWorkAssignment) {
		return Collections.emptyList();
	}

	private boolean wqHasMorePlannedWi(WorkQueue inWq) {
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWq.getWqGkey()))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));
		return HibernateApi.getInstance().existsByDomainQuery(dq);
	}

	private void validateDischarge(UnitFacilityVisit inUnitFacilityVisit, VisitDetails inCvCvd) throws BizViolation {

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

		inCvCvd.verifyDischargeAllowed(inUnitFacilityVisit);
	}

	/**
	 * Uses the unit's next work instruction, creating a bypassed plan for an unplanned discharge
	 * if there is none. It then checks the move kind and position and links the work instruction
	 * to the QC WA.
	 */
	private void reconcileIdentifiedUnitWithQcWa(@NotNull WorkAssignment inWorkAssignment, @NotNull UnitFacilityVisit inUnitFacilityVisit) throws BizViolation {
		UnitYardVisit uyv = inUnitFacilityVisit.getUyvForYard(ContextHelper.getThreadYard());
		WorkInstruction nextWi = uyv.getNextWorkInstruction();

		if (nextWi == null) {
			nextWi = createNewWorkInstruction(inWorkAssignment, inUnitFacilityVisit);
		}
		validateWorkInstruction(inWorkAssignment, nextWi);
		linkWiWithQcWa(inWorkAssignment, nextWi);
	}

  /**
   * Each kind pairs the stage a work instruction is expected to be in with the stage
   * processLoadOrDischarge advances it to. Kinds declared without arguments use NONE for both and
   * cause no stage change. A null expected stage is passed to advanceWiMoveStageForWa as it is.
   */
  private enum QcMoveKind {
    UNKNOWN,
    //Bay 2 Bay
    VESSEL_TO_VESSEL,
    TO_VESSEL_LOAD,
    //PLATFORM
    VESSEL_TO_PLATFORM(WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY),
    TO_PLATFORM_DSCH(WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.FETCH_UNDERWAY),
    TO_PLATFORM_LOAD(WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.PUT_UNDERWAY),
    LIFT_OFF_PLATFORM,
    //AGV
    TO_AGV_DSCH(WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_UNDERWAY),
    TO_AGV_LOAD(WiMoveStageEnum.PUT_UNDERWAY, WiMoveStageEnum.CARRY_UNDERWAY),
    QUAY_TO_AGV(null, WiMoveStageEnum.CARRY_UNDERWAY),
    //QC Stack
    TO_QCSTACK_DSCH(WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY),
    TO_QCSTACK_LOAD(WiMoveStageEnum.PUT_UNDERWAY, WiMoveStageEnum.CARRY_COMPLETE),
    TO_QCSTACK_COMPLETE(null, WiMoveStageEnum.PUT_COMPLETE),
    QUAY_TO_QCSTACK(null, WiMoveStageEnum.CARRY_READY),
    //QC Lane
    TO_QCLANE_DSCH(WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY),
    TO_QCLANE_LOAD(WiMoveStageEnum.PUT_UNDERWAY, WiMoveStageEnum.CARRY_COMPLETE),
    QUAY_TO_QCLANE(null, WiMoveStageEnum.CARRY_READY),
    //QCTrolley
    TO_TROLLEY_DSCH(null, WiMoveStageEnum.FETCH_UNDERWAY),
    TO_TROLLEY_LOAD(null, WiMoveStageEnum.PUT_UNDERWAY);

    private WiMoveStageEnum _expectedMoveStage;
    private WiMoveStageEnum _newMoveStage;

    private QcMoveKind() {
      _expectedMoveStage = WiMoveStageEnum.NONE;
      _newMoveStage = WiMoveStageEnum.NONE;
    }

    private QcMoveKind(WiMoveStageEnum inExpectedMoveStage, WiMoveStageEnum inNewMoveStage) {
      _expectedMoveStage = inExpectedMoveStage;
      _newMoveStage = inNewMoveStage;
    }

    private WiMoveStageEnum getExpectedMoveStage() {
      return _expectedMoveStage;
    }

    private WiMoveStageEnum getNewMoveStage() {
      return _newMoveStage;
    }
  }

  /**
   * Copies the carriage slot of the ECI position onto the UFV's last known position object in
   * place.
   */
  private static void updateSlotOnCarriage(@NotNull UnitFacilityVisit inUnitFacilityVisit,
                                           @NotNull EciPosition inEciPosition) throws BizViolation {
    String slotOnCarriage = inEciPosition.getLocPosition().getPosSlotOnCarriage();
    LOGGER.info("Updating position slot on carriage as " + slotOnCarriage + " for "
        + inUnitFacilityVisit.getPrimaryEqId());
    inUnitFacilityVisit.getUfvLastKnownPosition().updatePosSlotOnCarriage(slotOnCarriage);
  }


  /**
   * Creates a discharge work instruction from the QC to the position of the logical EQPC block and
   * suspends it as SYSTEM_BYPASS when the unplanned-discharge bypass setting is on. It then
   * records a WI_CREATED_FOR_UNPLANNED_DISCH service event. Any failure, checked or not, is
   * rethrown as WFTH_IDFIED_CTR_HAS_NO_WI with the cause attached.
   */
  @NotNull
  private WorkInstruction createNewWorkInstruction(@NotNull final WorkAssignment inWorkAssignment, @NotNull final UnitFacilityVisit inUnitFacilityVisit) throws BizViolation {
    UnitYardVisit uyv = inUnitFacilityVisit.getUyvForYard(ContextHelper.getThreadYard());

    LOGGER.warn(String.format("Identified container %s has no plan. Creating bypassed plan to E.C.", inUnitFacilityVisit.getPrimaryEqId()));
    try {
      WorkInstruction nextWi = getControlManager().createNextWiForUnitDischargeOnQc(inWorkAssignment, uyv, ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
      if (ControlConfig.CONTROL_SYSTEM_BYPASS_UNPLANNED_DISCHARGE.isOn(ContextHelper.getThreadUserContext())) {
        nextWi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
      }

      String msg = MessageTranslatorUtils.getMessage(getMessageTranslator(), ControlPropertyKeys.WI_CREATED_FOR_UNPLANNED_DISCHARGE, nextWi.describeWi());
      InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(inWorkAssignment.getWorkassignmentChe(), nextWi, EventType.resolveIEventType(EventEnum.WI_CREATED_FOR_UNPLANNED_DISCH), msg);
      return nextWi;
    } catch (Exception e) {
      throw new BizViolation(ControlPropertyKeys.WFTH_IDFIED_CTR_HAS_NO_WI, e, null, null, new Object[]{inUnitFacilityVisit.getPrimaryEqId(), inWorkAssignment.describeWa()});
    }
  }

  /**
   * The move kind is checked before the position, so a wrong kind is reported even when the
   * position is also wrong.
   */
  private void validateWorkInstruction(@NotNull final WorkAssignment inQcWa, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
    validateWiMoveKindForIdentificationAtQc(inQcWa, inWorkInstruction);
    validateWiFromPositionForIdentificationAtQc(inQcWa, inWorkInstruction);
  }

  private void validateWiMoveKindForIdentificationAtQc(@NotNull final WorkAssignment inQcWa, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
    // Only vessel discharge, vessel load and shift on board moves can be identified at the QC.
    if (inWorkInstruction.getWiMoveKind() != WiMoveKindEnum.VeslDisch && inWorkInstruction.getWiMoveKind() != WiMoveKindEnum.VeslLoad && inWorkInstruction.getWiMoveKind() != WiMoveKindEnum.ShiftOnBoard) {
      throw new BizViolation(ControlPropertyKeys.WFTH_IDFIED_CTR_WRONG_WI_MOVEKIND, null, null, null, new Object[]{inWorkInstruction.describeWi(), inQcWa.describeWa()});
    }
  }

  /**
   * Discharge and shift-on-board work instructions need a QC-accessible unit position, and loads
   * need a yard position; anything else throws WFTH_IDFIED_CTR_INCORRECT_POS.
   */
  private void validateWiFromPositionForIdentificationAtQc(@NotNull final WorkAssignment inQcWa, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
    UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
    LocPosition ufvPos = ufv.getUfvLastKnownPosition();
    if ((inWorkInstruction.getWiMoveKind() == WiMoveKindEnum.VeslDisch || inWorkInstruction.getWiMoveKind() == WiMoveKindEnum.ShiftOnBoard) && ufvPos.isQcAccessiblePosition()) {
      // It is a dischargable or shiftable
    } else if (inWorkInstruction.getWiMoveKind() == WiMoveKindEnum.VeslLoad && ufvPos.isYardPosition()) {
      // It is a loadable
    } else {
      throw new BizViolation(ControlPropertyKeys.WFTH_IDFIED_CTR_INCORRECT_POS, null, null, null, new Object[]{ufvPos, inQcWa.describeWa()});
    }
  }

  /**
   * Links the work instruction to the QC WA as its CHE WA, marks it dispatched, clears a stale
   * actual sequence, then saves and flushes. A work instruction already on this same WA instance
   * is left alone; one on another WA is moved with a warning.
   */
  private void linkWiWithQcWa(@NotNull final WorkAssignment inWorkAssignment, WorkInstruction inNextWi) {
    WorkAssignment currentWa = inNextWi.getWiCheWorkAssignment();
    if (currentWa != null) {
      if (currentWa == inWorkAssignment) {
        LOGGER.warn(inNextWi.describeWi() + " already linked to " + inWorkAssignment.describeWa());
        return;
      }
      LOGGER.warn(inNextWi.describeWi() + " with cheWorkAssignment " + currentWa.describeWa() + " has status " + currentWa.getWorkassignmentStatusEnum() + ", now linking with "
          + inWorkAssignment.describeWa());
    }
    inNextWi.updateWiCheWorkAssignment(inWorkAssignment);
    inNextWi.updateWiEcStateDispatch(true);
    resetActualSequence(inNextWi);
    HibernateApi.getInstance().saveOrUpdate(inNextWi);
    HibernateApi.getInstance().flush();
    LOGGER.debug(inNextWi.describeWi() + " linked to " + inWorkAssignment.describeWa());
  }

  // Clears a leftover ActualSequence of a vessel discharge that is still planned.
  private void resetActualSequence(WorkInstruction inNextWi) {
    // Only a discharge still in PLANNED is cleared; at a later stage the value is logged and kept.
    if (inNextWi.getWiMoveKind() == WiMoveKindEnum.VeslDisch && !inNextWi.isActualSequenceBlank()) {
      if (inNextWi.getWiMoveStage() == WiMoveStageEnum.PLANNED) {
        LOGGER.warn("clearing ActualSequence (found " + inNextWi.getWiActualSequence() + ") of " + inNextWi.describeWi() + " being discharged to ITV, was this discharged earlier ?!");
        inNextWi.updateWiActualSequence(null);
      } else {
        LOGGER.error("found ActualSequence = " + inNextWi.getWiActualSequence() + " of " + inNextWi.describeWi() + " being discharged, did not correct because MoveStage = "
            + inNextWi.getWiMoveStage().getName() + ", was this discharged earlier ?!");
      }
    }
  }


  /**
   * Prefers the event's serialized operational position, keeping the unit's current orientation.
   * Otherwise it builds an UNKNOWN-typed ECI position from the event's location type, id and slot,
   * which must all be present, with unknown trolley, carry position and door direction.
   */
  @NotNull
  private EciPosition resolveEcEventEciPosition(@NotNull UnitFacilityVisit inUnitFacilityVisit, @NotNull EcEvent inEcEvent) throws BizViolation {
    UserContext userContext = ContextHelper.getThreadUserContext();
    EquipBasicLengthEnum unitBasicLen = inUnitFacilityVisit.getBasicLength();
    LocPosition curLocPos = inUnitFacilityVisit.getUfvLastKnownPosition();
    String curOrientation = curLocPos == null ? null : curLocPos.getPosOrientation();

    // Given the data of the Event, create a real EciPosition
    String eciPos = inEcEvent.getEceventPosOperationalPosId();
    if (eciPos != null) {
      return new EciPosition(userContext, eciPos, unitBasicLen, curOrientation, null);
    }

    LocTypeEnum unitLocType = inEcEvent.getEceventLocType();
    String unitLocId = inEcEvent.getEceventLocId();
    String unitLocSlot = inEcEvent.getEceventLocSlot();
    if (unitLocType == null || unitLocId == null || unitLocSlot == null) {
      throw BizViolation.create(ArgoPropertyKeys.INVALID_YARD_BIN, null, unitLocSlot, unitLocId);
    }

    LocPosition locPos = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), unitLocType, unitLocId, unitLocSlot, curOrientation, unitBasicLen);
    locPos.updatePosOperationalPosId(eciPos);
    return new EciPosition(userContext, EciPosType.UNKNOWN, locPos, unitBasicLen, EciCraneTrolleyType.UNKNOWN, new SpreaderOrientation(null, null), CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN);
  }

  // Requests a chassis divorce for every unit of the WA that is carried on a chassis
  private void divorceIfOnChassis(WorkAssignment inWa) throws BizViolation {
    // Skips work instructions without a yard visit and units not mounted on a carriage unit. The
    // block name comes from a yard position and stays empty otherwise, with a warning.
    for (WorkInstruction wi : ControlUtils.listWisForWa(inWa)) {
      UnitYardVisit uyv = wi.getWiUyv();
      if (uyv == null) {
        continue;
      }
      UnitFacilityVisit ufv = wi.getWiUfv();
      Unit unit = ufv.getUfvUnit();
      if (unit.getUnitCarriageUnit() == null) {
        continue;
      }
      String yardBlockName = "";
      LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
      if ((ufvPosition != null) && ufvPosition.isYardPosition()) {
        yardBlockName = ufvPosition.getBlockName();
      } else {
        LOGGER.warn("Could not determine the block for the chassis divorce of " + wi.describeWi() + ", the UFV position = " + ufvPosition);
      }
      LOGGER.debug("Calling divorce request for " + wi.describeWi());
      ControlUtils.equipmentDivorceRequest(wi.getWiUyv().getPrimaryKey(), yardBlockName);
    }
  }


  @NotNull
  private UnitManager getUnitManager() {
    return _unitManager;
  }

  public void setUnitManager(UnitManager inUnitManager) {
    _unitManager = inUnitManager;
  }

  @NotNull
  protected IUnitLoadDischarge getUnitLoadDischarge() {
    return _unitLoadDischarge;
  }

  public void setUnitLoadDischarge(IUnitLoadDischarge inUnitLoadDischarge) {
    _unitLoadDischarge = inUnitLoadDischarge;
  }


  @NotNull
  private ServicesManager getServicesManager() {
    return _servicesManager;
  }

  public void setServicesManager(ServicesManager inServicesManager) {
    _servicesManager = inServicesManager;
  }

  @NotNull
  private IControlManager getControlManager() {
    return _controlManager;
  }

  public void setControlManager(IControlManager inControlManager) {
    _controlManager = inControlManager;
  }


  @NotNull
  private IControlDispatcher getControlDispatcher() {
    return _controlDispatcher;
  }

  public void setControlDispatcher(IControlDispatcher inControlDispatcher) {
    _controlDispatcher = inControlDispatcher;
  }


  @NotNull
  private IArgoYardUtils getArgoYardUtils() {
    return _argoYardUtils;
  }

  public void setArgoYardUtils(IArgoYardUtils inArgoYardUtils) {
    _argoYardUtils = inArgoYardUtils;
  }

  @NotNull
  private IControlFinder getControlFinder() {
    return _controlFinder;
  }

  public void setControlFinder(IControlFinder inControlFinder) {
    _controlFinder = inControlFinder;
  }

  /**
   * Completes the next planned crane instruction at the vessel position lifted from, matched by
   * spreader position, and records the QC WA gkey on it when the key is a Long. A SINGLE lift also
   * clears twin pairing on it and its twin companion, and the tandem flags on it and every other
   * instruction of its tandem set. Non-vessel lifts and positions with no match leave all
   * instructions unchanged.
   */
  private static void updateCraneInstruction(@NotNull EciPosition inPrevEciPosition, @NotNull EciPosition inCurEciPosition, Serializable inQcWaKey, EciCraneLiftMode inLiftMode) {
    if (!EciPosType.VESSEL.equals(inPrevEciPosition.getEciPosType())) {
      LOGGER.debug("updateCraneInstruction called for non-Vessel Position");
      return;
    }
    // Get the next planned CraneInstruction matching the lift position
    LocPosition locPos = inPrevEciPosition.getLocPosition();
    CraneInstruction theCI = CraneInstruction.findNextPlannedCraneInstruction(locPos, inCurEciPosition.getQcSpreaderOrientation().getSpreaderPosition());
    if (theCI == null) {
      LOGGER.debug("Cannot get the CraneInstruction matching the lift position " + locPos);
      return;
    }
    theCI.markCraneInstructionComplete();
    // Update the CI with the WA matched to the lift
    if (inQcWaKey instanceof Long) {
      theCI.updateCiQcWorkAssignmentGkey((Long) inQcWaKey);
    }

    // If single-lift, mark the CIs as no longer twin or tandem lifts.
    if (EciCraneLiftMode.SINGLE.equals(inLiftMode)) {
      if (!TwinWithEnum.NONE.equals(theCI.getCiSlotTwinWith())) {
        CraneInstruction twinCI = theCI.getCiTwinCompanion();
        theCI.updateCiSlotTwinWith(TwinWithEnum.NONE);
        if (twinCI != null && !TwinWithEnum.NONE.equals(twinCI.getCiSlotTwinWith())) {
          LOGGER.debug("Updating CI " + twinCI + " twin mode to NONE because QC action with SINGLE lift mode received for twin CI " + theCI);
          twinCI.updateCiSlotTwinWith(TwinWithEnum.NONE);
        }
      }
      if (theCI.isPartOfTandemSet()) {
        Set<CraneInstruction> theCIs = theCI.getOtherCraneInstructionsInTandemSet();
        theCI.updateCiSlotIsTandemWithNext(false);
        theCI.updateCiSlotIsTandemWithPrevious(false);
        if (theCIs != null) {
          for (CraneInstruction otherCI : theCIs) {
            LOGGER.debug("Updating CI " + otherCI + " tandem mode to FALSE because QC action with SINGLE lift mode received for other tandem CI " + theCI);
            otherCI.updateCiSlotIsTandemWithNext(false);
            otherCI.updateCiSlotIsTandemWithPrevious(false);
          }
        }
      }
    }
  }

  /**
   * Sets the shuttle's last known position to the crane's transfer point. Without a configured
   * transfer point this is logged and the position is kept.
   */
  private static void updateAhtPosToQcTp(@NotNull Che inAht, @NotNull Che inQc) throws BizViolation {
    // Move the AHT's last known position to the transfer point of the QC.
    LocPosition qcTP = ControlUtils.getQcTpLocPosition(inQc.getCheShortName());
    if (qcTP != null) {
      inAht.setCheLastKnownLocPos(qcTP);
    } else {
      LOGGER.error("updateAhtPosToQcTp: not updating AHT " + inAht + " to TP of QC " + inQc + ": null QC TP found.");
    }
  }

  /**
   * Returns true when no QCFL event exists yet for the given transaction, QC, unit and work assignment.
   */
  private boolean isFirstLiftOfQcWa(@NotNull final WorkAssignment inWorkAssignment, @NotNull Serializable inTransactionId, @NotNull String inUnitRef) {
    Che qcChe = inWorkAssignment.getWorkassignmentChe();
    Long qcCheId = qcChe == null ? null : qcChe.getCheId();
    String[] typesWeWant = new String[1];
    typesWeWant[0] = "QCFL";
    DomainQuery ecEventsDq = getQcTransactionEventsDq(inTransactionId, qcCheId, typesWeWant);
    ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef)).addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWorkAssignment.getWorkassignmentGkey()));
    return !HibernateApi.getInstance().existsByDomainQuery(ecEventsDq);
  }

  /**
   * Base query for events of one transaction on one CHE with any of the given type descriptions,
   * used by the first-lift check and by the discharge readiness lookup.
   */
  private DomainQuery getQcTransactionEventsDq(@NotNull Serializable inQcTransactionId, @NotNull Serializable inCheId, @NotNull String[] inEventTypes) {
    return QueryUtils.createDomainQuery("EcEvent")
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inQcTransactionId))
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_ID, inCheId))
        .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEventTypes));
  }

  /**
   * Every UFV must have a last known position in back reach; the first that does not is logged and
   * gives false. An empty list also gives false, since the flag starts false.
   */
  private boolean isUnitsInBackReachArea(@NotNull WorkAssignment inQcWorkAssignment, @NotNull List<UnitFacilityVisit> inUfvs) {
    boolean isInBackReach = false;
    for (UnitFacilityVisit ufv : inUfvs) {
      LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
      isInBackReach = ufvPosition != null && ufvPosition.isBackReach();
      if (!isInBackReach) {
        LOGGER.error("Unit not in Backreach " + ufv.toString() + " its last known pos is " + ufvPosition + " for " + ((inQcWorkAssignment == null) ? "null" : inQcWorkAssignment.describeWa()));
        return false;
      }
    }
    return isInBackReach;
  }

}
