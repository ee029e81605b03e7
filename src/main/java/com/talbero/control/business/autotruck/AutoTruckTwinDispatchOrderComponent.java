package com.talbero.control.business.autotruck;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.trucksequencing.AutoTruckSequenceMove;
import com.talbero.control.business.trucksequencing.TerminalTruckMoveSequencer;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.api.UnitControlManager;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This component is responsible for finding the dispatch order for twin work instructions.
 * The decision among TWIN_FIRST and TWIN_SECOND is made by the terminal truck move sequencer.
 */
public class AutoTruckTwinDispatchOrderComponent {
    private final WorkInstruction _wi;
    private final WorkInstruction _twinWi;
    private final Che _waChe;

    /**
     * Hydrates both WIs from their keys. A null twin key leaves the component in single mode,
     * where getNextWiToDispatch returns _wi unchanged.
     */
    public AutoTruckTwinDispatchOrderComponent(@NotNull Long inWiGKey, @Nullable Long inTwinWiGKey, @Nullable Che inWaChe) {
        _wi = WorkInstruction.hydrate(inWiGKey);
        _twinWi = inTwinWiGKey == null ? null : WorkInstruction.hydrate(inTwinWiGKey);
        _waChe = inWaChe;
    }

    public AutoTruckTwinDispatchOrderComponent(@NotNull WorkInstruction inWi, @Nullable WorkInstruction inTwinWi) {
        this(inWi, inTwinWi, null);
    }

    /**
     * Truck without an explicit twin: calculatePosOnTruckForOutboundMoves then looks the twin up
     * through getTwinCompanion.
     */
    public AutoTruckTwinDispatchOrderComponent(@NotNull WorkInstruction inWi, @NotNull Che inAutoTruck) {
        this(inWi, null, inAutoTruck);
    }

    public AutoTruckTwinDispatchOrderComponent(@NotNull WorkInstruction inWi, @Nullable WorkInstruction inTwinWi, @Nullable Che inAutoTruck) {
        _wi = inWi;
        _twinWi = inTwinWi;
        _waChe = inAutoTruck;
    }

    public AutoTruckTwinDispatchOrderComponent(@NotNull WorkInstruction inWi) {
        this(inWi, null, null);
    }

    /**
     * This function returns the Wi which should be dispatched first.
     * @return _wi if _wi does not have a twin
     * the Wi of the move the sequencer puts first otherwise
     * null if the slot on carriage or the first move cannot be determined
     */
    @Nullable
    public WorkInstruction getNextWiToDispatch() {
        if (_twinWi == null) {
            return _wi;
        }

        Integer slotOnCarriage1 = calculatePosOnTruckForOutboundMoves();
        if (slotOnCarriage1 == null) {
            LOGGER.warn("calculatePosOnTruckForOutboundMoves: returned slot[" + slotOnCarriage1 + "] for " + _wi.describeWi() + ". Cannot find next wi to dispatch.");
            return null;
        }
        // The twin gets the other end of the carriage: slot 1 gives "3", and any other slot (3, or
        // even 2) gives "1".
        String slotOnCarriage2 = slotOnCarriage1 == 1 ? "3" : "1";

        AutoTruckSequenceMove moveA = AutoTruckSequenceMove.wiAutoTruckSequenceMoveFactory(_wi, _twinWi, isInboundMove(), slotOnCarriage1.toString(), slotOnCarriage2);
        // moveB is taken from moveA's twin rather than built separately, so the sequencer compares
        // the pair the factory linked.
        AutoTruckSequenceMove moveB = (AutoTruckSequenceMove) moveA.getTwinMove();
        TerminalTruckMoveSequencer ttSequencer = new TerminalTruckMoveSequencer();
        TerminalTruckMoveSequencer.MoveSequence sequenceResult = ttSequencer.findNextMove(moveA, moveB);

        WorkInstruction nextWi;
        // The TRKDIR and TRKSSQ results are treated alike. Only the side (A or B) decides which WI
        // goes first.
        if (TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKDIR == sequenceResult ||
                TerminalTruckMoveSequencer.MoveSequence.A_FIRST_TRKSSQ == sequenceResult) {
            nextWi = moveA.getBackingWi();
        } else if (TerminalTruckMoveSequencer.MoveSequence.B_FIRST_TRKDIR == sequenceResult ||
                TerminalTruckMoveSequencer.MoveSequence.B_FIRST_TRKSSQ == sequenceResult) {
            nextWi = moveB.getBackingWi();
        } else {
            LOGGER.error("Unable to determine first move for the given Wis and sequence result: " + sequenceResult + ", returning null");
            nextWi = null;
        }

        return nextWi;
    }

    /**
     * This function determines the position on carriage of the given outbound move
     *
     * @return slotOnCarriage of the given wi, or null if it is not dispatched to any auto truck.
     */
    @Nullable
    public Integer calculatePosOnTruckForOutboundMoves() {
        // A carry already underway uses the slot stored on its from position, so no truck is
        // needed. The slot must be a numeric string for Integer.valueOf.
        if (WiMoveStageEnum.CARRY_UNDERWAY.equals(_wi.getWiMoveStage()) && _wi.getWiFromPosition().getPosSlotOnCarriage() != null) {
            final String slotOnCarriage = _wi.getWiFromPosition().getPosSlotOnCarriage();
            LOGGER.trace("Returning " + slotOnCarriage + " for CARRY_UNDERWAY " + _wi.describeWi());
            return Integer.valueOf(slotOnCarriage);
        }

        // Without a truck there is no slot to compute, so getNextWiToDispatch gives up and returns
        // null.
        if (_waChe == null) {
            LOGGER.info(_wi.describeWi() + " is not dispatched to any AUTO TRUCK");
            return null;
        }

        // _wi is always first in the list, followed by the twin if one is known or can be found.
        List<WorkInstruction> workInstructions = new ArrayList<>();
        workInstructions.add(_wi);
        if (_twinWi != null) {
            workInstructions.add(_twinWi);
        } else {
            WorkInstruction twinWi = _wi.getTwinCompanion();
            if (twinWi != null) {
                workInstructions.add(twinWi);
            }
        }

        Integer slot = getUnitControlManager().getNextPositionSlotOnCarriage(_waChe, _wi, workInstructions);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Position on truck for " + _wi.describeWi() + " is " + slot);
        }

        return slot;
    }

    /**
     * This function first calls getNextWiToDispatch() to determine the wi which should be dispatched first.
     * Once this decision is made, it sets the dispatch order of _wi and _twinWi,
     * updates these Wis and finally saves them in the database.
     */
    public void updateTwinDispatchOrder() {
        // A single WI keeps whatever dispatch order it already has.
        if (_twinWi == null) {
            LOGGER.trace("null _twinWi, not updating the dispatch order");
            return;
        }

        WorkInstruction nextWi = getNextWiToDispatch();
        if (nextWi == null) {
            LOGGER.warn("null nextWi, not updating the dispatch order");
            return;
        }

        // nextWi is always one of the two WIs here, so one gets TWIN_FIRST and the other
        // TWIN_SECOND.
        if (_wi.equals(nextWi)) {
            _wi.updateWiItvDispatchOrder(JobExecutionOrderEnum.TWIN_FIRST.convertTo());
            _twinWi.updateWiItvDispatchOrder(JobExecutionOrderEnum.TWIN_SECOND.convertTo());
        } else {
            _wi.updateWiItvDispatchOrder(JobExecutionOrderEnum.TWIN_SECOND.convertTo());
            _twinWi.updateWiItvDispatchOrder(JobExecutionOrderEnum.TWIN_FIRST.convertTo());
        }
        LOGGER.trace("Updated ITV dispatch order for "+ _wi.describeWi()+" to " + _wi.getWiItvDispatchOrder() +
                " and for " + _twinWi.describeWi() + " to " + _twinWi.getWiItvDispatchOrder());
        // Both WIs are saved only after both orders are set, so neither is saved with a
        // half-updated pair.
        HibernateApi.getInstance().save(_wi);
        HibernateApi.getInstance().save(_twinWi);
    }

    /**
     * Inbound means a move from outside the protected yard into it.
     */
    private boolean isInboundMove() {
        return (!_wi.getWiFromPosition().isProtectedYardPosition() && _wi.getWiToPosition().isProtectedYardPosition());
    }

    @NotNull
    private UnitControlManager getUnitControlManager() {
        return (UnitControlManager) Roastery.getBean("unitControlManager");
    }

    private static final Logger LOGGER = Logger.getLogger(AutoTruckTwinDispatchOrderComponent.class);
}
