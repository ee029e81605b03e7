package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fetches the carry wi for an rtg wi and caches to context.
 *
 * context params:
 * - RTG_WORK_INSTRUCTION: actual rtg wi work instruction entity
 * - RTG_CARRY_WI: corresponding ITV<-> Stack wi for lift wi entity (the rtg wi itself if gate move)
 * - RTG_CARRY_WA: carry wi work assignment (not set if gate move)
 * - RTG_CARRY_CHE: carry wi itv (not set if gate move)
 */
public class RtgDispatchCarryWiHandler extends AbstractDispatchHandler {

    /**
     * Only transfer moves have a carry wi to look up; any other move purpose skips this handler.
     */
    @Override
    public boolean shouldRun() {
        WaMovePurposeEnum purpose = getDispatchRequest().getWaMovePurpose();
        return WaMovePurposeEnum.TRANSFER_IN.equals(purpose) || WaMovePurposeEnum.TRANSFER_OUT.equals(purpose);
    }

    @Override
    public void process() {
        // An earlier handler must have put RTG_WORK_INSTRUCTION in the context, because the lookup
        // below requires a non-null wi.
        WorkInstruction rtgWi = (WorkInstruction)_context.findResource(RtgKeys.RTG_WORK_INSTRUCTION);
        IDispatchRequest request = _context.getDispatchRequest();
        WorkInstruction carryWi = getCarryWiForRtgWi(rtgWi, request.getWaMovePurpose());
        // A null carry wi fails the dispatch. This covers a purpose that is neither inbound nor
        // outbound, and a missing previous or next wi.
        if (carryWi == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, rtgWi));
            return;
        }
        // cache carry wi
        _context.putValue(RtgKeys.RTG_CARRY_WI, carryWi);
        if (carryWi.isGateMove()) {
            // gate move: no itv carries the unit, just stop
            return;
        }
        // grab carry wa
        WorkAssignment carryWa = carryWi.getWiItvWorkAssignment();
        if (carryWa == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "work instruction is not linked to itv work assignment"));
            return;
        }
        // RTG_CARRY_WI is already cached when this or the che check fails, so later handlers
        // cannot assume the carry wa and che keys exist.
        _context.putValue(RtgKeys.RTG_CARRY_WA, carryWa);
        // grab carry wa itv
        Che carryChe = carryWa.getWorkassignmentChe();
        if (carryChe == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "carry work assignment does not have a che"));
            return;
        }
        _context.putValue(RtgKeys.RTG_CARRY_CHE, carryChe);
    }

    /**
     * The gate move check comes first, so a gate wi is its own carry wi whatever the purpose. Any
     * purpose that is neither inbound nor outbound returns null.
     */
    @Nullable
    protected WorkInstruction getCarryWiForRtgWi(@NotNull WorkInstruction inRtgWi, @NotNull WaMovePurposeEnum inMovePurpose) {
        if (inRtgWi.isGateMove()) {
            return inRtgWi;
        }
        if (AscMove.isInbound(inMovePurpose)) {
            // inbound: the carry wi precedes the rtg wi
            return inRtgWi.getPreviousWorkInstruction();
        }
        if (AscMove.isOutbound(inMovePurpose)) {
            // outbound: the carry wi follows the rtg wi
            return inRtgWi.getNextWorkInstruction();
        }
        return null;
    }
}
