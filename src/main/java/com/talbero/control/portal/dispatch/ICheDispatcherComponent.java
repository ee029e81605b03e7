package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interface for ITV dispatching components.
 *
 */
public interface ICheDispatcherComponent {

	/**
	 * Shared logger; implementing classes log through this same instance.
	 */
	Logger LOGGER = Logger.getLogger(ICheDispatcherComponent.class);

	/**
	 * Each call builds a new fixed pool whose thread names start with "che_dispatcher_" plus the
	 * caller process. The caller owns the pool and must shut it down. A thread count below 1 makes
	 * newFixedThreadPool throw IllegalArgumentException.
	 */
	default ExecutorService createExecutorService(String inCallerProcess, int inNumOfThreadsForExecutorService) {
		String id = "che_dispatcher_" + inCallerProcess;
		ThreadFactory threadFactory = new NamedThreadFactory(Executors.defaultThreadFactory(), id);
		LOGGER.trace("Thread Factory Name:" + id);
		LOGGER.trace("Number of threads for execution service:" + inNumOfThreadsForExecutorService);
		return Executors.newFixedThreadPool(inNumOfThreadsForExecutorService, threadFactory);
	}

	/**
	 * Blocks the caller. Queued and running tasks get up to 60 minutes. After that, shutdownNow
	 * interrupts running tasks and drops queued ones, and the wait goes on for 60 more seconds.
	 * The worst case is about 61 minutes. Timeouts are only logged, never thrown.
	 */
	default void shutdownExecutorService(ExecutorService inExecutorService) {
		LOGGER.trace("Calling executor shutdown");
		inExecutorService.shutdown();
		try {
			LOGGER.trace("Now executor will wait 1 hour awaitTermination.. or till all child threads are done..");
			if (!inExecutorService.awaitTermination(60, TimeUnit.MINUTES)) {
				LOGGER.error("The 1 hour timeout elapsed before termination...will attempt shutdown and awaitTermination one more time..");
				LOGGER.trace("Calling executor shutdown again...");
				inExecutorService.shutdownNow(); // Cancel currently executing tasks
				LOGGER.trace("Calling awaitTermination again... the process will wait another 1 min or till all child threads are done..");
				// Wait a while for tasks to respond to being cancelled
				if (!inExecutorService.awaitTermination(60, TimeUnit.SECONDS))
					LOGGER.error("The second attempt to interrupt executor could not succeed in a min");
			}
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets callers further up see the interruption.
			LOGGER.error("InterruptedException occurred during waiting for threads to finish");
			// (Re-)Cancel if current thread also interrupted
			inExecutorService.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Finds the pending ITV_RECEIVE WAs for the given ITV, clears the ITV scheduling fields of their WIs
	 * and requests their dispatch cancellation.
	 *
	 * @param inChe              ITV to seek pending ITV_RECEIVE WAs for
	 * @param inControlFinder    Finder of pending WAs by Che
	 * @param inControlDispatcher Dispatcher that submits WA cancel request
	 * @param inCancelReason     Reason for cancelation
	 * @throws BizViolation On error during finding or canceling WAs
	 */
	default void cancelPendingWaForChe(@NotNull Che inChe, @NotNull IControlFinder inControlFinder, @NotNull IControlDispatcher inControlDispatcher, @Nullable String inCancelReason) throws BizViolation {
		// Only ITV_RECEIVE WAs are cancelled, and their WIs are cleared before each cancel
		// request. A BizViolation stops the loop. Earlier WAs have then already been requested for
		// cancel and later ones are untouched.
		List<WorkAssignment> pendingWAsForChe = inControlFinder.findPendingWAsForChe(inChe, WaMovePurposeEnum.ITV_RECEIVE);
		for (WorkAssignment wa : pendingWAsForChe) {
			List<WorkInstruction> wis = ControlUtils.listWisForWa(wa);
			for (WorkInstruction wi : wis) {
				ControlUtils.clearWiItvSchedulingFields(wi);
			}
			LOGGER.log(Level.TRACE, "cancelPendingWaForChe [Che: " + inChe.getCheGkey() +
					" WorkAssignment: " + wa.describeWa() + "]");
			inControlDispatcher.requestDispatchCancel(wa, inCancelReason);
		}
	}

}
