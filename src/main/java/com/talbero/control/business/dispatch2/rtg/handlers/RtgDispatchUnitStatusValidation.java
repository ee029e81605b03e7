/*
 * Rejects a dispatch request whose unit is missing or already being worked. It loads the
 * UnitFacilityVisit for the request's ufv gkey and fails with an INFO message if none exists.
 * Otherwise it stores the visit in the context, asks the "controlFinder" bean for an ongoing ASC
 * work instruction, and fails with that instruction's description if one is found.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

public class RtgDispatchUnitStatusValidation extends AbstractDispatchHandler {

	@Override
	public void process() {
		IDispatchRequest request = _context.getDispatchRequest();
		UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, request.getUfvGkey());

		if (ufv == null) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "ufv not found in database"));
			return;
		}

		// Stored before the ongoing-instruction check, so the visit is in the context even when
		// that check fails the request.
		_context.putValue(RtgKeys.RTG_UFV, ufv);

		// The query below is keyed by the request's uyv gkey, not the ufv gkey used for the load
		// above.
		IControlFinder controlFinder = (IControlFinder) getRoasteryBean("controlFinder");

		// A unit with an ongoing work instruction cannot be dispatched again
		WorkInstruction ongoingWi = controlFinder.findOngoingAscWorkInstructionForUnit(request.getUyvGkey());

		if (ongoingWi != null) {
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_ONGOING_WI_FOR_CONTAINER, ongoingWi.describeWi()));
			return;
		}
	}
}
