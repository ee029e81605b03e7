package com.talbero.control.business.dispatch;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher {

	private List<Long>       _srvEvntTypeListToAcknowledgeOnDisp;
	/**
	 * Must be set before a drive move is pre-dispatched for an instruction that is not underway.
	 */
	private IWaMovePurposeResolver _waMovePurposeResolver;

	private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

	@Override
	@Nullable
	public WorkAssignment preDispatchItvServiceMove(@NotNull Serializable inCheGkey, @NotNull String inTzAssociationGroupName) throws BizViolation {

		IOptionalProperties deckingProperties;
		List<Serializable> tzKeys;
		// RECHARGE passes an empty zone list and leaves the choice to the charge-request flag;
		// MAINTENANCE both flags the request and looks up its zones; any other group has no
		// decking properties.
		if ("RECHARGE".equals(inTzAssociationGroupName)) {

			deckingProperties = new BasicOptionalProperties();
			deckingProperties.setOptionalProperty("isChargeRequest", true);
			tzKeys = new ArrayList<Serializable>();
		} else if ("MAINTENANCE".equals(inTzAssociationGroupName)) {

			deckingProperties = new BasicOptionalProperties();
			deckingProperties.setOptionalProperty("isMaintenanceRequest", true);
			tzKeys = TransferZoneAssociation.findTransferZoneBinsMatchingGroup(getYardBinModel(), inTzAssociationGroupName);
		} else {

			deckingProperties = null;
			tzKeys = TransferZoneAssociation.findTransferZoneBinsMatchingGroup(getYardBinModel(), inTzAssociationGroupName);
		}
		return preDispatchItvServiceMove(inCheGkey, tzKeys, deckingProperties);
	}

	@Override
	@Nullable
	public WorkAssignment preDispatchItvServiceMove(@NotNull Serializable inCheGkey, @NotNull List<Serializable> inTransferZoneGkeys, @Nullable IOptionalProperties inDeckingProperties) throws BizViolation {

		Preconditions.checkNotNull(inTransferZoneGkeys, "inTransferZoneGkeys should not be null");

		// Find the requested Context Yard.
		Yard yard = ContextHelper.getThreadYard();
		// Without a context yard nothing is looked up and null is returned.
		if (yard == null) {
			LOGGER.debug("preDispatchItvServiceMove: Context yard is null");
			return null;
		}

		Che che =  Che.hydrate(inCheGkey);

		if (che == null) {
			LOGGER.error("preDispatchItvServiceMove: did not find che for cheGkey " + inCheGkey);
			return null;
		}

		// Ask manager to decide where that ITV will go.
		LocPosition parkingSolutionLoc = getControlManager().findParkingSolution(inCheGkey, inTransferZoneGkeys, inDeckingProperties);

		// Runs before the null check on the parking solution, so a failed maintenance decking
		// still records a service event; moving it below line 108 would drop that path.
		if (inDeckingProperties != null && inDeckingProperties.containsOptionalProperty("isMaintenanceRequest", Boolean.class)) {
			handleServiceEventsForMaintenanceRequests(che, parkingSolutionLoc, inTransferZoneGkeys);
		}

		if (parkingSolutionLoc == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("preDispatchItvServiceMove: No valid position found by parking decker for ITV service move for " + che.getCheShortName());
			}
			return null;
		}

		// If we found a solution, create or find an ITV_SERVICING WorkAssignment, and the accompanying DriveInstruction

		// if there is a pending work assignment to be dispatched, then the driving estimate should be added at the end of its job step chain
		WorkAssignment workAssignment = getControlFinder().findFirstPendingWorkAssignmentForChe(che, null);
		if (workAssignment == null) {
			// if no dispatch pending job step is found, then find the last orphaned job step
			workAssignment = getControlFinder().findActiveWorkAssignmentForChe(che);
		}
		// With no assignment to follow, the drive is projected to start now.
		Date dispatchTime = workAssignment != null ? getJobStepManager().findProjectedEndTime(workAssignment) : ArgoUtils.timeNow();
		return preDispatchDrivingMove(new CheDriveAssignment(parkingSolutionLoc, DriveInstructionTypeEnum.SERVICING), inCheGkey, dispatchTime);
	}

	void handleServiceEventsForMaintenanceRequests(@NotNull Che inChe, @Nullable LocPosition inParkingSolutionLoc, @NotNull List<Serializable> inTransferZoneGkeys) throws BizViolation {

		// An empty zone list, as sent for recharge requests, records nothing.
		if (inTransferZoneGkeys.isEmpty()) {
			LOGGER.debug("handleServiceEventsForMaintenanceRequests: could not find transfer zone");
			return;
		}

		// Only the first zone key is used for the service event, and it must name a StackBlock.
		StackBlock transferZoneBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, inTransferZoneGkeys.get(0));

		if (transferZoneBlock == null) {
			LOGGER.debug("handleServiceEventsForMaintenanceRequests: could not find transfer zone for " + inTransferZoneGkeys.get(0));
			return;
		}

		if (inParkingSolutionLoc == null) {
			recordServiceEventOnFailedMaintenanceService(inChe, transferZoneBlock);
		} else {
			// Replaced on every maintenance call with a single event type, so it only holds the
			// latest acknowledgement list.
			_srvEvntTypeListToAcknowledgeOnDisp = Arrays.asList(EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK).getEvnttypeGkey());
			acknowledgeServiceEventOnReDispatch(inChe, transferZoneBlock.getEntityName(), transferZoneBlock.getPrimaryKey(), _srvEvntTypeListToAcknowledgeOnDisp);
		}
	}

	private static YardBinModel getYardBinModel() {

		// Requires a context yard on the thread; the yard is not null-checked here.
		AbstractBin yardBin = ContextHelper.getThreadYard().getYrdBinModel();
		return YardBinModel.downcast(yardBin);
	}

	@Override
	@Nullable
	public WorkAssignment preDispatchDrivingMove(@NotNull CheDriveAssignment inCheDriveAssignment, @NotNull Serializable inCheGkey,
	                                             @NotNull WaMovePurposeEnum inWaMovePurposeEnum, @Nullable Date inEstimatedDispatchTime) throws BizViolation {
		//depending on the purpose, set the right enum for drive instruction
		DriveInstructionTypeEnum typeEnum = DriveInstructionTypeEnum.NONE;

		// Only reposition and servicing purposes map to a drive instruction; any other purpose is
		// logged and yields null.
		if (WaMovePurposeEnum.ITV_REPOSITION.equals(inWaMovePurposeEnum)) {
			typeEnum = DriveInstructionTypeEnum.REPOSITION;
		} else if (WaMovePurposeEnum.ITV_SERVICING.equals(inWaMovePurposeEnum)) {
			typeEnum = DriveInstructionTypeEnum.SERVICING;
		} else {
			LOGGER.error("Attempting to pre-dispatch a driving move[" + inCheDriveAssignment + "] for ITV [" + inCheGkey + "] with inappropriate move purpose = " + inWaMovePurposeEnum);
			return null;
		}
		return preDispatchDrivingMove(new CheDriveAssignment(inCheDriveAssignment.getDestination(), typeEnum), inCheGkey, inEstimatedDispatchTime);
	}

	@Override
	public WorkAssignment preDispatchDrivingMove(@NotNull CheDriveAssignment inCheDriveAssignment, @NotNull Serializable inCheGkey, @Nullable Date inEstimatedDispatchTime) throws BizViolation {
		//put it up for automatic dispatching
		//pending assignment for the machine to get dispatched
		Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
		if (che == null) {
			return null;
		}
		LocPosition destination = inCheDriveAssignment.getDestination();
		// trying to send instruction to go to the position where the che is already there
		if (che.getCheLastKnownLocPos() != null && che.getCheLastKnownLocPos().equals(destination)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Driving move " + inCheDriveAssignment.describeDriveAssignment() + " " +
						" where the Che is already located. Not creating a WorkAssignment.");
			}
			return null;
		}
		DriveInstruction di = DriveInstruction.findOrCreateDriveInstructionToPosition(che, destination, inCheDriveAssignment.getDriveInstructionTypeEnum());

		// An underway instruction is neither linked to a new assignment nor duplicated; null is
		// returned instead.
		if (!DriveInstructionStatusEnum.UNDERWAY.equals(di.getDiStatus())) {
			//we are not making a second drive instruction on a already-underway drive instruction
			//or co-relating it to another wa.
			WaMovePurposeEnum movePurposeEnum = _waMovePurposeResolver.resolveWaMovePurposeForAutomatedChe(che, di);
			WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(che, movePurposeEnum);
			di.setDiWorkAssignment(workAssignment);
			_hibernateApi.saveOrUpdate(di);
			// Flushed before the projection so the new assignment and its drive instruction link
			// are written when the job steps are computed.
			_hibernateApi.flush();
			// A null estimate falls back to the current time.
			Date estimatedDispatchTimeToUse = inEstimatedDispatchTime != null ? inEstimatedDispatchTime : ArgoUtils.timeNow();
			getJobStepManager().createOrUpdateJobStepProjection(workAssignment, estimatedDispatchTimeToUse, JobStepRevisionReasonEnum.WA_PREDISPATCH);
			return workAssignment;
		} else if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Ignoring " + di + " for preDispatch as it is underway");
		}
		return null;
	}

	@Override
	public WorkAssignment preDispatchUnitMove(@NotNull WorkInstruction inWorkInstruction, @NotNull Serializable inCheGkey, @NotNull WaMovePurposeEnum inWaMovePurposeEnum,
	                                          @Nullable TransferLocationEnum inPrefTransferLocationAtOrigin,
	                                          @Nullable QueueServerClass inPreferableTransferTypeAtOrigin,
	                                          @Nullable TransferLocationEnum inPrefTransferLocationAtDestination,
	                                          @Nullable QueueServerClass inPreferableTransferTypeAtDest,
	                                          @NotNull Date inEstimatedDispatchTime) {
		// Loads the che with no null check, unlike the drive-move path.
		Che che = (Che) _persister.loadEntity(Che.class.getSimpleName(), inCheGkey);
		WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(che, inWaMovePurposeEnum);
		getControlManager().preDispatchUnitMoveToPendingAssignment(inWorkInstruction,
				workAssignment,
				JobExecutionOrderEnum.SINGLE,
				true,
				inPrefTransferLocationAtOrigin,
				inPreferableTransferTypeAtOrigin,
				inPrefTransferLocationAtDestination,
				inPreferableTransferTypeAtDest);
		_hibernateApi.flush();
		getJobStepManager().createOrUpdateJobStepProjection(workAssignment, inEstimatedDispatchTime, JobStepRevisionReasonEnum.WA_PREDISPATCH);
		LOGGER.info("Created " + ControlUtils.describeWaInclWi(workAssignment));
		return workAssignment;
	}

	@NotNull
	public static QueueServerClass getQueueServerClassFor(@Nullable DeckingRestrictionEnum inDeckingRestrictionEnum) {
		// Null or an unlisted restriction gives the undefined transfer type; GROUND is
		// asynchronous with the flag set to true.
		if (DeckingRestrictionEnum.TRANSFER_DIRECT.equals(inDeckingRestrictionEnum)) {
			return QueueServerClass.getSynchronousTransferTypeRequest(false);
		} else if (DeckingRestrictionEnum.TRANSFER_RACK.equals(inDeckingRestrictionEnum)) {
			return QueueServerClass.getAsynchronousTransferTypeRequest(false);
		} else if (DeckingRestrictionEnum.GROUND.equals(inDeckingRestrictionEnum)) {
			return QueueServerClass.getAsynchronousTransferTypeRequest(true);
		}

		return QueueServerClass.getUndefinedTransferTypeRequest();
	}

	@NotNull
	public static QueueServerClass getQueueServerClassFor(@Nullable YardStowRqmntEnum inRestrictionEnum) {
		// Same mapping as the decking-restriction overload, applied to yard stow requirements.
		if (YardStowRqmntEnum.TRANSFER_DIRECT.equals(inRestrictionEnum)) {
			return QueueServerClass.getSynchronousTransferTypeRequest(false);
		} else if (YardStowRqmntEnum.TRANSFER_RACK.equals(inRestrictionEnum)) {
			return QueueServerClass.getAsynchronousTransferTypeRequest(false);
		} else if (YardStowRqmntEnum.GROUND.equals(inRestrictionEnum)) {
			return QueueServerClass.getAsynchronousTransferTypeRequest(true);
		}
		return QueueServerClass.getUndefinedTransferTypeRequest();
	}

	/**
	 * Not an inverse of getQueueServerClassFor: GROUND maps to an asynchronous class, which maps
	 * back to TRANSFER_RACK, so GROUND never comes back. Null gives null, and a class that is
	 * neither synchronous nor asynchronous gives NONE.
	 */
	@Nullable
	public static DeckingRestrictionEnum getDeckingRestrictionEnum(@Nullable QueueServerClass inPreferableTransferType) {
		if (inPreferableTransferType == null) {
			return null;
		}
		if (inPreferableTransferType.isSynchronous()) {
			return DeckingRestrictionEnum.TRANSFER_DIRECT;
		} else if (inPreferableTransferType.isAsynchronous()) {
			return DeckingRestrictionEnum.TRANSFER_RACK;
		}
		return DeckingRestrictionEnum.NONE;
	}

	/**
	 * Same lossy mapping as getDeckingRestrictionEnum: GROUND comes back as TRANSFER_RACK, null
	 * gives null and anything else gives EITHER.
	 */
	@Nullable
	public static YardStowRqmntEnum getStowageRestrictionEnum(@Nullable QueueServerClass inPreferableTransferType) {
		if (inPreferableTransferType == null) {
			return null;
		}
		if (inPreferableTransferType.isSynchronous()) {
			return YardStowRqmntEnum.TRANSFER_DIRECT;
		} else if (inPreferableTransferType.isAsynchronous()) {
			return YardStowRqmntEnum.TRANSFER_RACK;
		}
		return YardStowRqmntEnum.EITHER;
	}

	@Override
	public void updateWorkInstructionDispatchFields(@NotNull WorkInstruction inWi, @NotNull Che inChe, WaMovePurposeEnum inMovePurpose) {

		// Set the new dispatched vehicle field
		if (inChe.isItv()) {
			// For ITVs we set the ITV dispatch fields
			inWi.updateWiEcStateItvDispatch(true);
			inWi.setItvFromItvId(inChe.getCheId());
			// Only a manual ITV overwrites the carry che in move history.
			if (!inChe.isAutomatedChe()) {
				updateMvhsCarryChe(inWi, inChe, true);
			}
		} else {
			// For other equipment, we set the crane dispatch fields
			Che prevDispChe = inWi.getWiChe();
			inWi.updateWiEcStateDispatch(true);
			inWi.setCheFromCheId(inChe.getCheId());
			updateMvhsCarryChe(inWi, inChe, prevDispChe);
			updateMvhsFetchChe(inWi, inChe, prevDispChe);
		}

		// If the Che is auto then we always update, except for ITV_DELIVER so that its estimated start is not overwritten.
		if (inChe.isAutomatedChe()
				&& !WaMovePurposeEnum.ITV_DELIVER.equals(inMovePurpose)) {
			inWi.updateMvhsTimeDispatch(inChe.getCheTimeDispatch());
		}
		updateWiMoveHistoryDistances(inWi, inChe, inMovePurpose);

		// Update the "time dispatch" portion of the move history based on the type of equipment being dispatched.
		CheOperatingModeEnum opMode = inChe.getCheOperatingModeEnum();
		// A null mode becomes UNKNOWN, which matches no branch below, so only guessAnticipatedChes
		// runs for it.
		opMode = opMode != null ? opMode : CheOperatingModeEnum.UNKNOWN;

		if (CheOperatingModeEnum.TRUCK.equals(opMode) || CheOperatingModeEnum.AUTOTRUCK.equals(opMode)) {
			// A truck dispatch sets a carry time.
			inWi.updateMvhsTimeCarryCheDispatch(inChe.getCheTimeDispatch());
		} else if (CheOperatingModeEnum.SELFCOMPLETE.equals(opMode)) {
			inWi.updateMvhsTimeCarryCheDispatch(inChe.getCheTimeDispatch());
			WiMoveKindEnum moveKind = inWi.getWiMoveKind();
			if (WiMoveKindEnum.VeslDisch.equals(moveKind)
					|| WiMoveKindEnum.RailDisch.equals(moveKind)) {
				// On discharge the put che is kept if already set; a WSV also overwrites the fetch
				// che.
				updateMvhsPutChe(inWi, inChe, false);
				if (CheKindEnum.WSV.equals(inChe.getCheKindEnum()))
					updateMvhsFetchChe(inWi, inChe, true);
			} else if (WiMoveKindEnum.VeslLoad.equals(moveKind)
					|| WiMoveKindEnum.RailLoad.equals(moveKind)) {
				// On load the fetch che is kept if already set; a WSV also overwrites the put che.
				updateMvhsFetchChe(inWi, inChe, false);
				if (CheKindEnum.WSV.equals(inChe.getCheKindEnum()))
					updateMvhsPutChe(inWi, inChe, true);
			} else if (WiMoveKindEnum.Delivery.equals(moveKind)) {
				updateMvhsPutChe(inWi, inChe, true);
			} else if (WiMoveKindEnum.Receival.equals(moveKind)) {
				updateMvhsPutChe(inWi, inChe, true);
				updateMvhsFetchChe(inWi, inChe, false);
			} else {
				//reset the put and fetch distances and dispatch times for other move kinds
				inWi.updateMvhsPutCheDistance(0L);
				inWi.updateMvhsTimePutCheDispatch(null);
				inWi.updateMvhsFetchCheDistance(0L);
				inWi.updateMvhsTimeFetchCheDispatch(null);
				updateMvhsPutChe(inWi, inChe, true);
				updateMvhsFetchChe(inWi, inChe, false);
			}
		} else if (CheOperatingModeEnum.REQUIREHANDLER.equals(opMode) || CheOperatingModeEnum.CRANE.equals(opMode)) {
			WiMoveStageEnum wiMoveStage = inWi.getWiMoveStage();
			// Before carry the crane is the fetch che (kept if already set); at any later stage it
			// overwrites the put che.
			if (wiMoveStage != null &&
					(WiMoveStageEnum.PLANNED.equals(wiMoveStage)
							|| WiMoveStageEnum.CARRY_READY.equals(wiMoveStage))) {
				updateMvhsFetchChe(inWi, inChe, false);
				if (inWi.isMvhsCarryCheSet() &&
						inChe.isAutomatedYardCrane()) {
					// when the carry che is already assigned, the put che details are updated as well
					updateMvhsPutChe(inWi, inChe, true);
				}
			} else {
				updateMvhsPutChe(inWi, inChe, true);
			}
			// Only a handler-requiring che records a carry dispatch time; a plain crane does not.
			if (CheOperatingModeEnum.REQUIREHANDLER.equals(opMode)) {
				inWi.updateMvhsTimeCarryCheDispatch(inChe.getCheTimeDispatch());
			}
		}
		guessAnticipatedChes(inWi, opMode);
	}

	@Override
	public void updateUtrWiMoveHistoryDistances(@NotNull WorkInstruction inWi, @NotNull Che inUtrChe) {

		// Non-UTR ches are logged and skipped with no move history change.
		if (!inUtrChe.isUtrChe()) {
			LOGGER.debug(inUtrChe.toString() + "  is not a UTR che, not updating the move distances for " + inWi.describeWi());
			return;
		}
		// ITV_RECEIVE is passed because it is neither ITV_DELIVER nor QC_MOVE, so the distances
		// are always written for a UTR.
		updateWiMoveHistoryDistances(inWi, inUtrChe, WaMovePurposeEnum.ITV_RECEIVE);
	}

	private void updateWiMoveHistoryDistances(@NotNull WorkInstruction inWi, @NotNull Che inChe, WaMovePurposeEnum inMovePurpose) {

		LocPosition cheLastKnownLocPos = inChe.getCheLastKnownLocPos();
		LocPosition wiOrigin = inWi.getWiFromPosition();
		LocPosition wiDestination = inWi.getWiToPosition();

		//if it is a QC move or an ITV delivery, then the move distances are not updated.
		if (WaMovePurposeEnum.ITV_DELIVER != inMovePurpose && WaMovePurposeEnum.QC_MOVE != inMovePurpose) {
			inWi.updateMvhsDistToStart(getDistanceBetween(inWi, inChe, cheLastKnownLocPos, wiOrigin));
			inWi.updateMvhsDistOfCarry(getDistanceBetween(inWi, inChe, wiOrigin, wiDestination));
		}
	}

	/**
	 * With inOverwrite false an existing put che row is left unchanged; with true it is replaced.
	 */
	private void updateMvhsPutChe(@NotNull WorkInstruction inWi, @NotNull Che inChe, boolean inOverwrite) {
		// If not overwriting, return out if the row is already set.
		if (!inOverwrite && inWi.isMvhsPutCheSet()) {
			return;
		}
		// Set the values.
		inWi.updateMvhsPutCheId(inChe.getCheShortName());
		inWi.updateMvhsPutCheIndex(inChe.getCheId());
		inWi.updateMvhsTimePutCheDispatch(inChe.getCheTimeDispatch());
	}

	/**
	 * With inOverwrite false an existing fetch che row is left unchanged; with true it is
	 * replaced.
	 */
	private void updateMvhsFetchChe(@NotNull WorkInstruction inWi, Che inChe, boolean inOverwrite) {
		// If not overwriting, return out if the row is already set.
		if (!inOverwrite && inWi.isMvhsFetchCheSet()) {
			return;
		}
		// Set the values.
		inWi.updateMvhsFetchCheId(inChe.getCheShortName());
		inWi.updateMvhsFetchCheIndex(inChe.getCheId());
		inWi.updateMvhsTimeFetchCheDispatch(inChe.getCheTimeDispatch());
	}

	/**
	 * Keeps an earlier fetch che unless it is the crane that was dispatched before this call. With
	 * fetch index C1, previous che C1 and new che C2, the fetch becomes C2; with fetch C1 and
	 * previous C3 (or no previous che), C1 is kept.
	 */
	private void updateMvhsFetchChe(@NotNull WorkInstruction inWi, Che inChe, @Nullable Che inPrevChe) {
		//turning point in terms of move history - we latch on the old crane id until the fetch che is reset to be the new crane
		// i.e. in cases where some logic previously predispatched and now we are ready to carry.
		if (inWi.isMvhsFetchCheSet() && (inPrevChe == null || !inWi.getMvhsFetchCheIndex().equals(inPrevChe.getCheId()))) {
			return;
		}
		inWi.updateMvhsFetchCheId(inChe.getCheShortName());
		inWi.updateMvhsFetchCheIndex(inChe.getCheId());
		inWi.updateMvhsTimeFetchCheDispatch(inChe.getCheTimeDispatch());
	}

}
