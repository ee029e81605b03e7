/*
 * Rejects a manned shuttle dispatch request when any of five required values is missing, by
 * marking the context's dispatch failed with an info message naming the first one found null.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;

/**
 * Check that WorkInstruction gkey, Che gkey, WA move purpose, ItvMove gkey and Che short name are not null
 *
 */
public class NullCheckValidation extends AbstractDispatchHandler {

	@Override
	public void process() {
		IDispatchRequest request = getDispatchRequest();

		// The checks form one else-if chain in a fixed order, so a request missing several values
		// reports only the first; for example, a null WI gkey and a null Che gkey yield just
		// "WorkInstruction gkey is null". When all five are present nothing is set.
		if (request.getWiGkey() == null) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "WorkInstruction gkey is null"));
		} else if (request.getCheGkey() == null) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "Che gkey is null"));
		} else if (request.getWaMovePurpose() == null) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "WA move purpose is null"));
		} else if (request.getValue(MannedShuttleDispatchKeys.REQUEST_ITV_MOVE_GKEY) == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "ItvMove gkey is null"));
        } else if (request.getValue(MannedShuttleDispatchKeys.REQUEST_CHE_SHORT_NAME) == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "Che short name is null"));
        }
	}
}
