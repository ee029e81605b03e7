/*
 * Removes from the model's CHE list each CHE whose battery state is YELLOW while it is charging,
 * giving excludeChe a reason text. The component runs only when the CHE list is non-empty.
 */
package com.talbero.control.business.htscheduler.reader;

import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import org.apache.log4j.Logger;

/**
 * This component filters out the ITVs whose battery state is YELLOW and that are currently charging.
 */
public class FilterItvByBatteryStatusComponent extends AbstractHtSchedulerDataProviderComponent {

	@Override
	protected boolean shouldRun() {
		return !getModel().getCheList().isEmpty();
	}

	@Override
	protected void doRun() {
		filterItvByBatteryState();
	}

	protected void filterItvByBatteryState() {
		IHtSchedulerModel model = getModel();
		for (IHtChe che : model.getCheList()) {
			// Both conditions must hold. A YELLOW CHE that is not charging stays, and so does a
			// charging CHE in any other state.
			if (BatteryStateEnum.YELLOW.equals(che.getBatteryState()) && che.isCharging()) {
				model.excludeChe(che, " it's battery state is YELLOW and currently charging");
			}
		}
	}

	private static final Logger LOGGER = Logger.getLogger(FilterItvByBatteryStatusComponent.class);
}
