/*
 * Supplies the manned shuttle dispatch settings: a freshly built list of handlers for each
 * request, plus fixed answers for transactions, run-once, polling delay, worker thread count, the
 * dispatch look-ahead threshold and twin door directions. The handler list depends on whether the
 * request carries a destination block name.
 */
package com.talbero.control.business.dispatch2.mannedshuttle;

import com.talbero.control.business.dispatch2.IDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.handlers.CheStatusValidation;
import com.talbero.control.business.dispatch2.mannedshuttle.handlers.Ecn4BentoCompositionHandler;
import com.talbero.control.business.dispatch2.mannedshuttle.handlers.NullCheckValidation;
import com.talbero.control.business.dispatch2.mannedshuttle.handlers.TransferZoneDeckingHandler;
import com.talbero.control.business.dispatch2.mannedshuttle.handlers.TwinItvMoveValidation;
import com.talbero.control.business.dispatch2.mannedshuttle.handlers.TwinWiPositionValidation;
import com.talbero.control.business.dispatch2.mannedshuttle.handlers.TwinWiStatusValidation;
import com.talbero.control.business.dispatch2.mannedshuttle.handlers.WiPositionValidation;
import com.talbero.control.business.dispatch2.mannedshuttle.handlers.WiStatusValidation;
import com.talbero.external.optimization.AbstractConfigurationProvider;

import java.util.ArrayList;
import java.util.List;

public class BaseMannedShuttleDispatchConfigProvider extends AbstractConfigurationProvider implements IMannedShuttleDispatchConfigProvider {

	@Override
	public List<IDispatchHandler> getHandlers(IDispatchRequest inRequest) {
		// A new list of new handler instances is built on every call, so no handler object is
		// shared between requests.
		List<IDispatchHandler> handlers = new ArrayList<>();
		handlers.add(new NullCheckValidation());
		handlers.add(new TwinItvMoveValidation());
		handlers.add(new CheStatusValidation());
		handlers.add(new WiStatusValidation());
		handlers.add(new TwinWiStatusValidation());
		handlers.add(new WiPositionValidation());
		handlers.add(new TwinWiPositionValidation());

		// non-ECN4 handlers to deck on the transfer zone
		if (inRequest.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_DEST_BLOCK_NAME).isPresent()) {
			handlers.add(new TransferZoneDeckingHandler());
			handlers.add(new WiStatusValidation());
			handlers.add(new TwinWiStatusValidation());
			handlers.add(new WiPositionValidation());
			handlers.add(new TwinWiPositionValidation());
		}

		// Added last in both cases, after any decking handlers.
		handlers.add(new Ecn4BentoCompositionHandler());

		return handlers;
	}

	@Override
	public final boolean isTransactionRequired() {
		return false;
	}

	@Override
	public boolean isRunOnce() {
		return false;
	}

	@Override
	public long getDelayMillis() {
		// 1000 ms, so one second.
		return 1000;
	}

	@Override
	public int getWorkerThreadCount() {
		return 4;
	}

	@Override
	public long getDispatchThresholdInMillis() {
		// 60000 ms, so one minute; the data provider only picks scheduled moves whose start time
		// is no later than now plus this value.
		return 60000;
	}

	@Override
	public boolean shouldConsiderTwinDoorDirections() {
		return false;
	}
}
