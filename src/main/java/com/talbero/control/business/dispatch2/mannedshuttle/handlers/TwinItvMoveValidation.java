/*
 * Validates an optional twin ITV move whose gkey comes from REQUEST_TWIN_ITV_MOVE_GKEY; when that
 * key is absent the handler does nothing. Otherwise it loads the ItvMove, requires its WI gkey,
 * CHE gkey, purpose and CHE short name to be set and its CHE gkey to equal the request's. At the
 * first check that fails it stops and fails the dispatch with an INFO user message. Only when
 * every check passes is the move stored under CONTEXT_TWIN_ITV_MOVE, which TwinWiStatusValidation
 * reads next.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.control.business.itv.ItvMove;

import java.util.Optional;

public class TwinItvMoveValidation extends AbstractDispatchHandler {
    @Override
    public void process() {
        IDispatchRequest request = getDispatchRequest();

        // If a twin move is not provided, then do not execute this handler as it is irrelevant
        Optional<Long> twinItvMoveGkeyOptional = _context.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_TWIN_ITV_MOVE_GKEY);
        if (!twinItvMoveGkeyOptional.isPresent()) {
            return;
        }

        Long twinItvMoveGkey = twinItvMoveGkeyOptional.get();
        // A gkey with no matching entity leads to the null check below, which fails the dispatch
        // instead of continuing.
        ItvMove twinItvMove = getEntity(ItvMove.class, twinItvMoveGkey);
        if (twinItvMove == null) {
            _context.setDispatchFailed(
                    createUserMessage(ControlPropertyKeys.INFO, "Twin ItvMove not found for gkey " + twinItvMoveGkey));
            return;
        }

        if (twinItvMove.getItvmoveWiGkey() == null) {
            _context.setDispatchFailed(createUserMessage(
                    ControlPropertyKeys.INFO, "WorkInstruction gkey is null for Twin ItvMove gkey " + twinItvMoveGkey));
            return;
        }

        // This check must stay ahead of the CHE comparison below, which calls equals on this value
        // and would throw on null.
        if (twinItvMove.getItvmoveCheGkey() == null) {
            _context.setDispatchFailed(
                    createUserMessage(ControlPropertyKeys.INFO, "Che gkey is null for Twin ItvMove gkey " + twinItvMoveGkey));
            return;
        }

        if (twinItvMove.getItvmovePurpose() == null) {
            _context.setDispatchFailed(createUserMessage(
                    ControlPropertyKeys.INFO, "WA move purpose is null for Twin ItvMove gkey " + twinItvMoveGkey));
            return;
        }

        if (twinItvMove.getItvmoveCheShortName() == null) {
            _context.setDispatchFailed(createUserMessage(
                    ControlPropertyKeys.INFO, "Che short name is null for Twin ItvMove gkey " + twinItvMoveGkey));
            return;
        }

        //There is an ItvMove but, it doesn't match the current che
        if (!twinItvMove.getItvmoveCheGkey().equals(request.getCheGkey())) {
            _context.setDispatchFailed(
                    createUserMessage(ControlPropertyKeys.INFO, "che gkey does not match for twin ItvMove gkey " + twinItvMoveGkey));
            return;
        }

        // Since this is reached only after all checks pass, the presence of this context value
        // means the move has all checked fields set and belongs to the requesting CHE.
        _context.putValue(MannedShuttleDispatchKeys.CONTEXT_TWIN_ITV_MOVE, twinItvMove);
    }
}
