/*
 * Fails the dispatch when other units sit on top of the unit to be lifted in its origin stack. It
 * reads the origin YardStack that RtgDispatchPositionValidation stores in the context under
 * RTG_ORIGIN_YARDSTACK, so that handler has to run first, and it takes the origin tier from the
 * request. shouldRun skips moves whose purpose is TRANSFER_IN.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitFacilityVisitHbr;
import com.talbero.inventory.business.units.UnitHbr;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.model.YardStack;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Handler doing checks around overstowing
 *
 */
public class RtgDispatchOverstowChecks extends AbstractDispatchHandler {

	@Override
	public boolean shouldRun() {
		return !WaMovePurposeEnum.TRANSFER_IN.equals(getDispatchRequest().getWaMovePurpose());
	}

	@Override
	public void process() {
		IDispatchRequest request = _context.getDispatchRequest();
		IYardInventoryFinder yardInventoryFinder = getRoasteryBean("yardInventoryFinder");
		YardStack originYardStack = _context.findResource(RtgKeys.RTG_ORIGIN_YARDSTACK);
		// intValue() throws on a null tier; RtgDispatchNullChecks fails dispatch when the origin
		// tier is null.
		int originTier = request.getMoveOriginTier().intValue();
		// Any unit the finder reports above the origin tier blocks the move; for a lift from tier
		// 2, a unit at tier 3 is enough.
		List<UnitFacilityVisit> ufvList = yardInventoryFinder.findUfvsListForYardStackAboveTier(originYardStack, originTier);
		if (!ufvList.isEmpty()) {
			List<String> containerIds = ufvList.stream().map(UnitFacilityVisitHbr::getUfvUnit).map(UnitHbr::getUnitId).collect(Collectors.toList());
			// The message lists the unit ids of every blocking unit, not only the topmost one.
			_context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_CONTAINER_PRESENT_ON_TOP, containerIds));
		}
	}
}
