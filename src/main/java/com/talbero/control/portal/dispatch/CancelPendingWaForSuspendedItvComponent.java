/*
 * Finds active AGV and ASH machines whose auto dispatch is suspended, optionally within one pool,
 * and cancels their pending work assignments. cancelPendingWaForSuspendedItvs stores the
 * dispatcher, runs the query in collectAllSuspendedItvs, then passes the keys to
 * cancelWorkAssignments. cancelWorkAssignments submits one task per machine to an executor and
 * then shuts the executor down. Each task opens its own transaction through PersistenceTemplate,
 * reloads the machine and delegates to cancelPendingWaForChe with the finder and the dispatcher.
 * The dispatcher field is the state shared between the caller and the tasks, so it has to be set
 * before any task is submitted.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CancelPendingWaForSuspendedItvComponent implements ICheDispatcherComponent {

	/**
	 * Set on every call to cancelPendingWaForSuspendedItvs and read by the tasks through
	 * getControlDispatcher; it stays null until the first call.
	 */
	private IControlDispatcher _controlDispatcher;

	/**
	 * This method searches for autoDispatchSuspended Itvs found in the database and cancels the pending WorkAssignments for those found Itvs
	 */
	public void cancelPendingWaForSuspendedItvs(@NotNull IControlDispatcher inControlDispatcher,
												@NotNull String inCallerProcess,
												@NotNull UserContext inUserContext,
												@Nullable Long inChePoolGkey,
												int inNumOfThreadsForExecutorService) {
		// Assigned before any task is submitted, so worker threads read this dispatcher when they
		// call getControlDispatcher.
		_controlDispatcher = inControlDispatcher;

		LOGGER.trace("CancelPendingWaForSuspendedItvComponent - Searching for Itvs that have been auto dispatch suspended");
		List<Serializable> suspendedItvGkeys = collectAllSuspendedItvs(inChePoolGkey);

		// Returning here means no executor is created when no machine matches.
		if (suspendedItvGkeys.isEmpty()) {
			LOGGER.trace("CancelPendingWaForSuspendedItvComponent - No auto dispatch suspended Itvs found");
			return;
		}

		cancelWorkAssignments(suspendedItvGkeys, inCallerProcess, inNumOfThreadsForExecutorService, inUserContext);
	}

	protected List<Serializable> collectAllSuspendedItvs(@Nullable Long inChePoolGkey) {
		DomainQuery cheDq = QueryUtils.createDomainQuery(Che.class.getSimpleName())
				.addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, getSupportedCheKinds()))
					.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.TRUE));
		// Only active, non-obsolete machines are returned.
		cheDq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
		// A null pool key searches all pools; otherwise the results are limited to that pool.
		if(inChePoolGkey != null){
			cheDq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_POOL, inChePoolGkey));
		}
		// Only primary keys are loaded here; each task reloads its Che inside its own transaction.
		Serializable[] gkeys = HibernateApi.getInstance().findPrimaryKeysByDomainQuery(cheDq);
		return Lists.newArrayList(gkeys);
	}

	protected void cancelWorkAssignments(Collection<Serializable> inCheGkeys, String inCallerProcess, int inNumOfThreadsForExecutorService, UserContext inUserContext) {
		ExecutorService executor = createExecutorService(inCallerProcess, inNumOfThreadsForExecutorService);
		// Each key is cast to Long, so the query must yield Long keys for this loop to run.
		inCheGkeys.forEach((cheGkey) -> executeCancellationTask((Long) cheGkey, inCallerProcess, executor, inUserContext));
		// Called only after every key has been submitted.
		shutdownExecutorService(executor);
	}

	protected void executeCancellationTask(Long inCheGkey, String inCallerProcess, ExecutorService inExecutor, UserContext inUserContext) {
		try {
			inExecutor.execute((new Runnable() {
				@Override
				public void run() {
					LOGGER.trace("Executing task for Che gkey:" + inCheGkey + " and caller process:" + inCallerProcess);
					cancelPendingWaForSuspendedItvTask(inCheGkey, inUserContext);
				}
			}));
		} catch (RejectedExecutionException e) {
			LOGGER.error("An error [" + e.getMessage() + "] occurred while processing caller process:" + inCallerProcess);
		}
	}

	protected void cancelPendingWaForSuspendedItvTask(@NotNull Long inCheGkey, @NotNull UserContext inUserContext) {
		// Each task builds its own template under the caller's user context and runs its own
		// transaction.
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		CarinaPersistenceCallback callback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
				// The machine can be gone between the key query and this reload; that case is
				// logged as a warning and the task ends with no changes.
				if(che == null) {
					LOGGER.log(Level.WARN, "The Itv queried cannot be found in the database [che gkey=" + inCheGkey +"]");
					return;
				}
				//Itv is in manual dispatch mode - cancel the pending WAs for this Itv
				LOGGER.log(Level.DEBUG, "Itv is manual dispatch mode, attempting to cancel pending WAs for  " + ControlUtils.describeChe(che));
				try {
					cancelPendingWaForChe(che, getControlFinder(), getControlDispatcher(), "Auto dispatch suspended");
				} catch (BizViolation inBizViolation) {
					throw BizFailure.wrap(inBizViolation);
				}
			}
		};
		MessageCollector messageCollector = persistenceTemplate.invoke(callback);
		// Errors gathered by the template are only logged; nothing is thrown back to the executor
		// thread.
		if(messageCollector.hasError()) {
			LOGGER.log(Level.ERROR, "cancelPendingWaForSuspendedItvTask [Che:" + inCheGkey + ", " + messageCollector.toString() +"]");
		}
	}

	@NotNull
	protected IControlFinder getControlFinder() {
		// Looked up from the bean registry on each call rather than cached.
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	protected Set<CheKindEnum> getSupportedCheKinds() {
		return _supportedCheKinds;
	}

	protected IControlDispatcher getControlDispatcher() {
		return _controlDispatcher;
	}

	/**
	 * Only these two kinds are searched for, through getSupportedCheKinds.
	 */
	private final Set<CheKindEnum> _supportedCheKinds = ImmutableSet.of(CheKindEnum.AGV, CheKindEnum.ASH);

	private static final Logger LOGGER = Logger.getLogger(CancelPendingWaForSuspendedItvComponent.class);

}
