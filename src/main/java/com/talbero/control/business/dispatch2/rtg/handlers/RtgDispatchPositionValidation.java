/*
 * Resolves the origin and destination YardStacks from the request's stack gkeys and fails dispatch
 * if either is missing. It builds yard LocPositions for both ends from the stack, the unit's basic
 * length and the requested tier. The stacks and positions go into the dispatch context under
 * RtgKeys entries, so later handlers can read them without a second lookup;
 * RtgDispatchOverstowChecks reads RTG_ORIGIN_YARDSTACK this way. Unless the move purpose is
 * TRANSFER_IN, dispatch then fails when the unit's last known position differs from the built
 * origin position.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;
import com.talbero.framework.util.internationalization.PropertyKey;

/**
 * This is to check that the dispatch origin stack and destination stack are present.
 * Moreover the unit has to present in the origin stack and tier before dispatching.
 *
 */
public class RtgDispatchPositionValidation extends AbstractDispatchHandler {

	@Override
	public void process() {

		IDispatchRequest request = getDispatchRequest();

		YardStack originStack = getEntity(YardStack.class, request.getMoveOriginStackGkey());
		if (originStack == null) {
			PropertyKey messageKey = ControlPropertyKeys.RTG_DISPATCHER_ORIGIN_STACK_NOT_FOUND;
			_context.setDispatchFailed(createUserMessage(messageKey));
			// Returning here means nothing has been stored in the context yet, so no later reader
			// finds a stale origin stack for this request.
			return;
		}
		_context.putValue(RtgKeys.RTG_ORIGIN_YARDSTACK, originStack);

		YardStack destStack = getEntity(YardStack.class, request.getMoveDestinationStackGkey());
		if (destStack == null) {
			PropertyKey messageKey = ControlPropertyKeys.RTG_DISPATCHER_DESTINATION_STACK_NOT_FOUND;
			_context.setDispatchFailed(createUserMessage(messageKey));
			return;
		}
		_context.putValue(RtgKeys.RTG_DESTINATION_YARDSTACK, destStack);

		// RTG_UFV must already be among the resources. Its single basic length is used for both
		// positions, because the same unit is picked up and set down.
		UnitFacilityVisit ufv = findResource(RtgKeys.RTG_UFV);
		EquipBasicLengthEnum equipmentLength = ufv.getBasicLength();
		LocPosition originPos = LocPosition.createYardPosition(
				ContextHelper.getThreadYard(), originStack, "", equipmentLength
				, request.getMoveOriginTier()
		);
		_context.putValue(RtgKeys.RTG_ORIGIN_LOCPOS, originPos);

		LocPosition destPos = LocPosition.createYardPosition(
				ContextHelper.getThreadYard(), destStack, "", equipmentLength
				, request.getMoveDestinationTier()
		);
		_context.putValue(RtgKeys.RTG_DESTINATION_LOCPOS, destPos);

		// validate unit present in the origin position
		if (!WaMovePurposeEnum.TRANSFER_IN.equals(request.getWaMovePurpose())) {
			LocPosition ufvPos = ufv.getUfvLastKnownPosition();
			// Compares the origin built from the move with where the unit was last recorded. A
			// mismatch means the unit is no longer where the move expects it, and the message
			// carries both positions.
			if (!originPos.isSamePosition(ufvPos)) {
				PropertyKey messageKey = ControlPropertyKeys.RTG_DISPATCHER_CONTAINER_NOT_PRESENT_AT_MOVE_ORIGIN;
				_context.setDispatchFailed(createUserMessage(messageKey, originPos, ufvPos));
				return;
			}
		}
	}
}
