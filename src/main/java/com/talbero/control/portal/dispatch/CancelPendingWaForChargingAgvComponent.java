/*
 * Finds offline AGVs with a yellow or red battery state whose last known position is a recharge
 * location, and cancels their pending work assignments on an executor. The public entry point
 * stores the dispatcher and finder in fields and runs one Che query. It filters the rows on
 * position and queues one task per matching gkey. Each task opens its own transaction, reloads the
 * Che and calls cancelPendingWaForChe with the stored finder and dispatcher.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CancelPendingWaForChargingAgvComponent implements ICheDispatcherComponent {

	public CancelPendingWaForChargingAgvComponent() {
	}

	/**
	 * Cancels the pending work assignments of offline AGVs with a Yellow/Red battery state
	 * that are located in a recharge location.
	 *
	 * @param inControlDispatcher control dispatcher
	 * @param inControlFinder  control finder
	 * @param inCallerProcess process name identifying the caller
	 * @param inUserContext UserContext
	 * @param inChePoolGkey Che pool gkey
	 * @param inNumOfThreadsForExecutorService num of threads for Executor Service
	 */
	public void cancelPendingWaForOfflineAgvs(@NotNull IControlDispatcher inControlDispatcher,
											  @NotNull IControlFinder inControlFinder,
											  @NotNull String inCallerProcess,
											  @NotNull UserContext inUserContext,
											  @Nullable Long inChePoolGkey,
											  int inNumOfThreadsForExecutorService) {
		// These fields must be set before any task is queued. Worker tasks read them through the
		// getters when they run, and a later call replaces them.
		_controlDispatcher = inControlDispatcher;
		_controlFinder = inControlFinder;
		LOGGER.trace("CancelPendingWaForOfflineAgvComponent - Searching for Yellow/Red battery state offline Agvs in Recharge locations");
		List<Long> offlineItvGkeys = collectChargingAgvsAtBatteryStation(inChePoolGkey);

		// An empty result returns before any executor is created.
		if (offlineItvGkeys.isEmpty()) {
			LOGGER.trace("CancelPendingWaForOfflineAgvComponent - No Yellow/Red battery state offline Agvs in Recharge locations found");
			return;
		}

		cancelWorkAssignments(offlineItvGkeys, inCallerProcess, inNumOfThreadsForExecutorService, inUserContext);

	}

	protected List<Long> collectChargingAgvsAtBatteryStation(@Nullable Long inChePoolGkey) {
		// Filters in the database on kind (AGV only), energy state (YELLOW or RED) and status
		// (UNAVAIL only). It fetches the last known position as a field because the recharge check
		// is applied to each row in Java below.
		DomainQuery cheDq = QueryUtils.createDomainQuery("Che").
				addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, getSupportedCheKinds())).
				addDqPredicate(PredicateFactory.in(ArgoField.CHE_ENERGY_STATE_ENUM, ImmutableSet.of(BatteryStateEnum.YELLOW, BatteryStateEnum.RED))).
				addDqField(ArgoField.CHE_LAST_KNOWN_LOC_POS).
				addDqPredicate(PredicateFactory.in(ArgoField.CHE_STATUS_ENUM, getValidCheStatuses()));
		cheDq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

		// A null pool gkey adds no pool restriction, so Ches from every pool qualify.
		if (inChePoolGkey != null) {
			cheDq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_POOL, inChePoolGkey));
		}

		QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(cheDq);

		List<Long> ches = new ArrayList<>();

		// A row whose position is null or not a recharge position is dropped. For example, three
		// matching AGVs of which one sits at a recharge location yield a one-element list.
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			LocPosition chePosition = (LocPosition) qr.getValue(i, ArgoField.CHE_LAST_KNOWN_LOC_POS);
			Long cheGkey = (Long) qr.getValue(i, qr.getPrimaryKeyField());

			if ((chePosition != null) && chePosition.isRecharge()) {
				ches.add(cheGkey);
			}
		}

		return ches;
	}

	protected void cancelWorkAssignments(Collection<Long> inCheGkeys,
										 String inCallerProcess,
										 int inNumOfThreadsForExecutorService,
										 UserContext inUserContext) {

		// One executor per call, sized by the caller's thread count. It is shut down only after
		// every gkey has been handed to executeCancellationTask.
		ExecutorService executor = createExecutorService(inCallerProcess, inNumOfThreadsForExecutorService);

		inCheGkeys.forEach(cheGkey -> executeCancellationTask(cheGkey, inCallerProcess, executor, inUserContext));

		shutdownExecutorService(executor);
	}

	protected void executeCancellationTask(Long inCheGkey,
										   String inCallerProcess,
										   ExecutorService inExecutor,
										   UserContext inUserContext) {

		try {
			// This only queues the work. The Che is loaded and its assignments cancelled later on
			// an executor thread.
			inExecutor.execute(new Runnable() {
				@Override
				public void run() {
					LOGGER.trace("Executing task for Che gkey:" + inCheGkey +
							" and caller process:" + inCallerProcess);
					cancelPendingWaForOfflineChargingAgvTask(inCheGkey, inUserContext);
				}
			});
		} catch (RejectedExecutionException e) {
			LOGGER.error("An error [" + e.getMessage() + "] occurred while processing caller process:" + inCallerProcess);
		}
	}

	protected void cancelPendingWaForOfflineChargingAgvTask(@NotNull final Long inCheGkey, @NotNull UserContext inUserContext) {
		// A fresh template per task, bound to the caller's user context, so each Che is processed
		// in its own transaction.
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);

		CarinaPersistenceCallback callback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				final Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
				// The Che may be gone between the query and this task. In that case the task only
				// warns and returns without throwing.
				if (che == null) {
					LOGGER.log(Level.WARN, "The Itv queried cannot be found in the database [che gkey=" + inCheGkey + "]");
					return;
				}
				LOGGER.log(Level.DEBUG, "Agv is offline in a recharge zone, attempting to cancel pending WAs for  " + ControlUtils.describeChe(che));
				try {
					cancelPendingWaForChe(che, getControlFinder(), getControlDispatcher(), "Agv is offline and charging");
				} catch (BizViolation inBizViolation) {
					// doInTransaction does not let the BizViolation out as is, so it is rethrown
					// wrapped in a BizFailure.
					throw BizFailure.wrap(inBizViolation);
				}
			}
		};

		MessageCollector messageCollector = persistenceTemplate.invoke(callback);
		// Errors reported by the template are only logged with the Che gkey. Nothing reaches
		// cancelPendingWaForOfflineAgvs.
		if (messageCollector.hasError()) {
			LOGGER.log(Level.ERROR, "cancelPendingWaForOfflineChargingAgvTask [Che:" + inCheGkey + ", " + messageCollector.toString() + "]");
		}
	}

	@NotNull
	protected IControlFinder getControlFinder() {
		return _controlFinder;
	}

	protected Set<CheKindEnum> getSupportedCheKinds() {
		return _supportedCheKinds;
	}

	protected Set<CheStatusEnum> getValidCheStatuses() {
		return _validCheStatusEnums;
	}

	protected IControlDispatcher getControlDispatcher() {
		return _controlDispatcher;
	}

	private IControlDispatcher _controlDispatcher;
	private IControlFinder _controlFinder;
	/**
	 * Fixed query criteria are UNAVAIL status only and AGV kind only. Subclasses can change them
	 * by overriding the getters.
	 */
	private final Set<CheStatusEnum> _validCheStatusEnums = ImmutableSet.of(CheStatusEnum.UNAVAIL);
	private final Set<CheKindEnum> _supportedCheKinds = ImmutableSet.of(CheKindEnum.AGV);
	private static final Logger LOGGER = Logger.getLogger(CancelPendingWaForChargingAgvComponent.class);

}
