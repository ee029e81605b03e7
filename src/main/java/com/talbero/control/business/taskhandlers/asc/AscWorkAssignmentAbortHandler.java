/*
 * Redispatches an aborted ASC work instruction to a new target slot. Transfer zone moves get their
 * slot from the transfer zone decker. Other moves use the rehandle decker, limited to the block
 * and the CHE's zone, and fall back to the original stowage slot when it is still a valid stow.
 * Both public entry points update the instruction in place or create a replacement, then pass it
 * to redispatchAbortedMove. That method saves it and dispatches a LADEN_INTRASTACK move for the
 * assignment's CHE. A null return means no new work assignment was produced.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.WorkAssignmentAbortHandler;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.business.stow.IYardStowValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscWorkAssignmentAbortHandler extends WorkAssignmentAbortHandler {

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private AscWorkAssignmentAbortHandler() {
	}

	/**
	 * Will redispatch the wi to an alternate slot near the transfer zone, found by calling the transfer zone decker.
	 *
	 * @param inWorkInstruction the work instruction that needs to be redispatched with an alternate transfer zone position
	 * @return WorkAssignment
	 * @throws BizViolation                                in case of exceptions
	 */
	public static WorkAssignment redispatchToAlternateTzPosition(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {


		LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
		LocPosition toPosition = inWorkInstruction.getWiToPosition();
		// The stowage position is the from position when that is a protected yard position,
		// otherwise the to position. For example, a move from a yard slot to the transfer zone
		// uses the yard slot.
		LocPosition stowagePosition = fromPosition.isProtectedYardPosition() ? fromPosition : toPosition;
		// Stays null when the move does not target a transfer zone. The decker then gets no
		// preferred block, no avoided stack and an undefined transfer type.
		LocPosition plannedTzPos = toPosition.isTransferZone() ? toPosition : null;


		// Holds at most one entry: the block owning the originally planned transfer zone bin.
		List<AbstractBin> preferredTz = new ArrayList<AbstractBin>();
		if (plannedTzPos != null) {
			preferredTz.add(AscSchedulerUtils.getOwningBlock(plannedTzPos.getPosBin()));
		}
		ChosenSlot slot = null;
		SlotChoiceCompletionEvent completionEvent = findAlternateTzPosition(inWorkInstruction, stowagePosition, plannedTzPos, preferredTz);

		// A null event also comes back when the stowage bin has no owning block. In both cases the
		// instruction is left unchanged and nothing is redispatched.
		if (completionEvent == null || completionEvent.isFailedToDeck()) {
			LOGGER.info("Redispatch to alternate tz pos: TZ Decking failed to deck " + inWorkInstruction + " to another tz position");
			return null;
		} else {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Redispatch to alternate tz pos: TZ Decking returned new slot : " + completionEvent.getChosenSlot() + " for " + inWorkInstruction);
			}
			YardStack yardStack = YardStack.hydrate(completionEvent.getStackKey());
			// Rebuilds a ChosenSlot from the event's stack key, tier, score and slot name so the
			// slot name can be turned into a yard position.
			slot = new ChosenSlot(yardStack, completionEvent.getTier(), completionEvent.getSlotScore(), completionEvent.getChosenSlot());
			completionEvent.getUpdatedReservations();
			LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), slot.getSlotName(), null, inWorkInstruction.getWiUfv().getBasicLength(), true);
			// The same instruction is updated in place, so redispatchAbortedMove skips its
			// replacement branch when this is the assignment's first instruction.
			inWorkInstruction.updateWiPosition(pos);
			return redispatchAbortedMove(inWorkInstruction.getWiCheWorkAssignment(), inWorkInstruction);
		}
	}


	/**
	 * Will redispatch the wi to an alternate slot nearby in the block, found by calling the rehandle decker.
	 * If no alternate slot is found, the wi is redispatched to its stowage position when that is still a valid stow.
	 *
	 * @param inWorkInstruction the work instruction that needs to be redispatched with an alternate stowage position
	 * @return WorkAssignment
	 * @throws BizViolation                                in case of exceptions
	 */
	@Nullable
	public static WorkAssignment redispatchToAlternateStowagePosition(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
		LocPosition plannedPos = inWorkInstruction.getWiToPosition();
		LocPosition stowagePosition = fromPosition.isProtectedYardPosition() ? fromPosition : plannedPos;
		StackBlock stowageBlock = AscSchedulerUtils.getOwningBlock(stowagePosition.getPosBin());

		// The decking range is the block's rows and columns, narrowed to the CHE's zone when it
		// has one.
		BlockRange deckingRange = getDeckingRangeAccountingCheZone(stowageBlock, inWorkInstruction.getWiChe());
		ChosenSlot cSlot = findAlternateStowagePosition(inWorkInstruction, stowagePosition, plannedPos, deckingRange);
		String newSlot = null;

		// No usable slot from the rehandle decker. The unit goes back to its stowage slot, but
		// only if the yard stow validator accepts that slot now.
		if (cSlot == null || cSlot.isFailToDeck()) {
			newSlot = stowagePosition.getPosSlot();
			LOGGER.info("Rehandle decking failed to deck " + inWorkInstruction + " to another stowage position, will try to place the container back in its origin position " + newSlot);
			// Fall back to the original position only if it is still a valid stow for the unit
			if (!isYardStowValid(inWorkInstruction.getWiUfv(), newSlot)) {
				LOGGER.warn("No suitable slot found for aborted ASC move " + inWorkInstruction + ", the move will not be redispatched");
				return null;
			}

		} else {
			newSlot = cSlot.getSlotName();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Redispatch to alternate stowage pos: Rehandle decking returned new slot : " + newSlot + " for " + inWorkInstruction);
			}

		}

		LocPosition newPlannedPos = null;

		newPlannedPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), newSlot, null, inWorkInstruction.getWiUfv().getBasicLength(), true);
		// Nothing is redispatched when no yard position could be created for the slot name.
		if (newPlannedPos == null) {
			return null;
		}
		WorkInstruction wiToDispatch = inWorkInstruction;
		// A replacement instruction is needed when the old target was a waterside, landside or
		// cantilever transfer point and the new one is not the same kind. It takes a move number
		// derived from the original (logged as inserted before it) and the queue's last sequence
		// number. Otherwise the original's to position is simply updated.
		if (shouldCreateNewWi(plannedPos, newPlannedPos)) {
			wiToDispatch = WorkInstruction.createWorkInstruction(
					inWorkInstruction.getWiUyv(),
					inWorkInstruction.calculateNewWiMoveNumberPrev(),
					inWorkInstruction.getWiWorkQueue(),
					inWorkInstruction.getWiWorkQueue().getLastSequenceNbr(), newPlannedPos);
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Redispatch to alternate stowage pos: inserted a new work instruction " + wiToDispatch + " before " + inWorkInstruction);
			}
		} else {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Redispatch to alternate stowage pos: updating to position for " + wiToDispatch);
			}
			wiToDispatch.updateWiPosition(newPlannedPos);
		}

		// The aborted assignment always comes from the original instruction, even when the
		// replacement is the one dispatched.
		return redispatchAbortedMove(inWorkInstruction.getWiCheWorkAssignment(), wiToDispatch);
	}


	/**
	 * Will find the alternate transfer zone position near the existing planned tz position
	 *
	 * @param inWorkInstruction    the tz move to be redispatched
	 * @param inStowagePos         the stowage position for the ufv in the tz move
	 * @param inOriginalPlannedTzPos    the transfer zone position assigned to the tz wi
	 * @param inPreferredTzs       the list of tz blocks to search for alternate tz position (at most one entry - the tz block for the original transfer zone position)
	 * @return SlotChoiceCompletionEvent includes the chosen slots
	 * @throws BizViolation in case of exceptions
	 */
	private static SlotChoiceCompletionEvent findAlternateTzPosition(@NotNull WorkInstruction inWorkInstruction,
	                                             @NotNull LocPosition inStowagePos,
	                                             LocPosition inOriginalPlannedTzPos,
	                                             List<AbstractBin> inPreferredTzs)
			throws BizViolation {

		// The decker is run from the block that owns the stowage bin. Without such a block there
		// is nothing to search from.
		StackBlock stowageBlock = AscSchedulerUtils.getOwningBlock(inStowagePos.getPosBin());
		if (stowageBlock == null) {
			LOGGER.error("Either from or the to position of an asc wi should be a stowage position ");
			return null;
		}

		// The originally planned transfer zone stack is listed to avoid, so the decker looks for a
		// different stack near it.
		List<Serializable> avoidStacks = new ArrayList<Serializable>();
		if (inOriginalPlannedTzPos != null) {
			avoidStacks.add(inOriginalPlannedTzPos.getPosBin().getPrimaryKey());
		}
		// invoke tz decker to figure out the alternate transfer zone position
		TransferZoneDeckerInvoker tzDecker = new TransferZoneDeckerInvoker(Arrays.asList(inWorkInstruction),
				stowageBlock.getBlockName(),
				inStowagePos.getPosBin(),
				getExistingQueueTimeWindow(inWorkInstruction),
				null,
				getPreferredTransferType(inOriginalPlannedTzPos),
				true, false,
				inPreferredTzs,
				true,
				avoidStacks,
				null);

		// The returned event carries the chosen slot, stack key, tier and score, or a
		// failed-to-deck flag.
		return tzDecker.invoke();
	}

	/**
	 * Will find the alternate stowage position near the existing planned stowage position
	 *
	 * @param inWorkInstruction        the wi to be redispatched
	 * @param inStowagePos             the ufv's origin position (if its a handling move) or the original stowage position (if yard to tz or yard to yard move)
	 * @param inOriginalPlannedPos     the original position assigned to the wi if it was a handling move
	 * @param inDeckingRange           the decking range for the move
	 * @return ChosenSlot
	 * @throws BizViolation in case of exceptions
	 */
	private static ChosenSlot findAlternateStowagePosition(@NotNull WorkInstruction inWorkInstruction,
	                                  @NotNull LocPosition inStowagePos,
	                                  @NotNull LocPosition inOriginalPlannedPos,
	                                  @NotNull BlockRange inDeckingRange)
			throws BizViolation {
		// The CHE is taken from the instruction's work assignment. Its last known position steers
		// the preferred row.
		Che che = inWorkInstruction.getWiCheWorkAssignment().getWorkassignmentChe();
		UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
		// Excluding the originally planned stack keeps the decker from returning the same stack
		// again. The avoid list stays empty.
		List<Serializable> excludedStacks = new ArrayList<Serializable>();
		excludedStacks.add(inOriginalPlannedPos.getPosBin().getPrimaryKey());
		List<Serializable> avoidStacks = new ArrayList<Serializable>();

		long preferredRowIndex = getPreferredRowIndex(inWorkInstruction, che.getCheLastKnownLocPos(), inDeckingRange.getBrBlock().getAbnGkey());

		List<Serializable> ufvKeyList = new ArrayList<Serializable>();
		ufvKeyList.add(ufv.getUfvGkey());
		// Solves for this single unit within the decking range's rows and columns, in the IMMINENT
		// time frame.
		IntraBlockDeckerSolveContext solveContext = new IntraBlockDeckerSolveContext(ufvKeyList,
				inDeckingRange.getBrBlock().getAbnGkey(),
				inDeckingRange.getBrFirstRowIndex(),
				inDeckingRange.getBrLastRowIndex(),
				inDeckingRange.getBrFirstColumnIndex(),
				inDeckingRange.getBrLastColumnIndex(),
				excludedStacks,
				avoidStacks,
				TimeFrame.IMMINENT,
				false,
				true,
				false,
				false,
				false, 0L, -1, true
		);
		// A value of -1 is passed through unchanged when getPreferredRowIndex found no row.
		solveContext.setPreferredRowIndexToStartDecking(preferredRowIndex);

		SlotChoiceCompletionEvent completionEvent = getControlManager().findRehandleDeckingSolution(solveContext);

		// The slot is looked up by the unit's gkey. The result is null when the event is null or
		// holds no entry for the unit.
		return completionEvent != null ? (ChosenSlot) completionEvent.getChosenSlotMap().get(inWorkInstruction.getWiUfv().getUfvGkey()) : null;
	}

	/**
	 * Looks up reservation time windows for just this instruction's key. Returns the first window,
	 * or null when there is none.
	 */
	private static QueueTimeWindow getExistingQueueTimeWindow(@NotNull WorkInstruction inWorkInstruction) {

		List<Serializable> wiGkeys = Arrays.asList(inWorkInstruction.getPrimaryKey());
		Map<Serializable, List<QueueTimeWindow>> queueTimeWindow = getControlManager().findReservationTimeWindowsForWorkInstructions(wiGkeys);
		List<QueueTimeWindow> windows = queueTimeWindow.get(inWorkInstruction.getPrimaryKey());
		QueueTimeWindow window = null;

		if (windows != null && !windows.isEmpty()) {
			// Only the first window is passed to the transfer zone decker.
			window = windows.get(0);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Found existing reservation time window for " + inWorkInstruction + ": " + ControlManagerPea.describeQueueTimeWindow(window));
			}
		}
		return window;
	}

	/**
	 * Picks the row at which decking should start. If the CHE is at a waterside or landside
	 * transfer point and the move goes to one, the result is the block's max row for a ROWHIGH
	 * transfer zone association and its min row for ROWLOW. Otherwise it is the row index of the
	 * section above the CHE's bin, or above the to bin when the CHE is not at a transfer point and
	 * the move targets a protected yard position.
	 */
	private static long getPreferredRowIndex(WorkInstruction inWorkInstruction, LocPosition inCheLastKnownPos, Serializable inBlockGkey) {
		StackBlock inBlock = (StackBlock) StackBlock.hydrate(inBlockGkey);
		LocPosition toPos = inWorkInstruction.getWiToPosition();
		AbstractBin bin = inCheLastKnownPos.getPosBin();
		if (bin == null) {
			LOGGER.debug("Redispatch on abort: CheLastKnownPosition does not have a valid pos bin");
			// The sentinel -1 is also returned when no section ancestor exists.
			return -1L;
		}

		if (inCheLastKnownPos.isWatersideTransferPoint() || inCheLastKnownPos.isLandsideTransferPoint()) {
			if (toPos.isWatersideTransferPoint() || toPos.isLandsideTransferPoint()) {
				LOGGER.debug("Redispatch on abort: Move is to transfer zone, attempt to deck " + inWorkInstruction + " close to transfer zone");
				// block level ancestor
				AbstractBin toBlock = toPos.getPosBin().findAncestorBinAtLevel(2L);
				TZBlockAssociationEnum association = AscSchedulerUtils.getTzAssociationForBlock(StackBlock.downcast(toBlock));
				if (TZBlockAssociationEnum.ROWHIGH.equals(association)) {
					return inBlock.getMaxRow();
				} else if (TZBlockAssociationEnum.ROWLOW.equals(association)) {
					return inBlock.getMinRow();
				}
			}
		} else if (toPos.isProtectedYardPosition()) {
			LOGGER.debug("Redispatch on abort: Attempt to deck " + inWorkInstruction + " close to its original planned position.");
			bin = toPos.getPosBin();
		}

		// section level ancestor
		AbstractBin section = bin.findAncestorBinAtLevel(3L);
		if (section == null) {
			// Unexpected bin structure if we have gotten here
			return -1L;
		}
		// The section bin stores its row index in the ASN_ROW_INDEX field.
		Long preferredRowIndex = (Long) section.getFieldValue(BlockField.ASN_ROW_INDEX);
		LOGGER.debug("Redispatch on abort: Found preferred section to start decking: " + preferredRowIndex);
		return preferredRowIndex;
	}

	/**
	 * Intersects the block's row and column bounds with the first CHE zone returned. Tiers always
	 * stay the block's own. For example, block rows 1–40 with zone rows 10–25 give 10–25, and zone
	 * columns 0–12 on block columns 2–8 give 2–8.
	 */
	private static BlockRange getDeckingRangeAccountingCheZone(@NotNull StackBlock inBlock, @NotNull Che inChe) {
		Long minRow = inBlock.getMinRow();
		Long maxRow = inBlock.getMaxRow();
		Long minCol = inBlock.getMinColumn();
		Long maxCol = inBlock.getMaxColumn();
		Long minTier = inBlock.getMinTier();
		Long maxTier = inBlock.getMaxTier();
		Collection<CheZone> cheZones = AscSchedulerUtils.getCheZones(inChe);
		if (!cheZones.isEmpty()) {
			CheZone cheZone = cheZones.iterator().next();
			minRow = Math.max(cheZone.getChezoneOrdFirstRow(), minRow);
			maxRow = Math.min(cheZone.getChezoneOrdLastRow(), maxRow);
			minCol = Math.max(cheZone.getChezoneOrdFirstColumn(), minCol);
			maxCol = Math.min(cheZone.getChezoneOrdLastColumn(), maxCol);
		}
		return new BlockRange(inBlock, minRow.intValue(), maxRow.intValue(), minCol.intValue(), maxCol.intValue(), minTier.intValue(), maxTier.intValue());
	}

	/**
	 * A null position gives an undefined transfer type request. A rack position gives
	 * asynchronous, and any other position gives synchronous.
	 */
	private static QueueServerClass getPreferredTransferType(LocPosition inPosition) {
		if (inPosition == null) {
			return QueueServerClass.getUndefinedTransferTypeRequest();
		}
		if (inPosition.isRack()) {
			return QueueServerClass.getAsynchronousTransferType();
		} else {
			return QueueServerClass.getSynchronousTransferType();
		}
	}

	/**
	 * Examples: a waterside transfer point replaced by a yard slot gives true. A waterside point
	 * replaced by another waterside point gives false, as does a yard slot replaced by a yard
	 * slot.
	 */
	private static boolean shouldCreateNewWi(LocPosition inPrevPlannedPosition, LocPosition inNewPlannedPosition) {
		if (inPrevPlannedPosition.isWatersideTransferPoint() && !inNewPlannedPosition.isWatersideTransferPoint()) {
			return true;
		}
		if (inPrevPlannedPosition.isLandsideTransferPoint() && !inNewPlannedPosition.isLandsideTransferPoint()) {
			return true;
		}
		if (inPrevPlannedPosition.isCantileverTransferPoint() && !inNewPlannedPosition.isCantileverTransferPoint()) {
			return true;
		}

		return false;
	}

	/**
	 * The first instruction of the aborted assignment is treated as the one being redispatched. A
	 * different instruction means a replacement takes its place.
	 */
	private static WorkAssignment redispatchAbortedMove(WorkAssignment inAbortedWa, WorkInstruction inWorkInstruction) throws BizViolation {
		// redispatch
		List<WorkInstruction> wiList = ControlManagerPea.listWisForWa(inAbortedWa);
		if (wiList == null || wiList.isEmpty()) {
			LOGGER.error("Work assignment should have atleast one work instruction " + ControlManagerPea.describeWa(inAbortedWa));
			return null;
		} else {
			LocPosition pos = inWorkInstruction.getWiToPosition();
			WorkInstruction prevWi = wiList.get(0);
			Che che = inAbortedWa.getWorkassignmentChe();
			// The replacement takes the CHE's dispatch fields plus the previous instruction's move
			// stage and history. The assignment's dispatch fields are then reset, and the previous
			// instruction is set back to PLANNED with SYSTEM_BYPASS suspension and saved.
			if (!prevWi.equals(inWorkInstruction)) {
				LOGGER.info("Redispatching a new " + inWorkInstruction + " to drop the container to new position " + pos.getPosSlot());
				getControlDispatcher().updateWorkInstructionDispatchFields(inWorkInstruction, che);
				inWorkInstruction.updateWiMoveStage(prevWi.getWiMoveStage());
				inWorkInstruction.updateWiMoveHistory(prevWi.getWiMoveHistory());
				getControlDispatcher().resetWiDispatchFieldsForWa(inAbortedWa);
				prevWi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
				prevWi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
				HibernateApi.getInstance().saveOrUpdate(prevWi);
			}

			// The instruction being dispatched is saved in either case before the dispatcher is
			// called.
			HibernateApi.getInstance().saveOrUpdate(inWorkInstruction);
			// Builds one unit assignment from the unit's yard visit key, the new to position and
			// the work queue name. It is dispatched to the same CHE, and the resulting work
			// assignment is returned.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(), pos);
			cheUnitAssignment.setWorkQueueName(inWorkInstruction.getWiWorkQueue().getWqName());
			return getControlDispatcher().dispatch(Arrays.asList(cheUnitAssignment), che.getCheGkey(), WaMovePurposeEnum.LADEN_INTRASTACK);
		}
	}

	/**
	 * Asks the yardStowValidator bean whether the unit may be stowed in the slot in the CURRENT
	 * time frame. Any returned violation is logged and gives false.
	 */
	private static boolean isYardStowValid(UnitFacilityVisit inUfv, String inSlot) {
		IYardStowValidator yardStowValidator = (IYardStowValidator) PortalApplicationContext.getBean("yardStowValidator");
		BizViolation bizViolation  = yardStowValidator.validateYardStow(inUfv, inSlot, TimeFrame.CURRENT);
		if (bizViolation != null) {
			LOGGER.warn("Yard stow validation failed for " + inUfv +
					" with the following error(s): " + bizViolation.toString());
			return false;
		}
		return true;
	}

	/**
	 * Shared by all the static methods for decking outcomes and redispatch decisions.
	 */
	private static final Logger LOGGER =	Logger.getLogger(AscWorkAssignmentAbortHandler.class);
}
