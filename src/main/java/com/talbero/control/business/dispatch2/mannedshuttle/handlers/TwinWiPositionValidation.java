/*
 * Validates the positions of the twin work instruction stored under CONTEXT_TWIN_WORK_INSTRUCTION,
 * which TwinWiStatusValidation puts there; without it the handler does nothing. It requires a
 * from-position with a slot, then a to-position with a slot and a bin with a gkey and a name, and
 * fails the dispatch at the first gap. For VeslLoad and YardMove twins whose container is not at
 * the transfer zone, it flags the request and fails. Otherwise it copies the destination bin gkey
 * and name into the request and stores the to-position, using the twin keys that mirror
 * WiPositionValidation.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Optional;

public class TwinWiPositionValidation extends AbstractDispatchHandler {
    @Override
    public void process() {
        Optional<WorkInstruction> twinWiOptional =
                findResourceOptional(MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION);
        if (!twinWiOptional.isPresent()) {
            return;
        }
        WorkInstruction twinWi = twinWiOptional.get();

        LocPosition fromPos = twinWi.getWiFromPosition();
        if (fromPos == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "Twin WI missing from LocPosition, gkey " + twinWi.getWiGkey()));
            return;
        }
        if (fromPos.getPosSlot() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "Twin WI from LocPosition missing pos slot, gkey " + twinWi.getWiGkey()));
            return;
        }
        // The from-position is stored before the to-position checks. If a later check fails, the
        // context still holds CONTEXT_TWIN_WI_FROM_POS.
        _context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WI_FROM_POS, fromPos);

        LocPosition toPos = twinWi.getWiToPosition();
        if (toPos == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "Twin WI missing to LocPosition, gkey " + twinWi.getWiGkey()));
            return;
        }
        if (toPos.getPosSlot() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "Twin WI to LocPosition missing pos slot, gkey " + twinWi.getWiGkey()));
            return;
        }
        if (toPos.getPosBin() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "Twin WI to LocPosition missing bin, gkey: " + twinWi.getWiGkey()));
            return;
        }
        // Both the bin gkey and the bin name must be non-null because both are copied into the
        // request below.
        if (toPos.getPosBin().getAbnGkey() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "Twin WI to LocPosition missing bin gkey, gkey: " + twinWi.getWiGkey()));
            return;
        }
        if (toPos.getPosBin().getAbnName() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "Twin WI to LocPosition missing bin name, gkey: " + twinWi.getWiGkey()));
            return;
        }

        // isContainerNotAtTz dereferences the from-position, so this check must stay after the
        // from-position null check. Other move kinds, such as VeslDisch, skip it entirely.
        if ((WiMoveKindEnum.VeslLoad.equals(twinWi.getWiMoveKind()) || WiMoveKindEnum.YardMove.equals(twinWi.getWiMoveKind())) &&
                WiPositionValidation.isContainerNotAtTz(twinWi)) {
            // The flag goes on the request rather than the context, so it travels with the failed
            // request alongside the failure message.
            getDispatchRequest().putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_CONTAINER_NOT_READY_AT_TZ, Boolean.TRUE);
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "Container for WI " + twinWi.getWiGkey() + " is not ready at Transfer Zone, cannot be dispatched"));
            return;
        }
        // The destination bin values are written only when every check has passed, so a failed
        // twin leaves these request keys unset.
        getDispatchRequest().putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_DEST_POS_BIN_GKEY, toPos.getPosBin().getAbnGkey());
        getDispatchRequest().putValue(MannedShuttleDispatchKeys.REQUEST_TWIN_DEST_POS_BIN_NAME, toPos.getPosBin().getAbnName());

        _context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WI_TO_POS, toPos);
    }
}
