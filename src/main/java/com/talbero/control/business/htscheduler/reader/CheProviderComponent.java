/*
 * doRun fetches ITVs first and then derives the auto truck flag. The order matters because
 * setChePoolCheKind reads the CHE list that fetchItvs has just added to the model. The ITV query
 * combines the model's pool gkey and snapshot time with the CHE kinds from the config provider.
 */
package com.talbero.control.business.htscheduler.reader;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Fetches eligible ITVs for the CHE pool and records in the model whether the pool contains auto trucks.
 */

public class CheProviderComponent extends AbstractHtSchedulerDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(CheProviderComponent.class);

	@Override
	protected void doRun() {
		fetchItvs();
		setChePoolCheKind();
	}

	protected void fetchItvs() {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		List<IHtChe> cheList = findItvs(getModel().getChePoolGkey());
		ct.reportInterval("fetchItvs");

		// An empty result is only logged with the #NO_RUN# marker; the method still carries on and
		// adds the empty list to the model.
		if (cheList.isEmpty()) {
			LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no eligible ITVs found.");
		}

		logChes(cheList, "ITVs queried from DB:");
		getModel().addChes(cheList);
	}

	protected void setChePoolCheKind() {
		List<IHtChe> cheList = getModel().getCheList();
		if (cheList.isEmpty()) {
			//No CHEs in the pool; leave the auto truck flag of the model unchanged.
			return;
		}
		// One auto truck is enough: for flags false and true the pool counts as an auto truck
		// pool.
		boolean chePoolHasAutoTruck = cheList.stream().anyMatch(IHtChe::isAutoTruck);
		LOGGER.trace("Is ChePool[" + getModel().getChePoolGkey() + "] auto truck pool? " + chePoolHasAutoTruck);
		getModel().setIsAutoTruckPool(chePoolHasAutoTruck);
	}

	/**
	 * The tests replace this method with a mock, so the data accessor is never reached there.
	 */
	protected List<IHtChe> findItvs(@NotNull Serializable inChePoolGkey) {
		return getDataAccessor().findItvs(inChePoolGkey, getSupportedCheKinds(), getModel().getSnapshotTime());
	}

	protected List<CheKindEnum> getSupportedCheKinds(){
		return getConfigProvider().getSupportedCheKinds();
	}

}
