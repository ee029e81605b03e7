/*
 * Routes each included, non-intrastack, non-gate candidate move through a transfer point of the
 * lane. Auto-truck moves are only checked for a lift WI and then skipped. A move with no lift WI
 * is unsplit: once its truck is dispatched, a transfer work instruction is created at once or
 * queued for asynchronous splitting; before that, only its transfer-side coordinate is set to the
 * closest transfer point. A move that already has a lift WI instead has its coordinate and
 * transfer-side WI position refreshed to the current closest transfer point.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Inspect all included non intrastack, non gate moves and split their work instructions at the closest transfer point.
 */
public class RtgWiSplitComponent extends AbstractRtgDataProviderComponent {

    private static final Logger LOGGER = Logger.getLogger(RtgWiSplitComponent.class);

    /**
     * Carry WI key mapped to the chosen transfer point, for inbound moves queued by
     * processReqSplit; handed over in one batch after the loop, and a repeated key overwrites the
     * earlier point.
     */
    protected final Map<Long, ICoordinate> _wisToSplitAsync = new HashMap<>();

    @Override
    protected void doRun() {
        for (IRtgCandidateMove move : getCandidateMoves(this::filter)) {
            if (move.isAutoTruck()) {
                if (move.getLiftWi() == null) {
                    move.setStateExcluded(Level.DEBUG, "excluding move as lift wi is null for auto truck");
                }
                // Auto-truck moves are never split or pointed at a transfer point here.
                continue;
            }
            if (!isMoveSplit(move)) {
                if (isMoveReadyToSplit(move)) {
                    processReqSplit(move);
                } else {
                    // Only the transfer-side coordinate is set and no WI is created, so each run
                    // recomputes it until the truck is dispatched.
                    ICoordinate closestTzPosition = findSplitTzTransferPoint(move);
                    if (move.isInbound()) {
                        move.setStartCoordinate(closestTzPosition);
                    } else {
                        move.setEndCoordinate(closestTzPosition);
                    }
                }
            } else {
                updateTzPosition(move);
            }
        }
        // Runs after the loop so that all queued inbound splits are passed on together.
        launchAsyncSplitting();
    }

    protected void launchAsyncSplitting() {
        if (!_wisToSplitAsync.isEmpty()) {
            new RtgWiSplitterAsync().performSplitting(_wisToSplitAsync);
        }
    }

    protected void processReqSplit(IRtgCandidateMove inMove) {
        // Async only for inbound moves with the config flag on; outbound moves, and inbound ones
        // with the flag off, are split immediately.
        if (inMove.isInbound() && getConfigProvider().isAsyncSplittingUsedInbound()) {
            _wisToSplitAsync.put(inMove.getCarryWi().getWiGkey(), findSplitTzTransferPoint(inMove));
        } else {
            splitWorkInstructionForMove(inMove);
        }
    }

    protected boolean filter(IRtgCandidateMove inMove) {
        return IRtgCandidateMove.State.INCLUDED.equals(inMove.getState()) &&
                !inMove.isIntrastack() &&
                !inMove.isGateMove();
    }

    protected boolean isMoveReadyToSplit(IRtgCandidateMove inMove) {
        return inMove.isTruckDispatched();
    }

    protected void splitWorkInstructionForMove(IRtgCandidateMove inMove) {
        WorkInstruction splitWi = null;
        if (inMove.isInbound()) {
            LOGGER.info("splitting inbound move: " + inMove);
            splitWi = splitWiForInboundMove(inMove);
        } else {
            LOGGER.info("splitting outbound move: " + inMove);
            splitWi = splitWiForOutboundMove(inMove);
        }
        LOGGER.info("split WorkInstruction created: " + splitWi);
    }

    /**
     * Creates the transfer WI from the carry WI at the closest transfer point, makes it the lift
     * WI and starts the move there. Afterwards isMoveSplit is true, so later runs take the
     * updateTzPosition path. The outbound variant below does the same with the flag true and sets
     * the end coordinate.
     */
    protected WorkInstruction splitWiForInboundMove(IRtgCandidateMove inMove) {
        WorkInstruction carryWi = inMove.getCarryWi();
        WorkQueue wq = WorkQueue.findWorkQueue(WorkQueue.getTransferWqName());
        inMove.getEndCoordinate();
        EquipBasicLengthEnum length = (EquipBasicLengthEnum) inMove.getUfv().getFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH);
        ICoordinate splitTransferPoint = findSplitTzTransferPoint(inMove);
        WorkInstruction splitWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, wq, getLocPositionFor(splitTransferPoint, length), false);
        inMove.setLiftWi(splitWi);
        inMove.setStartCoordinate(splitTransferPoint);
        return splitWi;
    }

    protected WorkInstruction splitWiForOutboundMove(IRtgCandidateMove inMove) {
        WorkInstruction carryWi = inMove.getCarryWi();
        WorkQueue wq = WorkQueue.findWorkQueue(WorkQueue.getTransferWqName());
        inMove.getStartCoordinate();
        EquipBasicLengthEnum length = (EquipBasicLengthEnum) inMove.getUfv().getFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH);
        ICoordinate splitTransferPoint = findSplitTzTransferPoint(inMove);
        WorkInstruction splitWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, wq, getLocPositionFor(splitTransferPoint, length), true);
        inMove.setLiftWi(splitWi);
        inMove.setEndCoordinate(splitTransferPoint);
        return splitWi;
    }

    /**
     * Measures from the RTG side of the move, which must be set: the end coordinate for inbound
     * moves, the start for others. Optional.get throws NoSuchElementException if the lane yields
     * no transfer point.
     */
    protected ICoordinate findSplitTzTransferPoint(IRtgCandidateMove inMove) {
        ICoordinate rtgBlockCoord = inMove.isInbound() ? inMove.getEndCoordinate() : inMove.getStartCoordinate();
        IBlockGroup lane = (IBlockGroup) getTypedMap().findResource(IRtgDataProviderContext.RTG_LANE);
        return lane.findClosestTransferPoint(rtgBlockCoord).get();
    }

    /**
     * Builds a yard position in the thread's yard on the coordinate's stack, using the unit length
     * and taking the tier from the coordinate's first tier index.
     */
    protected LocPosition getLocPositionFor(ICoordinate inCoordinate, EquipBasicLengthEnum inLength) {
        YardStack yardStack = (YardStack) getEntity(YardStack.class, inCoordinate.getBinGkey());
        return LocPosition.createYardPosition(
                ContextHelper.getThreadYard(),
                yardStack,
                "",
                inLength,
                Long.valueOf(inCoordinate.getFirstTierIndex()));
    }

    /**
     * A lift WI marks a move as split; inbound moves that RtgWiQueryComponent already gave both a
     * previous-WI carry and a lift WI therefore count as split too.
     */
    protected boolean isMoveSplit(IRtgCandidateMove inMove) {
        return inMove.getLiftWi() != null;
    }

    /**
     * Inbound moves update the carry WI and outbound moves update the lift WI. A WI is rewritten
     * only when its bin differs from the closest transfer point's bin, so an unchanged point
     * causes no update.
     */
    protected void updateTzPosition(IRtgCandidateMove inMove) {
        EquipBasicLengthEnum length = inMove.getUfv().getBasicLength();
        ICoordinate closestTzPosition = findSplitTzTransferPoint(inMove);
        if (inMove.isInbound()) {
            inMove.setStartCoordinate(closestTzPosition);
            WorkInstruction truckWi = inMove.getCarryWi();
            if (!truckWi.getWiPosition().getPosBin().getAbnGkey().equals(closestTzPosition.getBinGkey())) {
                LocPosition tzPosition = getLocPositionFor(closestTzPosition, length);
                LOGGER.debug("updating the position of " + truckWi + " to " + tzPosition);
                truckWi.updateWiPosition(tzPosition);
            }
        } else {
            inMove.setEndCoordinate(closestTzPosition);
            WorkInstruction rtgWi = inMove.getLiftWi();
            if (!rtgWi.getWiPosition().getPosBin().getAbnGkey().equals(closestTzPosition.getBinGkey())) {
                LocPosition tzPosition = getLocPositionFor(closestTzPosition, length);
                LOGGER.debug("updating the position of " + rtgWi + " to " + tzPosition);
                rtgWi.updateWiPosition(tzPosition);
            }
        }
    }

    protected boolean isUpdateWiTzPositionEnabled(IRtgCandidateMove inMove) {
        return !inMove.isGateMove();
    }
}
