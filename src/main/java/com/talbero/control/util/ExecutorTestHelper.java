package com.talbero.control.util;

import com.talbero.control.portal.optimization.asc.util.AbstractLoopCallable;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CompletionService backed by a fixed pool of named threads. Looped tasks resubmit through the
 * same completion service, so poll and take see their results too.
 */
public class ExecutorTestHelper implements CompletionService<Object> {
	public ExecutorTestHelper(final int inThreadCount, final String inExecutorName) {
		this._executorName = inExecutorName;
		ThreadFactory threadFactory = new NamedThreadFactory(Executors.defaultThreadFactory(), this._executorName);
		// inThreadCount must be positive, otherwise the pool constructor throws
		// IllegalArgumentException.
		this._executor = Executors.newFixedThreadPool(inThreadCount, threadFactory);
		this._completionService = new ExecutorCompletionService<Object>(this._executor);
	}

	@Override
	@NotNull
	public Future<Object> submit(@NotNull Callable<Object> inTask) {
		return this._completionService.submit(inTask);
	}

	@Override
	@NotNull
	public Future<Object> submit(@NotNull Runnable inTask, @Nullable Object inResult) {
		return this._completionService.submit(inTask, inResult);
	}

	@Override
	public Future<Object> take() throws InterruptedException {
		return this._completionService.take();
	}

	@Override
	@Nullable
	public Future<Object> poll() {
		return this._completionService.poll();
	}

	@Override
	@Nullable
	public Future<Object> poll(long inTimeout, @NotNull TimeUnit inUnit) throws InterruptedException {
		return this._completionService.poll(inTimeout, inUnit);
	}

	/**
	 * Wrap callable with a loop callable that will submit the callable after each completion.
	 *
	 * @param inCallable callable to be repeated periodically
	 * @return continuously repeating loop callable to run the specified callable
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public AbstractLoopCallable<Object> wrapCallableWithLoop(@NotNull final Callable<?> inCallable) {
		// The cast is unchecked, and results are only ever handled as Object.
		return new BasicLoopCallable((Callable<Object>) inCallable, this._completionService);
	}

	/**
	 * Wrap runnable with a loop callable that will submit the runnable after each completion.
	 *
	 * @param inRunnable runnable to be repeated periodically
	 * @return continuously repeating loop callable to run the specified runnable
	 */
	@NotNull
	public AbstractLoopCallable<Object> wrapRunnableWithLoop(@NotNull final Runnable inRunnable) {
		// Executors.callable makes each completed run yield a null result.
		return wrapCallableWithLoop(Executors.callable(inRunnable));
	}

	/**
	 * Returns the same task every time, so the loop repeats one identical callable.
	 */
	public static class BasicLoopCallable extends AbstractLoopCallable<Object> {
		private final Callable<Object> _task;

		BasicLoopCallable(@NotNull Callable<Object> inTask, @NotNull CompletionService<Object> inCompletionService) {
			super(inCompletionService);
			this._task = inTask;
		}

		@Override
		protected Callable<Object> getNextTask() {
			return this._task;
		}
	}

	/**
	 * Drains completed results until the deadline passes. Remaining time is recomputed on every
	 * pass, so a call with 2 seconds waits at most about 2000 ms in total. A failed task makes
	 * f.get() throw ExecutionException, which ends the polling early.
	 */
	public void pollContinuous(long inTime, TimeUnit inUnit) throws Exception {
		LOGGER.info("pollContinuous(" + this._executorName + "): " + inTime + " " + inUnit.name());
		final long expire = System.currentTimeMillis() + inUnit.toMillis(inTime);
		for (long remaining = expire - System.currentTimeMillis();
		     remaining > 0;
		     remaining = expire - System.currentTimeMillis()) {
			Future<Object> f = poll(remaining, TimeUnit.MILLISECONDS);
			if (f != null) {
				final Object result = f.get();
				LOGGER.info("pollContinuous(" + this._executorName + ") finds result " + result);
			}
		}
	}

	/**
	 * Initiate shutdown on the completion service's executor and wait for the specified period of the for all
	 * tasks to complete.  Invoke shutdownNow() if the tasks did not complete within the specified period, and
	 * generate an error if tasks were still waiting.
	 *
	 * @param inTime the maximum time to wait
	 * @param inUnit the time unit of the timeout argument
	 * @return true if the executor successfully terminated or no tasks were left waiting after the forced shutdown;
	 * false otherwise.
	 */
	public boolean shutdownAndAwaitTermination(final long inTime, TimeUnit inUnit) {
		LOGGER.info("shutdownAndAwaitTermination(" + this._executorName + "): " + inTime + " " + inUnit.name());
		this._executor.shutdown(); // Disable new tasks from being submitted
		try {
			// Wait a while for existing tasks to terminate
			if (this._executor.awaitTermination(inTime, inUnit)) {
				return true;
			}
			// If did not terminate, cancel currently executing tasks and none will be started.
			final Collection<Runnable> runnables = this._executor.shutdownNow();
			// shutdownNow returns only tasks that never started. An empty list counts as success
			// even though interrupted tasks may still be finishing.
			if (runnables.isEmpty()) {
				return true;
			} else {
				LOGGER.error("executor " + this._executorName + " did not terminate" +
						" within specified timeout, some tasks may still be running");
				return false;
			}
		} catch (InterruptedException ie) {
			// preserve interrupt status
			LOGGER.warn("thread is interrupted during shutdownAndAwaitTermination(" + this._executorName + "): " + Thread.currentThread(), ie);
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private final ExecutorService _executor;
	private final String _executorName;
	private final CompletionService<Object> _completionService;
	private static final Category LOGGER = Logger.getLogger(ExecutorTestHelper.class);

	static {
		// Forces DEBUG so the info messages here are logged whatever the configuration says.
		LOGGER.setLevel(Level.DEBUG);
	}
}
