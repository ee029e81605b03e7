/*
 * Runs after an RTG dispatch request to settle the CHE swap tied to it, if there is one. It looks
 * up the active swap through the controlFinder bean, using the request's RTG_SWAP_ITV_WI_GKEY
 * value. On success it records the dispatched work assignment on the swap and completes it; on
 * failure it aborts the swap.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.model.CheSwap;
import com.talbero.framework.util.resolver.N4Resolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completes the active CHE swap when the RTG dispatch succeeds, or aborts it when the dispatch fails.
 *
 */
public class RtgDispatcherCheSwapRunnable implements Runnable, N4Resolver {

	private final IDispatchRequest _request;

	public RtgDispatcherCheSwapRunnable(@NotNull IDispatchRequest inRequest) {
		_request = inRequest;
	}

	@Override
	public void run() {
		CheSwap activeSwap = getActiveCheSwapRecord();
		if (activeSwap == null) {
			return;
		}
		// A successful dispatch changes only a swap that is still incomplete. The work assignment
		// is hydrated from the request's gkey and set as the swap's new WA before completeSwap is
		// called.
		if (_request.isDispatchSuccess()) {
			if (activeSwap.isIncomplete()) {
				WorkAssignment rtgWa = WorkAssignment.hydrate(_request.getWaGkey());
				activeSwap.setCswRelatedCheNewWa(rtgWa);
				activeSwap.completeSwap("RTG dispatch successful");
			}
		} else {
			// A failed request aborts the active swap without checking whether it is incomplete.
			activeSwap.abortSwap("Swap completed with ASC dispatch failure");
		}
	}

	@Nullable
	protected CheSwap getActiveCheSwapRecord() {
		// A request without this value has no swap. Returning null here makes run return without
		// doing anything.
		Long itvWiGkey = _request.getValue(RtgKeys.RTG_SWAP_ITV_WI_GKEY);
		if (itvWiGkey == null) {
			return null;
		}
		IControlFinder controlFinder = (IControlFinder)getRoasteryBean("controlFinder");
		return controlFinder.findActiveSwapForItvWi(itvWiGkey);
	}
}
