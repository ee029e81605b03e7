/*
 * When ITV load swap at waterside is enabled and the model has CHEs, removes from the model every
 * CHE that the data accessor reports as having an active CheSwap plan. If no CHE is left
 * afterwards, it logs a no-run message.
 */
package com.talbero.control.business.htscheduler.reader;

import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.framework.util.LogUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class FilterItvWithCheSwapComponent extends AbstractHtSchedulerDataProviderComponent {

	@Override
	protected void doRun() {
		filterChesWithActiveCheSwap();
		// Checked after filtering, so it reports when the exclusions emptied the list.
		if (getModel().getCheList().isEmpty()) {
			LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no ITVs found eligible after considering active CheSwap plans");
		}
	}

	@Override
	protected boolean shouldRun() {
		return isItvLoadSwapAtWatersideEnabled() && !getModel().getCheList().isEmpty();
	}

	protected void filterChesWithActiveCheSwap() {
		IHtSchedulerModel model = getModel();
		Set<Long> chesWithActiveCheSwap = getDataAccessor().findChesWithActiveSwap();
		// The matches are collected into a separate list first, so excludeChe does not change the
		// list while it is being streamed.
		List<IHtChe> chesToExclude = model.getCheList().stream().filter(che -> chesWithActiveCheSwap.contains(che.getCheGkey())).collect(Collectors.toList());

		for (IHtChe che : chesToExclude) {
			model.excludeChe(che, " it has active CheSwap plan");
		}
	}

	private static final Logger LOGGER = Logger.getLogger(FilterItvWithCheSwapComponent.class);
}
