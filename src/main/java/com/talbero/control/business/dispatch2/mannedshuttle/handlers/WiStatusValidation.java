/*
 * Checks the work instruction named by a dispatch request before later handlers use it. The
 * dispatch fails with an INFO message at the first gap: no gkey, no stored work instruction, or a
 * null pkey, XPS object version, UYV, move kind or UFV. The checks run in order and each one
 * returns at once, so only one failure message is ever set. When every check passes, the work
 * instruction and its UFV go into the shared context for later handlers.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.apache.log4j.Logger;

public class WiStatusValidation extends AbstractDispatchHandler {
    private static final Logger LOGGER = Logger.getLogger(WiStatusValidation.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void process() {
        IDispatchRequest request = getDispatchRequest();
        Long wiGkey = request.getWiGkey();
        if (wiGkey == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "manned shuttle WI gkey is null"));
            return;
        }
        // A null result here counts as the work instruction not being found, and the next check
        // handles it.
        WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey);
        if (wi == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "WI not found in database, gkey: " + wiGkey));
            return;
        }
        if (wi.getWiPkey() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "WI missing pkey, gkey: " + wiGkey));
            return;
        }
        if (wi.getWiXpsObjectVersion() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "WI missing xps object version, gkey: " + wiGkey));
            return;
        }
        if (wi.getWiUyv() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "WI missing UYV, gkey: " + wi.getWiGkey()));
            return;
        }
        if (wi.getWiMoveKind() == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "WI missing move kind, gkey: " + wiGkey));
            return;
        }
        // The UFV is read once and kept in a local, so the value that is checked is the same one
        // stored below.
        UnitFacilityVisit ufv = wi.getWiUfv();
        if (ufv == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "WI missing UFV, gkey: " + wiGkey));
            return;
        }
        // Both values are stored only after every check has passed, so after a failed dispatch
        // neither key is in the context.
        _context.putValue(MannedShuttleDispatchKeys.CONTEXT_WI_UFV, ufv);
        _context.putValue(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION, wi);

    }

}
