package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.io.Serializable;
import java.util.Objects;

/**
 * Handler to validate the integrity of the rtg move to be dispatched.
 * <p>
 * The handler is to check the validity of a couple of things before dispatching
 * as mentioned in
 * <ul>
 *     <li> If the {@link RtgMove} version number during dispatch is the same as
 *     the one carried by the dispatch request </li>
 *     <li> Validate if purpose is valid </li>
 *     <li> Validate if certain properties needed for the rtg move is <code>null</code> </li>
 * </ul>
 *
 */
public class RtgDispatchNullChecks extends AbstractDispatchHandler {

	@Override
	public void process() {
		IDispatchRequest request = _context.getDispatchRequest();
		// The version check runs first and returns on its own, so a stale move fails with its own
		// message key before any of the field checks.
		if (!isRtgMoveVersionNumberConsistent(request)) {
			PropertyKey messageKey = ControlPropertyKeys.DISPATCH_VALIDATE_INCONSISTENT_RTG_MOVE_VERSION_NUMBER;
			_context.setDispatchFailed(createUserMessage(messageKey));
			return;
		}
		// This is an else-if chain, so only the first missing value is reported and the order of
		// the branches decides which message the user sees.
		if (!isValidMovePurpose(request.getWaMovePurpose())) {
			PropertyKey messageKey = ControlPropertyKeys.INFO;
			_context.setDispatchFailed(createUserMessage(messageKey, "is an invalid waMovePurpose"));
		} else if (request.getUyvGkey() == null) {
			PropertyKey messageKey = ControlPropertyKeys.INFO;
			_context.setDispatchFailed(createUserMessage(messageKey, "uyvGkey is null"));
		} else if (request.getUfvGkey() == null) {
			PropertyKey messageKey = ControlPropertyKeys.INFO;
			_context.setDispatchFailed(createUserMessage(messageKey, "ufvGkey is null"));
		} else if (request.getCheGkey() == null) {
			PropertyKey messageKey = ControlPropertyKeys.INFO;
			_context.setDispatchFailed(createUserMessage(messageKey, "cheGkey is null"));
		} else if (request.getMoveOriginStackGkey() == null) {
			PropertyKey messageKey = ControlPropertyKeys.INFO;
			_context.setDispatchFailed(createUserMessage(messageKey, "move origin stack gkey is null"));
		} else if (request.getMoveDestinationStackGkey() == null) {
			PropertyKey messageKey = ControlPropertyKeys.INFO;
			_context.setDispatchFailed(createUserMessage(messageKey, "moveDestination stack gkey is null"));
		} else if (request.getMoveOriginTier() == null) {
			PropertyKey messageKey = ControlPropertyKeys.INFO;
			_context.setDispatchFailed(createUserMessage(messageKey, "move origin tier is null"));
		} else if (request.getMoveDestinationTier() == null) {
			PropertyKey messageKey = ControlPropertyKeys.INFO;
			_context.setDispatchFailed(createUserMessage(messageKey, "move destination tier is null"));
		}
	}

	/**
	 * Valid purposes are exactly those AscMove recognizes; subclasses may override this.
	 */
	protected boolean isValidMovePurpose(WaMovePurposeEnum inWaMovePurpose) {
		return AscMove.isRecognizedAscMovePurpose(inWaMovePurpose);
	}

	protected boolean isRtgMoveVersionNumberConsistent(IDispatchRequest inRequest) {
		RtgMove rtgMove = getEntity(RtgMove.class, (Serializable) inRequest.findResource(RtgKeys.RTG_MOVE_GKEY));
		// Defaults to null when the request carries no version number.
		Integer versionNumber = inRequest.findResource(RtgKeys.RTG_MOVE_VERSION_NUMBER, null);
		// Objects.equals treats two nulls as equal, so a null on both sides passes and a null on
		// only one side fails.
		return Objects.equals(rtgMove.getRtgmoveVersionNumber(), versionNumber);
	}
}
