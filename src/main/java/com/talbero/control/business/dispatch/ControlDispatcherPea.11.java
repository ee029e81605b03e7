package com.talbero.control.business.dispatch;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.PositionOnCarriageCalculatorForOutboundAscMove;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.autotruck.AutoTruckTwinDispatchOrderComponent;
import com.talbero.control.business.swap.itvatyc.AutoTruckOutboundMoveSwapStrategy;
import com.talbero.control.business.swap.itvatyc.DefaultItvOutboundMoveSwapStrategy;
import com.talbero.control.business.swap.itvatyc.IItvOutboundMoveSwapStrategy;
import com.talbero.control.business.swap.itvatyc.ItvSwapAtYcConfig;
import com.talbero.control.business.swap.itvatyc.ItvSwapAtYcParams;
import com.talbero.control.esb.autodb.util.DoorDirectionCommon;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher {

	private static final List<PropertyKey> SOFT_DV_ERRORS = new ArrayList<PropertyKey>();
	static {
		SOFT_DV_ERRORS.add(ControlPropertyKeys.DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE);
		SOFT_DV_ERRORS.add(ControlPropertyKeys.DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED);
		SOFT_DV_ERRORS.add(ControlPropertyKeys.DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN);
	}


	private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

	/**
	 * Sets the door direction of the outbound ASC WI from the door direction of its UFV,
	 * reversing it when the source and destination blocks face different directions.
	 *
	 */
	private void setDoorDirectionForOutboundAscMoves(@NotNull WorkInstruction inAscWi) {
		UnitFacilityVisit ufv = inAscWi.getWiUfv();
		DoorDirectionEnum ufvDoorDirection = ufv.getUfvDoorDirection();
		// Null, UNKNOWN and ANY cannot be carried over to the WI, so the method returns without
		// changing or saving it.
		if (ufvDoorDirection == null || DoorDirectionEnum.UNKNOWN.equals(ufvDoorDirection) ||
				DoorDirectionEnum.ANY.equals(ufvDoorDirection)) {
			LOGGER.warn("Unable to update the DoorDirection for " + inAscWi + " since Ufv has invalid DoorDirection : " + ufvDoorDirection);
			return;
		}
		DoorDirectionEnum transferWiDoorDirectionToSet = ufvDoorDirection;

		//For source/destination Blocks in different directions, reverse the door direction from what UFV has calculated.
		if (!InventoryControlUtils.isCardinalDoorDirection(ufvDoorDirection)) {
			//Don't set non-trivial door direction for moves to Protected Yard Positions
			LocPosition origWiToPos = inAscWi.getWiToPosition();
			// The to-position must be set here; the assert checks this only when assertions are
			// enabled, and the next line dereferences it either way.
			assert origWiToPos != null;
			// Moves to a protected yard position keep the UFV direction as it is, and so do
			// cardinal UFV directions.
			if(!origWiToPos.isProtectedYardPosition()){
				LocPosition origWiFromPos = inAscWi.getWiFromPosition();
				if (origWiFromPos != null) {
					StackBlock fromPosBlock = AscSchedulerUtils.getOwningBlock(origWiFromPos.getPosBin());
					StackBlock toPosBlock = AscSchedulerUtils.getOwningBlock(origWiToPos.getPosBin());
					if (fromPosBlock != null && toPosBlock != null) {
						CompassDirectionEnum fromPosBlockDirection = fromPosBlock.getStkblkDirection();
						CompassDirectionEnum toPosBlockDirection = toPosBlock.getStkblkDirection();
						// The UFV direction is reversed only when both owning blocks and both
						// block directions are known and differ. A missing from-position, block or
						// direction keeps the UFV direction unchanged.
						if (fromPosBlockDirection != null && toPosBlockDirection != null && !fromPosBlockDirection.equals(toPosBlockDirection)) {
							transferWiDoorDirectionToSet= DoorDirectionCommon.getOppositeDoorDirectionForNonCompassDirection(ufvDoorDirection);
						}
					}
				}
			}
		}

		// The WI is updated and saved even when the new direction equals the current one.
		LOGGER.info("updating " + inAscWi + " door direction from " + inAscWi.getWiDoorDirection() + " to " + transferWiDoorDirectionToSet);
		inAscWi.updateWiDoorDirection(transferWiDoorDirectionToSet);
		HibernateApi.getInstance().saveOrUpdate(inAscWi);
	}




	protected PositionOnCarriageCalculatorForOutboundAscMove getPositionOnCarriageCalculatorForOutboundAscMove() {
		return new PositionOnCarriageCalculatorForOutboundAscMove();
	}

	@Override
	public void cancelPendingWaForChe(@NotNull Che inChe, @Nullable String inCancelReason) throws BizViolation {
		// Each pending WA gets its own cancel request, so a failure on one stops the remaining
		// ones from being cancelled.
		List<WorkAssignment> pendingWAsForChe = getControlFinder().findPendingWAsForChe(inChe);
		for (WorkAssignment wa : pendingWAsForChe) {
			//Clear ITV scheduling fields on the WI(s)
			List<WorkInstruction> wis = ControlUtils.listWisForWa(wa);
			for (WorkInstruction wi : wis) {
				// Scheduling fields are cleared only for ITVs, but the WA is cancelled whatever
				// the CHE kind.
				if (inChe.isItv()) {
					ControlUtils.clearWiItvSchedulingFields(wi);
				}
			}
			//Cancel the WA
			requestDispatchCancel(wa, inCancelReason);
		}
	}

	/**
	 * Evict ITV from its lane to a nearby ITV buffer or a transfer zone.
	 *
	 * @param inItv - ITV to evict
	 * @return Work Assignment for ITV eviction
	 * @throws BizViolation - if occurs
	 */
	@Override
	public WorkAssignment evictItvToNearbyTransferZone(@NotNull Che inItv) throws BizViolation {
		LocPosition locPosition = inItv.getCheLastKnownLocPos();
		if (locPosition != null && locPosition.getPosBin() != null) {
			WorkAssignment repositionWa = null;
			AbstractBin tzBlockBin = locPosition.getPosBin().findAncestorBinAtLevel(2L);

			List<Serializable> nearbyTzList = TransferZoneAssociation.findNearbyTransferZonesInSameGroup(tzBlockBin);
			// With no nearby transfer zone, or no parking solution among them, eviction falls back
			// to a nearby ITV buffer.
			if (nearbyTzList.isEmpty()) {
				LOGGER.debug("No nearby TZ found, attempting to evict ITV to nearby PB:" + inItv.getCheShortName());
				repositionWa = preDispatchItvRepositioningToNearbyBufferFor(inItv, false);
			} else {
				IOptionalProperties properties = new BasicOptionalProperties();
				properties.setOptionalProperty("checkCurrentLocation", false);
				LocPosition pbPos = getControlManager().findParkingSolution(inItv.getCheGkey(), nearbyTzList, properties);
				if (pbPos!= null) {
					repositionWa = preDispatchDrivingMove(new CheDriveAssignment(pbPos, DriveInstructionTypeEnum.REPOSITION), inItv.getCheGkey(), ArgoUtils.timeNow());
					if (repositionWa != null && LOGGER.isDebugEnabled()) LOGGER.debug("Pre-dispatched parking move: " + repositionWa.describeWa());
				} else {
					LOGGER.debug("Could not evict to nearby TZ, attempting to evict ITV to nearby PB:" + inItv.getCheShortName());
					repositionWa = preDispatchItvRepositioningToNearbyBufferFor(inItv, false);
				}
			}
			// The WA may be null if neither the parking move nor the buffer repositioning produced
			// one.
			return repositionWa;
		}
		LOGGER.warn("Cannot evict ITV, last known position is null for " + inItv.getCheShortName());
		// Without a last known position or bin there is nothing to evict from, so null is
		// returned.
		return null;
	}

	/**
	 * Set Auto Truck position on Che for the outbound WI of an ITV receive move whose source is a transfer point.
	 * Do nothing if WA is not ITV receive.
	 *
	 */
	static void setAutoTruckPosOnCheForOutboundWi(@NotNull WorkAssignment inWa, @NotNull WorkInstruction inWi) {

		// Only ITV receive WAs whose WI starts at a transfer zone get a slot; every other case
		// returns without saving.
		if (!WaMovePurposeEnum.ITV_RECEIVE.equals(inWa.getWorkassignmentMovePurposeEnum())) {
			LOGGER.trace("Not " + WaMovePurposeEnum.ITV_RECEIVE + " hence skipping setting position on truck for " + inWa.describeWa());
			return;
		}

		if (inWi.getWiFromPosition() == null || !inWi.getWiFromPosition().isTransferZone()) {
			LOGGER.trace("From position not a valid TP position, hence skipping setting Pos on Truck for " + inWi.describeWi());
			return;
		}

		// The slot is written on the position of the previous WI, the outbound leg, and not on the
		// given receive WI.
		WorkInstruction outboundWi = inWi.getPreviousWorkInstruction();
		if (outboundWi == null) {
			LOGGER.trace("outboundWi is null, hence skipping updating slot on carriage for " + inWi.describeWi());
			return;
		}
		Che itvChe = inWa.getWorkassignmentChe();
		AutoTruckTwinDispatchOrderComponent autoTruckOrderComponent = new AutoTruckTwinDispatchOrderComponent(inWi, itvChe);
		Integer posOnTruck = autoTruckOrderComponent.calculatePosOnTruckForOutboundMoves();
		// With no slot calculated, any slot already on the outbound WI is kept.
		if (posOnTruck == null) {
			LOGGER.warn("calculatePosOnTruckForOutboundMoves: returned slot[" + posOnTruck + "] for " + inWi.describeWi() +
					". Not setting posSlotOnCarriage for " + outboundWi.describeWi());
			return;
		}
		// This path saves the outbound WI explicitly. setSlotPositionOnCarriage only updates the
		// to-position and does not save it.
		outboundWi.getWiPosition().setPosSlotOnCarriage(posOnTruck.toString());
		HibernateApi.getInstance().save(outboundWi);
	}


	private void setSlotPositionOnCarriage(@NotNull WorkInstruction inWi) throws BizViolation {

		WorkInstruction itvWi = inWi.getNextWorkInstruction();
		// Auto-truck legs get their slot from setAutoTruckPosOnCheForOutboundWi, and this
		// calculator must not overwrite it.
		if (itvWi != null && itvWi.isAutoTruckWorkInstruction()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("The position slot on carriage is set during the auto truck dispatch for " + inWi.describeWi());
			}
			return;
		}

		// Obtained through an overridable factory so subclasses can supply another calculator.
		PositionOnCarriageCalculatorForOutboundAscMove onCarriageCalculator = getPositionOnCarriageCalculatorForOutboundAscMove();
		onCarriageCalculator.setAscWi(inWi);

		Integer slot = onCarriageCalculator.calculateSlotPositionOnCarriage();

		if (slot == null) {
			LOGGER.warn("calculate slot position on carriage/chassis returned slot[" + slot + "] for outbound " + inWi.describeWi() +
					". Not setting posSlotOnCarriage for work instruction's to position.");
			return;
		}

		LOGGER.info("Updating position slot on carriage as " + slot + " for " + inWi.describeWi());

		LocPosition toPosition = inWi.getWiToPosition();
		// The to-position is dereferenced without a null check, so outbound WIs reaching this
		// point must have one.
		toPosition.updatePosSlotOnCarriage(slot.toString());
	}

	/**
	 * For AutoShuttles, if the AutoShuttle started a Dwell and was Aborted past the PNR, the ASH is in a
	 * state where it has to finish the Dwell actions before it is dispatched a new Work Assignment
	 *
	 * @param inChe ASH chassis that went ahead with the Dwell but was manually ABORTED past the PNR
	 * @return as described above
	 */
	private boolean isCheAutoShuttleAbortedPastPnr(@NotNull Che inChe) {
		if (CheKindEnum.ASH.equals(inChe.getCheKindEnum())) {
			//Detect this scenario by finding a pair of Receive and Deliver WAs abandoned, with the chassis still carrying a container
			WaStatusEnum[] pnrStatusEnumsReceive = new WaStatusEnum[]{WaStatusEnum.ABORTED};
			WaStatusEnum[] pnrStatusEnumsDeliver = new WaStatusEnum[]{WaStatusEnum.PENDING_REJECTION, WaStatusEnum.REJECTED};
			try {
				Serializable[] waReceive = getControlFinder().findWorkAssignmentKeyForChe(inChe, pnrStatusEnumsReceive, WaMovePurposeEnum.ITV_RECEIVE);
				Serializable[] waDeliver = getControlFinder().findWorkAssignmentKeyForChe(inChe, pnrStatusEnumsDeliver, WaMovePurposeEnum.ITV_DELIVER);
				// A post-PNR abort needs at least one aborted receive WA and as many rejected or
				// pending-rejection deliver WAs. Counts of 1 and 2 do not match.
				if (waReceive.length > 0 && waDeliver.length > 0 && waReceive.length == waDeliver.length) {
					//Still carrying the container
					List<WorkInstruction> wisCarriedByChe = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inChe);
					// A null or empty list means the chassis carries nothing, so the ASH is not
					// treated as post-PNR.
					if (wisCarriedByChe != null && !wisCarriedByChe.isEmpty()) {
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Considering Che " + inChe + " to be a postPnRAutoShuttle with " + wisCarriedByChe.get(0).describeWi());
						return true; //the ASH is in post PNR state
					}
				}
			} catch (BizViolation inBizViolation) {
				// A lookup failure is treated as not post-PNR, so the ASH stays eligible for new
				// work.
				LOGGER.warn("Exception checking Pnr status on abort for " + inChe, inBizViolation);
				return false;
			}
		}
		return false;
	}

	private void updateWorkQueueForAscMovesIfNecessary(@NotNull WorkInstruction inWi, WaMovePurposeEnum inWaMovePurposeEnum) {
		if (AscMove.isIntrastack(inWaMovePurposeEnum)) {
			WorkQueue wq = inWi.getWiWorkQueue();
			String newWq = WorkQueue.getBackgroundWqName();
			// Only intrastack moves not already in the background queue are moved to it; other
			// moves keep their queue. The current queue is assumed non-null.
			if (!newWq.equals(wq.getWqName())) {
				WorkQueue backgroundQueue = WorkQueue.findWorkQueue(newWq);
				inWi.updateWiWorkQueue(backgroundQueue);
			}
		}
	}


	public void swapCandidateWiWithItvWaIfNecessary(@NotNull Che inChe, @NotNull WorkInstruction inOutboundWi,
	                                                @NotNull WaMovePurposeEnum inWaMovePurposeEnum) {
		// The chosen strategy decides for itself whether the swap applies, so this call may change
		// nothing.
		IItvOutboundMoveSwapStrategy itvSwapStrategy = getItvOutboundMoveSwapStrategy(inChe, inOutboundWi, inWaMovePurposeEnum);
		itvSwapStrategy.initiateSwapIfEligible();
	}

	/**
	 * Are the TT of both sides eligible for swap.
	 * @param inWi - Outbound WI
	 * @param inParkedItv - the parked ITV at TZ
	 * @param inDispatchedItv - the dispatched ITV by SmartBlock
	 * @return false if either UTR cannot participate in a swap, true otherwise
	 */
	@Override
	public boolean areUtrSwappableForMove(@NotNull WorkInstruction inWi, @NotNull Che inParkedItv, @NotNull Che inDispatchedItv) throws BizViolation {
		// The swap is refused only when the related WI is a UTR WI and either UTR fails
		// canUtrParticipateInSwap. If no related ITV WI is found, it is allowed.
		boolean allowSwap = true;
		WorkInstruction utrWi = getControlFinder().findRelatedItvWi(inWi);
		if (utrWi != null && ControlUtils.isUtrWorkInstruction(utrWi)) {
			LOGGER.debug(String.format("Parked UTR (%s) is different from the dispatched UTR (%s) for (%s) ", inParkedItv, inDispatchedItv, utrWi.describeWi()));
			// The dispatched UTR is checked first, so the parked UTR is not queried when the
			// dispatched one already refuses.
			if(!canUtrParticipateInSwap(inDispatchedItv)){
				LOGGER.info(String.format("areUtrSwappableForMove TT swap: not allowed for (%s) ", inDispatchedItv));
				return false;
			}
			if(!canUtrParticipateInSwap(inParkedItv)){
				LOGGER.info(String.format("areUtrSwappableForMove TT swap: not allowed for (%s) ", inParkedItv));
				return false;
			}
			LOGGER.debug(String.format("areUtrSwappableForMove TT swap: is not required for (%s) as the dispatched UTR (%s) is found at the TP and ASC will be dispatched and place the container on (%s) ",
					utrWi.describeWi(), inParkedItv, inParkedItv));
		} else {
			LOGGER.debug(String.format("areUtrSwappableForMove TT swap: Could not find the related UTR Wi for (%s) allowing swap with UTR (%s)", inWi.describeWi(), inParkedItv));
		}
		return allowSwap;
	}

	public boolean canUtrParticipateInSwap(Che inUtrChe) {
		boolean swapAllowed = true;
		List<WorkAssignment> utrWaList = getControlFinder().findActiveWAsForChe(inUtrChe, WaMovePurposeEnum.UNKNOWN);
		List<WorkInstruction> victimWiList = new ArrayList<>();
		if (!utrWaList.isEmpty()) {
			// Only the first active WA found is inspected. With no active WA the list stays empty
			// and the swap is allowed.
			victimWiList = getControlFinder().findWisForWaOrWaChe(utrWaList.get(0));
		}
		for (WorkInstruction wi : victimWiList) {
			WorkInstruction theAscWi = getControlFinder().findRelatedAscWi(wi);
			// A twin WI without an ASC WI does not block the swap.
			if(theAscWi == null){
				LOGGER.info("canUtrParticipateInSwap TT swap: No ASC WI found for " + wi.describeWi() + "possibly not dispatched yet ");
				continue;
			}
			WorkAssignment ascWa = theAscWi.getWiCheWorkAssignment();
			// A pending-rejection ASC WA alone does not block the swap. The dispatch-state flag on
			// the ASC WI or any other active WA status does.
			if(theAscWi.getWiEcStateDispatch() ||
					(ascWa != null && WorkAssignment.ACTIVE_WA_STATUSES_EXCLUDE_PENDING_REJECTION.contains(ascWa.getWorkassignmentStatusEnum()))){
				LOGGER.debug(String.format("canUtrParticipateInSwap TT swap: Swap is not allowed for (%s), ASC is already dispatched to one of the twin", theAscWi.describeWiInclDispatchStateInfo()));
				swapAllowed = false;
				// The first blocking WI decides the result, so the remaining WIs are not checked.
				break;
			}
		}

		if(swapAllowed){
			LOGGER.info("canUtrParticipateInSwap TT swap: Allowing Swap " + inUtrChe);
		}

		return swapAllowed;
	}

	@NotNull
	private IItvOutboundMoveSwapStrategy getItvOutboundMoveSwapStrategy(@NotNull Che inChe, @NotNull WorkInstruction inOutboundWi,
	                                                                    @NotNull WaMovePurposeEnum inWaMovePurposeEnum) {
		WorkInstruction itvWi = getControlFinder().findRelatedItvWi(inOutboundWi);
		ItvSwapAtYcParams itvSwapAtYcParams = new ItvSwapAtYcParams(inChe, inOutboundWi, itvWi, inWaMovePurposeEnum);
		// Auto-truck legs use the auto-truck swap strategy with its own config; every other case,
		// including a missing ITV WI, uses the default strategy.
		if (itvWi != null && itvWi.isAutoTruckWorkInstruction()) {
			return new AutoTruckOutboundMoveSwapStrategy(itvSwapAtYcParams, new ItvSwapAtYcConfig());
		} else {
			return new DefaultItvOutboundMoveSwapStrategy(itvSwapAtYcParams);
		}
	}
}
