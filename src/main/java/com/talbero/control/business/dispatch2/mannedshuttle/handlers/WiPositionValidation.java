/*
 * Validates the positions of the primary work instruction from CONTEXT_WORK_INSTRUCTION. It uses
 * the same checks as TwinWiPositionValidation but writes the non-twin request and context keys.
 * The from-position is stored once it has a slot; the to-position must have a slot and a bin with
 * a gkey and a name. VeslLoad and YardMove moves whose container is not at the transfer zone are
 * flagged and failed. On success the destination bin gkey and name go into the request and the
 * to-position into CONTEXT_WI_TO_POS. The static isContainerNotAtTz is shared with the twin
 * handler.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.inventory.business.moves.WorkInstruction;

public class WiPositionValidation extends AbstractDispatchHandler {
    @Override
    public void process() {

        // A WorkInstruction must already be stored under CONTEXT_WORK_INSTRUCTION before this
        // runs; the result is cast and dereferenced without a check.
        WorkInstruction wi = (WorkInstruction) findResource(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION);

        final LocPosition fromPos = wi.getWiFromPosition();
        if (fromPos == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI missing from LocPosition, gkey: " + wi.getWiGkey()));
            return;
        }
        if (fromPos.getPosSlot() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI from LocPosition missing pos slot, gkey: " + wi.getWiGkey()));
            return;
        }
        // Stored before the to-position checks, so it stays in the context even when a later check
        // fails the dispatch.
        _context.putValue(MannedShuttleDispatchKeys.CONTEXT_WI_FROM_POS, fromPos);

        LocPosition toPos = wi.getWiToPosition();
        if (toPos == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI missing to LocPosition, gkey: " + wi.getWiGkey()));
            return;
        }
        if (toPos.getPosSlot() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI to LocPosition missing pos slot, gkey: " + wi.getWiGkey()));
            return;
        }
        if (toPos.getPosBin() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI to LocPosition missing bin, gkey: " + wi.getWiGkey()));
            return;
        }
        if (toPos.getPosBin().getAbnGkey() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI to LocPosition missing bin gkey, gkey: " + wi.getWiGkey()));
            return;
        }
        if (toPos.getPosBin().getAbnName() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI to LocPosition missing bin name, gkey: " + wi.getWiGkey()));
            return;
        }

        // Must follow the from-position null check because isContainerNotAtTz dereferences it.
        // Other move kinds never reach the transfer zone check.
        if ((WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()) || WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind())) &&
                isContainerNotAtTz(wi)) {
            // The not-ready flag is set on the request together with the failure, so request
            // consumers can tell this case apart from other position failures.
            getDispatchRequest().putValue(MannedShuttleDispatchKeys.REQUEST_CONTAINER_NOT_READY_AT_TZ, Boolean.TRUE);
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "Container for WI " + wi.getWiGkey() + " is not ready at Transfer Zone, cannot be dispatched"));
            return;
        }
        getDispatchRequest().putValue(MannedShuttleDispatchKeys.REQUEST_DEST_POS_BIN_GKEY, toPos.getPosBin().getAbnGkey());
        getDispatchRequest().putValue(MannedShuttleDispatchKeys.REQUEST_DEST_POS_BIN_NAME, toPos.getPosBin().getAbnName());

        // CONTEXT_WI_TO_POS is what TransferZoneDeckingHandler consults for its waterside transfer
        // point check, per its tests.
        _context.putValue(MannedShuttleDispatchKeys.CONTEXT_WI_TO_POS, toPos);
    }

    /**
     * A container is not at TZ if the container is not in the Transfer zone yet or if the container is not in the from pos of the WI
     */
    public static boolean isContainerNotAtTz(WorkInstruction inWi) {
        final LocPosition fromPosition = inWi.getWiFromPosition();
        // The container's UFV and its last known position must be non-null, since both are
        // dereferenced. Short-circuiting means a yard position outside the transfer zone returns
        // true without looking at the last known position. A transfer zone position whose last
        // known position matches returns false. A non-yard from-position is decided by the
        // position match alone.
        return (fromPosition.isYardPosition() && !fromPosition.isTransferZone()) ||
                !inWi.getWiUfv().getUfvLastKnownPosition().isSamePosition(fromPosition);
    }
}
