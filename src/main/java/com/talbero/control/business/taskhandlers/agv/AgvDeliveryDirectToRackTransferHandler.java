/*
 * Tries to redeck the containers an AGV carries onto an empty rack in the same transfer-zone lane,
 * but only when the rack-conversion setting is on and no ASC has been dispatched for them.
 * convertToRackIfNecessary runs a chain of guards; each failing guard logs why and returns false.
 * If all pass, populatePreferredAndAvoidBins splits the block's stacks into same-lane racks and
 * keys to avoid. tryDeckingToRackInSameLane then hands both lists to a
 * TransferZoneWorkInstructionProvider. Apart from its logger the class holds no state, and it
 * looks up finders from the bean registry on each call.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.TwinRelativeDoorDirections;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Handles the DT to first attempt to convert it to Rack TW
 *
 */
public class AgvDeliveryDirectToRackTransferHandler
		implements IAgvDeliveryDirectToRackTransferHandler {
	private static final Logger LOGGER = Logger.getLogger(AgvDeliveryDirectToRackTransferHandler.class);

	/**
	 * Returns true only when the provider produced at least one transfer work instruction; every
	 * early exit returns false.
	 */
	@Override
	public boolean convertToRackIfNecessary(@NotNull final WorkAssignment inWorkAssignment) {
		if (!isConvertFromDiToRackSettingEnabled()) {
			LOGGER.trace(ControlConfig.CONTROL_TRANSFER_TO_RACK_WHEN_NO_ASC_DISPATCHED_FOR_DI_TRANSFER.getConfigRawId() + " is not enabled");
			return false;
		}

		final List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inWorkAssignment.getWorkassignmentChe());
		if (wiList.isEmpty()) {
			LOGGER.warn("No work instructions found for " + inWorkAssignment.describeWa());
			return false;
		}

		// Only the first two work instructions are used; with three or more, the rest are ignored.
		final boolean isTwin = wiList.size() > 1;
		final WorkInstruction wi = wiList.get(0);
		final WorkInstruction twinWi = isTwin ? wiList.get(1) : null;

		final LocPosition wiPos = wi.getWiToPosition();
		final LocPosition twinWiPos = isTwin ? twinWi.getWiToPosition() : null;

		// && binds tighter than ||, so a missing twin position aborts only when there is a twin; a
		// single move needs just its own target position.
		if (wiPos == null || isTwin && twinWiPos == null) {
			LOGGER.warn("Wi position is null - " + inWorkAssignment.describeWa());
			return false;
		}

		final boolean wiPosIsRack = wiPos.isRack();
		// The null guard keeps a single move from reading a twin position it does not have.
		final boolean twinWiPosIsRack = twinWiPos != null && twinWiPos.isRack();

		if (wiPosIsRack || (isTwin && twinWiPosIsRack)) {
			final String msg = String.format("One of the containers being carried by %s is already decked to Rack!", inWorkAssignment.describeWa());
			LOGGER.trace(msg);
			return false;
		}

		// Do not take any steps if the ASC is already dispatched
		if (ControlUtils.isAscDispatched(wiList)) {
			return false;
		}

		// Filled by populatePreferredAndAvoidBins: racksInSameLane gets the rack stacks in the
		// same lane as wiPos, and avoidBinGkeys gets the primary keys of every other stack in that
		// block.
		final List<AbstractBin> racksInSameLane = new ArrayList<AbstractBin>();
		final List<Serializable> avoidBinGkeys = new ArrayList<Serializable>();
		populatePreferredAndAvoidBins(wiPos.getPosBin(), racksInSameLane, avoidBinGkeys);
		if (racksInSameLane.isEmpty()){
			LOGGER.trace("Lane where WI is currently decked has no racks - " + wi.describeWiInclDispatchStateInfo());
			return false;
		}
		// Twins must pass two more checks: a door arrangement consistent with the plan, and both
		// targets in the same block, lane and transfer type as judged by ControlUtils.
		if (isTwin) {
			// A true result means the door arrangement on the AGV disagrees with the planned one,
			// so the pair is rejected.
			if (checkIfDoorDirectionIsSuitableForRackTransfer(wi, twinWi)) {
				LOGGER.trace(String.format("Twins with different door directions, not eligible for rack transfer - %s <> %s", wi.describeWi(), twinWi.describeWi()));
				return false;
			}

			if (ControlUtils.shouldAhtMoveBetweenPositions(wiPos.getPosBin(), twinWiPos.getPosBin())) {
				LOGGER.trace(String.format("Twins are decked to different blocks or lane or transfer type, not eligible for rack transfer - %s <> %s", wi.describeWi(), twinWi.describeWi()));
				return false;
			}
		}

		// Null for a single move, so isRackSuitable judges only the first unit together with the
		// lift's operational status.
		final UnitFacilityVisit twinUfv = isTwin ? twinWi.getWiUfv() : null;
		if (!ControlUtils.isRackSuitable(wi.getWiUfv(), twinUfv, inWorkAssignment.getWorkassignmentChe().getCheLiftOperationalStatus())) {
			String msg = String.format("Unit(s) carried by %s is not rack suitable!", inWorkAssignment.describeWa());
			LOGGER.trace(msg);
			return false;
		}
		return tryDeckingToRackInSameLane(inWorkAssignment, wiList, wiPos, racksInSameLane, avoidBinGkeys);
	}

	/**
	 * Decks only if none of the same-lane racks already holds a unit. The current transfer-zone
	 * block is then added as a candidate, and the provider is asked for an urgent asynchronous
	 * transfer with REFINE redecking, deck failures suppressed and the other stacks avoided.
	 */
	private boolean tryDeckingToRackInSameLane(WorkAssignment inWa, List<WorkInstruction> inWiList,
	                                           LocPosition inCurrentTpPos, List<AbstractBin> inRacksInSameLane,
	                                           List<Serializable> inAvoidBinGkeys) {

		AbstractBin tzBlock = BinModelHelper.getBlockFromModelBin(inCurrentTpPos.getPosBin());

		if (isOccupiedWithUfv(inRacksInSameLane)) {
			LOGGER.debug("Racks in the lane are already occupied");
			return false;
		}
		// This is added after the occupancy check, so a unit in the block itself does not stop the
		// attempt; it also changes the caller's list.
		inRacksInSameLane.add(tzBlock);

		TransferZoneWorkInstructionProvider provider = new TransferZoneWorkInstructionProvider(inWiList,
				null,
				inCurrentTpPos.getPosBin().getPrimaryKey(),
				QueueServerClass.getAsynchronousTransferTypeRequest(true),
				inRacksInSameLane, true, inWa.getWorkassignmentChe(), QueueJob.JobUrgency.URGENT);

		provider.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.REFINE);
		provider.setSuppressFailedToDeck(true);
		provider.setAvoidStackKeyList(inAvoidBinGkeys);

		try {
			LOGGER.trace("Invoking TZ decker to deck to rack in same lane as Asc is not dispatched for DI");
			List<WorkInstruction> wiList = provider.findOrCreateTransferWorkInstruction();
			// A null or empty result counts as failure. Any exception from the provider is logged
			// and reported as false, so callers never see it.
			return wiList != null && !wiList.isEmpty();
		} catch (Exception inEx) {
			LOGGER.warn("TZ decking failed", inEx);
			return false;
		}
	}

	/**
	 * Walks every ABM_STACK bin under the reference bin's block, and each bin lands in exactly one
	 * list. A rack in the same transfer-zone lane goes to the preferred list as its hydrated
	 * YardStack; any other bin goes to the avoid list as its primary key.
	 */
	private void populatePreferredAndAvoidBins(@NotNull AbstractBin inReferenceTpBin,
	                                           List<AbstractBin> inPreferredBins,
	                                           List<Serializable> inAvoidBinKeysList) {
		AbstractBin blockBin = BinModelHelper.getBlockFromModelBin(inReferenceTpBin);
		List<AbstractBin> tpBins = blockBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin bin : tpBins) {
			YardStack otherStack = YardStack.hydrate(bin.getAbnGkey());
			if (YardStack.isStackInSameTzLane(inReferenceTpBin.getAbnGkey(), bin.getAbnGkey()) &&
					otherStack.isRack()) {
				inPreferredBins.add(otherStack);
			} else {
				inAvoidBinKeysList.add(bin.getPrimaryKey());
			}

		}
	}

	/**
	 * True when the yard inventory finder returns at least one unit-facility-visit key for the
	 * given bins' primary keys.
	 */
	private boolean isOccupiedWithUfv(List<AbstractBin> inBins) {
		IYardInventoryFinder yardInventoryFinder = (IYardInventoryFinder) Roastery.getBean("yardInventoryFinder");
		List<Serializable> binKeys = new ArrayList<Serializable>(inBins.size());
		for (AbstractBin bin : inBins) {
			binKeys.add(bin.getPrimaryKey());
		}
		return !yardInventoryFinder.findUfvKeysListForYardBin(binKeys).isEmpty();
	}

	/**
	 * doorsFacingSameDirOnAgv is true when exactly one twin is inward, and the result is true when
	 * that flag differs from whether the planned directions are equal. Example: first inward,
	 * second not, planned directions equal gives true != true, which is false, so the pair stays
	 * eligible. A null planned direction on either side also returns false.
	 */
	private boolean checkIfDoorDirectionIsSuitableForRackTransfer(WorkInstruction inWi1, WorkInstruction inWi2) {
		final DoorDirectionEnum plannedDoors1 = inWi1.getWiDoorDirection();
		final DoorDirectionEnum plannedDoors2 = inWi2.getWiDoorDirection();
		if (plannedDoors1 == null || plannedDoors2 == null) {
			return false;
		}
		TwinRelativeDoorDirections doorDirections = new TwinRelativeDoorDirections(inWi1, inWi2);
		final boolean doorsFacingSameDirOnAgv = doorDirections.isFirstTwinInward() != doorDirections.isSecondTwinInward();
		final boolean plannedDoorAreSame = plannedDoors1.equals(plannedDoors2);
		return doorsFacingSameDirOnAgv != plannedDoorAreSame;
	}

	/**
	 * Evaluated against the current thread's user context on every call; nothing is cached.
	 */
	private boolean isConvertFromDiToRackSettingEnabled() {
		final UserContext userContext = ContextHelper.getThreadUserContext();
		return ControlConfig.CONTROL_TRANSFER_TO_RACK_WHEN_NO_ASC_DISPATCHED_FOR_DI_TRANSFER.isOn(userContext);
	}

	private IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}
}
