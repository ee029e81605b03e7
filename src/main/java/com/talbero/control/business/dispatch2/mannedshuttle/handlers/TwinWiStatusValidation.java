/*
 * Turns the twin ITV move stored under CONTEXT_TWIN_ITV_MOVE into its work instruction; when no
 * twin move is present the handler does nothing. It requires the move's WI gkey, loads that work
 * instruction, and requires its pkey, XPS object version and UYV to be set. At the first gap it
 * fails the dispatch with an INFO user message. Only a fully checked instruction is stored under
 * CONTEXT_TWIN_WORK_INSTRUCTION, where TwinWiPositionValidation picks it up.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Optional;

public class TwinWiStatusValidation extends AbstractDispatchHandler {
    @Override
    public void process() {
        Optional<ItvMove> twinItvMoveOptional =
                findResourceOptional(MannedShuttleDispatchKeys.CONTEXT_TWIN_ITV_MOVE);
        if (!twinItvMoveOptional.isPresent()) {
            return;
        }
        ItvMove twinItvMove = twinItvMoveOptional.get();

        // A twin ItvMove without a WI gkey cannot be dispatched
        if (twinItvMove.getItvmoveWiGkey() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "manned shuttle twin WI gkey is null for ItvMove Gkey " + twinItvMove.getItvmoveGkey()));
            return;
        }

        // getEntity can return null when no row matches the gkey; the next check turns that into a
        // dispatch failure.
        WorkInstruction twinWi = getEntity(WorkInstruction.class, twinItvMove.getItvmoveWiGkey());
        if (twinWi == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI not found in database, gkey: " + twinItvMove.getItvmoveWiGkey()));
            return;
        }
        if (twinWi.getWiPkey() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI missing pkey, gkey: " + twinWi.getWiGkey()));
            return;
        }
        // The checks run in a fixed order and each returns at once, so only the first missing
        // field is reported.
        if (twinWi.getWiXpsObjectVersion() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI missing xps object version, gkey: " + twinWi.getWiGkey()));
            return;
        }
        if (twinWi.getWiUyv() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "WI missing UYV, gkey: " + twinWi.getWiGkey()));
            return;
        }

        // This value is stored only after every check passes, so handlers reading it can rely on
        // pkey, XPS object version and UYV being present.
        _context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION, twinWi);
    }
}
