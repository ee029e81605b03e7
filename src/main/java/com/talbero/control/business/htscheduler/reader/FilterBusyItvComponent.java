package com.talbero.control.business.htscheduler.reader;

import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.framework.util.LogUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This component scans the current CHE List, and looks for 'ready' CHEs for scheduling.
 * Depending upon the value of {@link com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider#scheduleToBusyEnabled()}, all CHEs will be added to the model,
 * or idle ones only will be added
 */


public class FilterBusyItvComponent extends AbstractHtSchedulerDataProviderComponent {

	@Override
	protected void doRun() {
		filterBusyChesIfNecessary();
	}

	@Override
	protected boolean shouldRun() {
		// With no CHEs, nothing is added to the ready list, and later components that check it
		// stay idle.
		return !getModel().getCheList().isEmpty();
	}


	/**
	 * When schedule-to-busy is on, every CHE is ready whether busy or not. When it is off, only
	 * CHEs the model reports as not busy are ready.
	 */
	protected void filterBusyChesIfNecessary() {
		if (isScheduleToBusyEnabled()) {
			addAllChesToModel();
		} else {
			addIdleChesToModel();
		}
	}

	protected void addAllChesToModel() {
		getModel().addChesReadyForScheduling(getModel().getCheList());
	}

	protected void addIdleChesToModel() {
		IHtSchedulerModel model = getModel();
		// Busy state is decided by the model from the CHE gkey.
		List<IHtChe> idleAgvs = model.getCheList().stream().filter(inChe -> !model.isBusy(inChe.getCheGkey())).collect(Collectors.toList());
		model.addChesReadyForScheduling(idleAgvs);
		logChes(idleAgvs, "Ches eligible for scheduling...: ");

		// The empty list is still written to the model first. FilterMovesComponent then skips,
		// because its shouldRun needs ready CHEs.
		if (idleAgvs.isEmpty()) {
			LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no eligible Ches found for scheduling.");
		}
	}

	private static final Logger LOGGER = Logger.getLogger(FilterBusyItvComponent.class);
}
