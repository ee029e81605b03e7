/*
 * Runs dispatching as a loop of passes. Each pass asks the data provider for requests and runs
 * each one on a fixed worker pool inside a transaction. As each request completes, the pass asks
 * for a follow-up request, looked up differently after a failure than after a success, and
 * continues until every chain ends. The loop repeats with a delay between passes until the thread
 * is interrupted or a shared interrupt flag is set; in run-once mode it returns after one pass.
 * `init` must run first to set up the flag and the executor, and `cleanup` shuts the executor down
 * afterwards.
 */
package com.talbero.control.business.dispatch2;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.persistence.hibernate.AsyncTemplates;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.rise.RiseUtils;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class BaseDispatchSolveStrategy extends AbstractSolveStrategy implements IDispatchSolveStrategy {
    // ~ Instance fields ------------------------------------------------------

    protected ListeningExecutorService _executor;
    /**
     * This is the solve context's "clusteredInterruptDetected" flag when that property holds an
     * AtomicBoolean. Otherwise it is a fresh flag that nothing in this class sets.
     */
    protected AtomicBoolean _quartzJobInterrupt;

    // ~ Methods --------------------------------------------------------------

    @Override
    public ISolveCompletionEvent executeStrategy() {
        // `init` must come first, because `isInterrupted` reads `_quartzJobInterrupt` and `submit`
        // uses `_executor`.
        init();
        // This empty list is what the completion event carries if the loop ends by interruption.
        List<IDispatchRequest> completed = Collections.emptyList();
        try {
            completed = mainDispatcherLoop();
        } catch (InterruptedException e) {
            // The interrupt is logged and not rethrown, and any requests completed in the
            // interrupted pass are not returned.
            LOGGER.info("interrupt detected in main dispatcher thread");
        } finally {
            cleanup();
        }
        return new DefaultDispatchCompletionEvent(completed);
    }

    protected void cleanup() {
        if (_executor != null) {
            // Clearing the current thread's interrupt status keeps a pending interrupt from
            // cutting short the waits during executor shutdown.
            Thread.interrupted();
            try {
                RiseUtils.gracefulShutdown(_executor, 10, 10, TimeUnit.SECONDS, LOGGER);
            } catch (InterruptedException e) {
                LOGGER.warn("unexpected interrupt during executor shutdown", e);
            }
        }
    }

    protected void init() {
        initQuartzInterrupt();
        initExecutor();
    }

    protected List<IDispatchRequest> mainDispatcherLoop() throws InterruptedException {
        // Interruption is checked only between passes. `isInterrupted` also clears the thread's
        // interrupt flag.
        while (!isInterrupted()) {
            long mark = System.currentTimeMillis();
            List<IDispatchRequest> requests = getDataProvider().createDispatchRequests();
            List<IDispatchRequest> completed = processRequests(requests);
            // Clamping at zero guards against the wall clock moving backwards during the pass.
            long elapsed = Math.max(System.currentTimeMillis() - mark, 0);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("processed " + completed.size() + " dispatch requests in " + elapsed + "ms");
            }
            if (getConfigProvider().isRunOnce()) {
                return completed;
            } else {
                // Passes start about one delay apart. With a delay of 1000 ms, a 300 ms pass
                // sleeps 700 ms, while a 1200 ms pass does not sleep at all. An interrupt during
                // the sleep throws out to `executeStrategy`.
                long sleepMillis = getConfigProvider().getDelayMillis() - elapsed;
                if (sleepMillis > 0) {
                    Thread.sleep(sleepMillis);
                }
            }
        }
        // This is reached only when an interrupt is seen at the top of the loop, and results from
        // earlier passes are dropped.
        return Collections.emptyList();
    }

    protected List<IDispatchRequest> processRequests(List<IDispatchRequest> inRequests)
            throws InterruptedException {
        // The worker callbacks add finished requests to this queue, and the main thread blocks on
        // it.
        BlockingQueue<IDispatchRequest> completionQueue = new LinkedBlockingQueue<>();
        for (IDispatchRequest request : inRequests) {
            submit(request, completionQueue);
        }
        // The count tracks outstanding requests: each take subtracts one and each follow-up adds
        // one. For example, two requests where the first yields one follow-up go 2, 1, 2, 1, 0,
        // leaving three in `completed`. With no requests the loop is skipped.
        int remainingJobs = inRequests.size();
        List<IDispatchRequest> completed = new ArrayList<>(inRequests.size());
        while (remainingJobs > 0) {
            // This blocks until some worker finishes. An interrupt here propagates out, leaving
            // in-flight work to `cleanup`.
            IDispatchRequest request = completionQueue.take();
            completed.add(request);
            --remainingJobs;
            // Follow-ups are chosen on the main thread, one completed request at a time.
            IDispatchRequest next = getNextDispatch(request);
            if (next != null) {
                submit(next, completionQueue);
                ++remainingJobs;
            }
        }
        postDispatchProcess(completed);
        return completed;
    }

    protected IDispatchRequest getNextDispatch(IDispatchRequest inLastDispatch) {
        if (inLastDispatch.isDispatchFailed()) {
            return getDataProvider().findNextAfterFailure(inLastDispatch);
        }
        return getDataProvider().findNextAfterSuccess(inLastDispatch);
    }

    /**
     * Hook for subclasses that runs after every chain in a pass has finished.
     */
    protected void postDispatchProcess(List<IDispatchRequest> inRequests) throws InterruptedException {
        // no op
    }

    protected ListenableFuture<IDispatchRequest> submit(IDispatchRequest inRequest,
                                                        Collection<IDispatchRequest> inCollector) {
        IDispatchContext context = createDispatchContext(inRequest);
        Callable<IDispatchRequest> c = createDispatchCallable(context);
        // The callable runs inside a transaction under the solver's user context.
        Callable<IDispatchRequest> transaction = AsyncTemplates.wrapInTransaction(
                getProblemSolver().getUserContext(), c, true);
        ListenableFuture<IDispatchRequest> f = _executor.submit(transaction);
        // The callback adds the original request, not the future's result, so every submission
        // leads to exactly one queue entry.
        Futures.addCallback(f, new RequestCollector(inRequest, inCollector));
        return f;
    }

    /**
     * Adds the request to the collection on both success and failure, so `processRequests` counts
     * every submission as finished.
     */
    protected static class RequestCollector implements FutureCallback<IDispatchRequest> {
        final IDispatchRequest _request;
        final Collection<IDispatchRequest> _collection;

        public RequestCollector(IDispatchRequest inRequest, Collection<IDispatchRequest> inCollection) {
            _request = inRequest;
            _collection = inCollection;
        }

        @Override
        public void onSuccess(IDispatchRequest inRequest) {
            _collection.add(_request);
        }

        @Override
        public void onFailure(Throwable inThrowable) {
            // The throwable is recorded before the request is queued, so the main thread sees the
            // recorded exception when it takes the request.
            _request.setFailureWithException(inThrowable);
            _collection.add(_request);
        }
    }

    protected IDispatchContext createDispatchContext(IDispatchRequest inRequest) {
        return getDataProvider().createDispatchContext(inRequest);
    }

    protected Callable<IDispatchRequest> createDispatchCallable(IDispatchContext inContext) {
        return new DispatchCallable(inContext);
    }

    protected void initQuartzInterrupt() {
        ISolveContext solveContext = getProblemSolver().getSolveContext();
        if (solveContext != null) {
            Object o = solveContext.getProperty("clusteredInterruptDetected");
            // The instanceof test also covers a missing property, which is null.
            if (o instanceof AtomicBoolean) {
                _quartzJobInterrupt = (AtomicBoolean) o;
            }
        }
        if (_quartzJobInterrupt == null) {
            _quartzJobInterrupt = new AtomicBoolean();
        }
    }

    protected void initExecutor() {
        NamedThreadFactory threadFactory = new NamedThreadFactory("dispatcher-worker");
        // The pool size comes from configuration. The listening decorator makes `submit` return
        // ListenableFutures so callbacks can be attached.
        _executor = MoreExecutors.listeningDecorator(
                Executors.newFixedThreadPool(getConfigProvider().getWorkerThreadCount(), threadFactory));
    }

    protected IDispatchConfigProvider getConfigProvider() {
        return (IDispatchConfigProvider) getProblemSolver().getConfigurationProvider();
    }

    protected IDispatchDataProvider getDataProvider() {
        return (IDispatchDataProvider) getProblemSolver().getDataProvider();
    }

    protected boolean isInterrupted() {
        // Either the thread's interrupt flag or the shared flag ends the loop. Reading the thread
        // flag clears it.
        return Thread.interrupted() || _quartzJobInterrupt.get();
    }

    // ~ Static fields --------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(BaseDispatchSolveStrategy.class);

}
