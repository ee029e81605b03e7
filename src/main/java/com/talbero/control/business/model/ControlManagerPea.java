package com.talbero.control.business.model;
import com.google.common.collect.Lists;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.autotruck.AutoTruckTwinDispatchOrderComponent;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.vessel.business.operation.CellStack;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {

	private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);

	private static final String CONFIGERROR_MSG_TEMPLATE = "returning WQ(%s) as unconfigured because %s";


	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isPos1FwdOnVessel(@NotNull LocPosition inVesselPos1, @NotNull LocPosition inVesselPos2) {
		AbstractBin bin1 = inVesselPos1.getPosBin();
		// A missing bin or one that is not a cell stack is logged and answered false instead of
		// throwing.
		if (bin1 == null || !AbstractBin.isBinInstanceOf(bin1, CellStack.class)) {
			LOGGER.error("isPos1FwdOnVessel() inVesselPos1 pos bin is not useable - " + inVesselPos1);
			return false;
		}

		AbstractBin bin2 = inVesselPos2.getPosBin();
		if (bin2 == null || !AbstractBin.isBinInstanceOf(bin2, CellStack.class)) {
			LOGGER.error("isPos1FwdOnVessel() inVesselPos2 pos bin is not useable - " + inVesselPos2);
			return false;
		}

		AbstractSection sect1 = (AbstractSection) HibernateApi.getInstance().load(AbstractSection.class, bin1.getAbnParentBin().getAbnGkey());
		AbstractSection sect2 = (AbstractSection) HibernateApi.getInstance().load(AbstractSection.class, bin2.getAbnParentBin().getAbnGkey());
		// Forward means the parent section has a lower row index. Equal rows give false.
		return (sect1.getAsnRowIndex() < sect2.getAsnRowIndex());
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public void repairItvDispatchOrderForLinkedWis(@NotNull WorkAssignment inWorkAssignment) {
		List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
		Che itvChe = inWorkAssignment.getWorkassignmentChe();

		if (itvChe != null && itvChe.isAutoTruck()) {
			// Auto trucks are repaired only as a twin. With fewer than two WIs nothing changes,
			// and only the first two WIs are passed on.
			if (wis.size() > 1) {
				AutoTruckTwinDispatchOrderComponent dispatchOrderComponent =
						new AutoTruckTwinDispatchOrderComponent(wis.get(0), wis.get(1));
				dispatchOrderComponent.updateTwinDispatchOrder();
			}
		} else {
			for (WorkInstruction wi : wis) {
				// Orders start at size - 1, so with two WIs the orders are 1 and 2, and with three
				// they are 2, 3 and 4. lastIndexOf gives a repeated WI the order of its last
				// position.
				Long newOrder = new Long(wis.lastIndexOf(wi) + wis.size() - 1);

				if (LOGGER.isInfoEnabled()) {
					JobExecutionOrderEnum newEnumOrder = AbstractJobExecutionOrderEnum.convertFrom(newOrder);
					JobExecutionOrderEnum oldEnumOrder = AbstractJobExecutionOrderEnum.convertFrom(wi.getWiItvDispatchOrder());

					LOGGER.info("discharge swap: repaired ITV dispatch order for " + wi.describeWi() + " from " + oldEnumOrder + " to " + newEnumOrder);
				}

				wi.updateWiItvDispatchOrder(newOrder);
				HibernateApi.getInstance().saveOrUpdate(wi);
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	@Nullable
	public WorkInstruction findOrCreateWIForCheUnitAssignment(@NotNull final CheUnitAssignment inCheUnitAssignment, @NotNull final Che inChe, final boolean inConsiderTwinDoorDirections) throws BizViolation {
		Long uyvGkey = (Long) inCheUnitAssignment.getUyvGkey();
		UnitYardVisit uyv = (UnitYardVisit) HibernateApi.getInstance().get(UnitYardVisit.class, uyvGkey);
		if (uyv == null) {
			throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__UYV_NOT_IN_DATABASE, null, inChe.toString(), uyvGkey);
		}

		final WorkInstruction wiMatchedToDest = findOrCreateWiMatchedToCheUnitAssignmentDest(inCheUnitAssignment, inChe.toString());
		WorkInstruction dispatchableWi = wiMatchedToDest;

		// Persist work instruction before TZ decking
		HibernateApi.getInstance().flush();

		final WorkInstruction wiForTzDecking = this.getWiInChainThatRequiresTzDecking(wiMatchedToDest);
		if (wiForTzDecking != null) {
			TransferZoneRedeckingPreference redeckPreference = inCheUnitAssignment.getRedeckPreference();

			// All three checks must pass for decking. Each later check runs only while the earlier
			// ones still hold.
			boolean requiresTzDecking = dispatchRequiresTzAccess(inChe, wiForTzDecking);
			requiresTzDecking = requiresTzDecking && !dispatchToOtherCheIncompatibleWithTzDecking(inChe, wiForTzDecking);
			requiresTzDecking = requiresTzDecking && ControlUtils.tzRedeckingPreferenceRequiresDecking(redeckPreference, wiForTzDecking, inCheUnitAssignment.getPreferableTransferType());

			if (requiresTzDecking) {
				LOGGER.debug("Identifying correct WI for [" + inChe + ", " + wiForTzDecking.describeWi() + "]");
				Collection<QueueJob> updatedReservations = this.transferZoneDeck(wiForTzDecking, inChe, inCheUnitAssignment, inConsiderTwinDoorDirections);
				// A null result means no TZ WIs were found or created. The caller gets null
				// instead of an exception, which is why this method is @Nullable.
				if (updatedReservations == null) {
					return null;
				}
			} else {
				// we aren't going to create a tz move, so at least set the lockPosn for shuffle decking.
				TransferZoneDeckerUtils.setTzDeckingLockForLocPosition(wiForTzDecking.getWiToPosition());
				LOGGER.debug("No TZ Decking is required [" + wiMatchedToDest.describeWi() + "]");
			}

			// Decking may have created or changed WIs in the chain, so the dispatchable WI is
			// looked up again instead of reusing wiMatchedToDest.
			dispatchableWi = findWorkInstructionDispatchableToChe(wiMatchedToDest, inChe); // de-stale
			// Only when no decking was attempted does a failed lookup fall back to the destination
			// WI. After decking, a null result ends in the NO_VALID_WI_FOUND_TO_DISPATCH violation
			// below.
			if (!requiresTzDecking && dispatchableWi == null) {
				// Without decking, fall back to the WI matched to the destination
				dispatchableWi = wiMatchedToDest;
			}
		}

		if (dispatchableWi == null) {
			throw BizViolation.create(ControlPropertyKeys.NO_VALID_WI_FOUND_TO_DISPATCH, null, uyv.getUyvUfv(), inChe.toString());
		}

		return dispatchableWi;
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	@Nullable
	public WorkInstruction findOrCreateWIForCheUnitAssignment(@NotNull final CheUnitAssignment inCheUnitAssignment, @NotNull final Che inChe) throws BizViolation {
		// This overload always considers twin door directions.
		return findOrCreateWIForCheUnitAssignment(inCheUnitAssignment, inChe, true);

	}

	//-----------------------------------------------------------------------------------------------------------------------
	@NotNull
	WorkInstruction findOrCreateWiMatchedToCheUnitAssignmentDest(@NotNull CheUnitAssignment inCheUnitAssignment, @NotNull String inCheDescr) throws BizViolation {
		LocPosition destination = inCheUnitAssignment.getDestination();
		if (destination == null) {
			throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__NULL_DESTINATION, null, inCheDescr);
		}

		LOGGER.debug("Attempting to find or create a work instruction with a che unit assignment [" + inCheUnitAssignment.describeUnitAssignment() + "]");

		final UnitYardVisit uyv = (UnitYardVisit) HibernateApi.getInstance().get(UnitYardVisit.class, inCheUnitAssignment.getUyvGkey());

		WorkInstruction wiMatchedToDest = null;
		// An existing WI is reused only for a TZ destination, and only when the unit's next WI is
		// a delivery to a TZ block.
		if (destination.isTransferZone()) {
			WorkInstruction nextActiveWi = uyv.getNextWorkInstruction();
			if (isDeliveryPlannedToTz(nextActiveWi)) {
				// if the next WI is to the TZ, use it.
				wiMatchedToDest = nextActiveWi;
			}
		}

		// Otherwise find or create a WI to the destination in the dispatch work queue
		if (wiMatchedToDest == null) {
			WorkQueue wq = findOrCreateWorkQueueForDispatch(inCheUnitAssignment, uyv);
			LOGGER.debug("The work instruction will be added to the work queue " + wq.getWqName());
			// The new WI is sequenced after the WIs already in the queue.
			wiMatchedToDest = WorkInstruction.findOrCreateWorkInstructionToPosition(uyv, destination, null, wq, wq.getNextSequenceNbrForNewWi(), inCheUnitAssignment.getYardShiftTargetWiGkey(), true);
		}

		return wiMatchedToDest;
	}

	//-----------------------------------------------------------------------------------------------------------------------
	private boolean isDeliveryPlannedToTz(WorkInstruction inNextActiveWi) {
		return inNextActiveWi != null
				&& WiMoveKindEnum.Delivery.equals(inNextActiveWi.getWiMoveKind())
				&& ((IArgoYardUtils) Roastery.getBean("argoYardUtils")).isBlockTransferZone(inNextActiveWi.getWiPosition().getPosBin());
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public WorkInstruction getWiInChainThatRequiresTzDecking(@NotNull final WorkInstruction inWi) {

		// Null input yields null despite the @NotNull annotation.
		if (inWi == null) return null;

		final UnitYardVisit uyv = inWi.getWiUyv();

		WorkInstruction wiToBeTzDecked = inWi;
		// For an ITV inbound transfer the given WI is always the one to deck. Otherwise a
		// still-open previous WI at the TZ takes its place.
		if (!TransferZoneDeckerUtils.isItvInboundTransfer(uyv)) {
			WorkInstruction prevWi = inWi.getPreviousWorkInstruction();
			if (prevWi != null) {
				// Once the previous move is complete, the unit's last known position is used,
				// because the planned position of a finished WI may no longer be where the unit
				// is.
				LocPosition prevPosition = prevWi.isWiMoveComplete() ? inWi.getWiUfv().getUfvLastKnownPosition() : prevWi.getWiPosition();
				if (prevPosition.isTransferZone()) {
					if (prevWi.isWiMoveComplete()) {
						// Outbound case: the previous WI at the TZ is already complete
						LOGGER.info(inWi.describeWi() + ": Outbound case. None of WIs in chain require decking yet.");
						return null;
					} else {
						wiToBeTzDecked = prevWi;
					}
				}
			}
		}

		// A discharge still at the apron or back reach and not being carried needs no decking yet
		WiMoveKindEnum moveKind = wiToBeTzDecked.getWiMoveKind();
		// A discharge still at the apron or back reach, and not being carried, needs no decking
		// yet, so the chain yields null.
		if (WiMoveKindEnum.VeslDisch.equals(moveKind)) {
			LocPosition fromPos = wiToBeTzDecked.getWiFromPosition();
			if (fromPos != null && (fromPos.isApron() || fromPos.isBackReach()) && !wiToBeTzDecked.isBeingCarried()) {
				LOGGER.info(wiToBeTzDecked.describeWi() + ": At Apron not being carried (" + wiToBeTzDecked.getWiMoveStage().getName() + "). So no WIs in chain require decking yet.");
				return null;
			}
		}

		return wiToBeTzDecked;
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@NotNull
	private WorkQueue findOrCreateWorkQueueForDispatch(@NotNull CheUnitAssignment inCheUnitAssignment, @NotNull UnitYardVisit inUyv) {
		String wqName = inCheUnitAssignment.getWorkQueueName();
		if (wqName == null) {
			// Assignments without a queue name go to the background work queue.
			wqName = WorkQueue.getBackgroundWqName();
		}
		return WorkQueue.findOrCreateWorkQueue(inUyv.getUyvYard().getYrdGkey(), wqName);
	}


	//-----------------------------------------------------------------------------------------------------------------------
	private EcEvent createEcEventForDriveInstruction(@NotNull DriveInstruction inDriveInstruction,
			@NotNull String inEceventTypeDescription,
			@Nullable  Date inEventTime,
			@NotNull   WorkAssignment inWorkAssignment,
			@Nullable  String inUnitReference,
			@Nullable  String inTransactionId,
			@Nullable  LocPosition inPosition,
			boolean inIsTwinMove,
			@Nullable String inTrolleyType,
			boolean inSuppressDuplicates) {

		Che che = inWorkAssignment.getWorkassignmentChe();
		Long waGkey = inWorkAssignment.getWorkassignmentGkey();
		String waId = inWorkAssignment.getWorkassignmentIdentifier();
		String moveKind = null;
		String wqName = null;
		String powName = null;

		// Tasks starting at a vessel position get the discharge move kind
		LocPosition diPosition = inDriveInstruction.getDiPosition();
		// Only drive instructions at a vessel position get a move kind. All others leave it null.
		if (diPosition != null && diPosition.isVesselPosition()) {
			moveKind = WiMoveKindEnum.VeslDisch.getName();
		}

		WorkQueue wq = inDriveInstruction.getDiWorkQueue();
		if (wq != null) {
			wqName = wq.getWqName();
			// The point of work comes from the queue's work shift. Without one, the event carries
			// no point-of-work name.
			PointOfWork pow = wq.getWqPowViaWorkShift();
			if (pow != null) {
				powName = pow.getPointofworkName();
			}
		}

		return EcEvent.create(inEceventTypeDescription,
				inEventTime,
				che,
				null,
				wqName,
				powName,
				moveKind,
				inIsTwinMove,
				waGkey,
				waId,
				inUnitReference,
				inTransactionId,
				inPosition,
				inTrolleyType,
				inSuppressDuplicates);
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@Nullable
	private Collection<QueueJob> transferZoneDeck(@NotNull final WorkInstruction inWorkInstruction, @NotNull final Che inChe, @NotNull final CheUnitAssignment inCheUnitAssignment, final boolean inConsiderTwinDoorDirections) throws BizViolation {
		// The list holds only this WI, so the che search below looks at a single work assignment.
		final List<WorkInstruction> wiList = Lists.newArrayList(inWorkInstruction);
		QueueJob queueJob = findQueueJob(inWorkInstruction, Arrays.asList(inWorkInstruction.getPrimaryKey()));

		List<StackBlock> preferredTzBlocksForDecking = findPreferredTzBlocksForWi(inWorkInstruction);
		Collection<QueueJob> updatedReservations = new ArrayList<>();
		// A WI not ready for decking leaves the collection empty but non-null, so the caller
		// continues to the dispatchable lookup.
		if (isWiReadyForTzDecking(inWorkInstruction)) {
			LocPosition anchorPos = TransferZoneDeckerUtils.getPositionForTzDecking(inWorkInstruction);
			AbstractBin anchorBin = null;
			if (anchorPos != null) {
				anchorBin = anchorPos.getPosBin();
				// A rail position may have no bin of its own, so the railcar visit's bin is used
				// as the anchor.
				if (anchorBin == null && anchorPos.isRailPosition()) {
					anchorBin = TransferZoneDeckerUtils.getRailcarVisitPositionBin(anchorPos);
				}
			}

			Serializable anchorBinKey = (anchorBin != null) ? anchorBin.getAbnGkey() : null;

			// For a non-ITV che, decking is done for the che of the first ITV work assignment found
			Che theAhtForDecking = inChe;
			if (!inChe.isItv()) {
				theAhtForDecking = null;
				for (WorkInstruction wi : wiList) {
					WorkAssignment wa = wi.getWiItvWorkAssignment();
					if (wa != null) {
						Che agvForWi = wa.getWorkassignmentChe();
						if (agvForWi != null) {
							theAhtForDecking = agvForWi;
							break;
						}
					}
				}
			}

			// Without an anchor bin no transfer WI is created, and an empty collection is
			// returned.
			if (anchorBin != null) {
				QueueServerClass preferableTransferType = inCheUnitAssignment.getPreferableTransferType();
				List<WorkInstruction> tzWis = new ArrayList<>();
				tzWis =findOrCreateRequiredTransferWorkInstruction(wiList,
						queueJob != null ? queueJob.getReservationWindow() : null,
						updatedReservations, anchorBinKey, preferableTransferType,
						preferredTzBlocksForDecking,
						false,
						inCheUnitAssignment.getRedeckPreference(),
						theAhtForDecking,
						queueJob != null ? queueJob.getUrgency() : QueueJob.JobUrgency.NON_URGENT,
						inConsiderTwinDoorDirections);

				if (tzWis == null) {
					LOGGER.debug("Abandoning findOrCreateWIForCheUnitAssignment(), no TZ WIs found/created, " + WorkInstruction.listOfWisAsString(wiList));
					return null;
				}

				// Flushes the new transfer WIs so that later queries in this session see them.
				HibernateApi.getInstance().flush();
			}
		}
		return updatedReservations;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------
	@Nullable
	private QueueJob findQueueJob(@NotNull WorkInstruction inWorkInstruction, @NotNull List<Serializable> inWorkInstructionKeys) {
		QueueJob queueJob = null;
		// The map is keyed by WI primary key. Only the first reservation job for this WI is used.
		List<QueueJob> reservationJobs = findReservationJobsForWorkInstructions(inWorkInstructionKeys, QueueTimeWindow.ValidationOption.SANITY).get(inWorkInstruction.getPrimaryKey());
		if ((reservationJobs != null) && (!reservationJobs.isEmpty())) {
			QueueJob job = reservationJobs.get(0);
			// A null first entry is logged and treated as if no reservation existed.
			if (job == null) {
				LOGGER.error("The reservation time windows function returned results, but the first entry in the map is null [" + inWorkInstruction.describeWi() + "]");
			} else {
				queueJob = job;
				LOGGER.debug("Found at least one reservation time window for the work instruction. Using the first time window returned [" +
						inWorkInstruction.describeWi() + ", " + ControlUtils.describeQueueTimeWindow(queueJob.getReservationWindow()));
			}
		} else {
			LOGGER.debug("Found no reservation time windows for " + inWorkInstruction.describeWi());
		}
		return queueJob;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------
	private List<WorkInstruction> findWorkInstructionsDispatchableToCheKind(@NotNull List<WorkInstruction> inWorkInstructions,
																			final @NotNull CheKindEnum inCheKind,
																			final boolean inBreakAtFirstHit,
																			final boolean inIsAutomatedChe) {
		List<WorkInstruction> dispatchableWis = new ArrayList<>();

		for (WorkInstruction wi : inWorkInstructions) {

			// Completed moves are never dispatchable to any che kind.
			if (wi.isWiMoveComplete()) {
				continue;
			}

			// Only automated ITVs and automated yard cranes can match. Every other kind gets an
			// empty list.
			if (Che.isAutomatedItv(inCheKind, inIsAutomatedChe)) {
				if (ControlUtils.isItvSuitablePlan(wi)) {
					dispatchableWis.add(wi);
				}
			} else if (Che.isYardCrane(inCheKind)) {
				if (inIsAutomatedChe && ControlUtils.isAscSuitablePlan(wi)) {
					dispatchableWis.add(wi);
				}
			}

			// In first-hit mode the list holds at most one WI.
			if (inBreakAtFirstHit && (!dispatchableWis.isEmpty())) {
				break;
			}
		}
		return dispatchableWis;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public List<WorkInstruction> findWorkInstructionsDispatchableToCheKind(
			@NotNull List<WorkInstruction> inWorkInstructions, @NotNull final CheKindEnum inCheKind) {
		// This overload always treats the che as automated.
		return findWorkInstructionsDispatchableToCheKind(inWorkInstructions, inCheKind, false, true);
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public WorkInstruction findWorkInstructionDispatchableToCheKind(
			@NotNull List<WorkInstruction> inWorkInstructions, @NotNull final CheKindEnum inCheKind) {

		List<WorkInstruction> results =
				findWorkInstructionsDispatchableToCheKind(inWorkInstructions, inCheKind, true, true);
		// Returns null when no WI matches.
		return results.isEmpty() ? null : results.get(0);
	}
}
