/*
 * Extends the base dispatch strategy in two ways. Each request's dispatch work comes from
 * MannedShuttleDispatchCallable. After dispatch, every request gets an Ecn4DispatchCallable,
 * submitted to the shared executor inside a transaction. postDispatchProcess then blocks until one
 * completion entry has arrived for each submitted request.
 */
package com.talbero.control.business.dispatch2.mannedshuttle;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.talbero.control.business.dispatch2.BaseDispatchSolveStrategy;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.framework.persistence.hibernate.AsyncTemplates;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

public class BaseMannedShuttleDispatchSolveStrategy extends BaseDispatchSolveStrategy {
	@Override
	protected void postDispatchProcess(List<IDispatchRequest> inRequests) throws InterruptedException {
		// Nothing to submit or wait for on an empty list.
		if (inRequests.isEmpty()) return;

		// async / transaction the ECN-4 tasks
		BlockingQueue<IDispatchRequest> completionQueue =
				submitEcn4DispatchCallables(inRequests);

		// this blocks until all Callables have completed
		waitForCallables(inRequests, completionQueue);
	}

	@Override
	protected Callable<IDispatchRequest> createDispatchCallable(IDispatchContext inContext) {
		return new MannedShuttleDispatchCallable(inContext);
	}

	protected BlockingQueue<IDispatchRequest> submitEcn4DispatchCallables(List<IDispatchRequest> inRequests) {
		BlockingQueue<IDispatchRequest> completionQueue = new LinkedBlockingQueue<>();
		for (IDispatchRequest request : inRequests) {
			Callable<IDispatchRequest> c = getEcn4DispatchCallable(request);
			// Each callable is wrapped separately, using the solver's user context.
			Callable<IDispatchRequest> transaction = AsyncTemplates.wrapInTransaction(getProblemSolver().getUserContext(), c, true);
			ListenableFuture<IDispatchRequest> f = _executor.submit(transaction);
			// waitForCallables only counts entries on completionQueue, so it returns once
			// RequestCollector has added one entry for each submitted future.
			Futures.addCallback(f, new RequestCollector(request, completionQueue));
		}
		return completionQueue;
	}

	// this blocks until all Callables have completed
	protected void waitForCallables(List<IDispatchRequest> inRequests, BlockingQueue<IDispatchRequest> inCompletionQueue) throws InterruptedException {
		// Takes exactly one entry per request; for 3 requests that is 3 take calls, each of which
		// blocks and can throw InterruptedException.
		for (int remainingJobs = inRequests.size(); remainingJobs > 0; remainingJobs--) {
			inCompletionQueue.take();
		}
	}

	protected Callable<IDispatchRequest> getEcn4DispatchCallable(IDispatchRequest inRequest) {
		return new Ecn4DispatchCallable(inRequest);
	}
}
