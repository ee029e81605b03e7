package com.talbero.control.util;

import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Executes a job periodically, with a constant delay between each invocation of the job. Jobs can be added (via
 * <code>submitJob</code>) and canceled (via <code>cancelJob</code>) at any time.
 * 
 */
public class ReinvokingTaskRunner {

	/**
	 * Add a job to <code>_jobs</code> and start its execution, returning the job identifer. The job identifier can be
	 * used for future <code>cancelJob</code> and <code>awaitJob</code> calls.
	 * 
	 */
	public int submitJob(@NotNull Runnable inRunnable, long inReinvokeDelayMsec) {
		// The initial delay equals the reinvoke delay, so the first run happens only after
		// inReinvokeDelayMsec. Each later run starts that long after the previous run ends. If a
		// run throws, no further runs are scheduled and the future completes exceptionally.
		ScheduledFuture<?> job = _executor.scheduleWithFixedDelay(inRunnable, inReinvokeDelayMsec, inReinvokeDelayMsec,
				TimeUnit.MILLISECONDS);
		// Job numbers start at 1 and grow by one per submission. Canceled jobs keep their numbers,
		// so a number is never handed out twice.
		int jobNo;
		synchronized (_jobs) {
			jobNo = _nextJobNo++;
			_jobs.put(jobNo, job);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("job(%s) added with reinvoke delay(%s ms)", job,
					inReinvokeDelayMsec));
		}
		return jobNo;
	}

	/**
	 * Returns <code>true</code> <b>if and only if</b> the job identified by the specified <code>int</code> is found
	 * within <code>_jobs</code> and successfully canceled. Canceled jobs are not removed from <code>_jobs</code>.
	 * Logs the outcome at debug.
	 * 
	 */
	public boolean cancelJob(int inJobNo) {
		ScheduledFuture<?> job = _jobs.get(inJobNo);
		String cantCancelReason = null;
		// An unknown number is reported as "not found". cancel(false) lets an invocation already
		// running finish but stops later ones. It returns false for a job that is already canceled
		// or done.
		if (null == job) {
			cantCancelReason = "not found";
		} else if (!job.cancel(false)) {
			cantCancelReason = "inactive";
		}
		boolean isCanceled = cantCancelReason == null;
		LogUtils.forceLogAtDebug(LOGGER, String.format("job(%s) %s", inJobNo, isCanceled ? "canceled" : String.format(
				"not canceled(%s)", cantCancelReason)));
		return isCanceled;
	}

	/**
	 * Returns an <code>int[]</code> representing job numbers for all currently active jobs.
	 * 
	 */
	@NotNull
	public int[] getActiveJobs() {
		List<Integer> activeJobs = new ArrayList<Integer>();
		// Iterating a synchronizedMap requires holding its lock. Without it, a concurrent
		// submitJob could break the iteration.
		synchronized (_jobs) {
			for (Map.Entry<Integer, ScheduledFuture<?>> jobEntry : _jobs.entrySet()) {
				// A periodic job is done only once it is canceled or a run has thrown. It never
				// completes normally.
				if (!jobEntry.getValue().isDone()) {
					activeJobs.add(jobEntry.getKey());
				}
			}
		}
		int[] result = new int[activeJobs.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = activeJobs.get(i).intValue();
		}
		return result;
	}

	/**
	 * Successively calls <code>cancelJob(int)</code> for every key in <code>_jobs</code> that is encountered.
	 * 
	 */
	@NotNull
	public int[] cancelJobs() {
		List<Integer> canceledJobs = new ArrayList<Integer>();
		// cancelJob locks the same monitor again, which is allowed because monitors are reentrant.
		// Jobs that are already inactive fail cancelJob and are left out of the result.
		synchronized (_jobs) {
			for (Integer jobNumber : _jobs.keySet()) {
				assert null != jobNumber;
				if (cancelJob(jobNumber)) {
					canceledJobs.add(jobNumber);
				}
			}
		}
		int[] result = new int[canceledJobs.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = canceledJobs.get(i).intValue();
		}
		return result;
	}

	public void shutdown() {
		_executor.shutdown();
	}

	public List<Runnable> shutdownNow() {
		return _executor.shutdownNow();
	}

	public boolean awaitTermination(long inMaxWaitMsec) throws InterruptedException {
		return _executor.awaitTermination(inMaxWaitMsec, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns <code>true</code> if the job identified by the specified <code>int</code> is not found within
	 * <code>_jobs</code>, or if it either completed or was canceled within the specified timeout.
	 * 
	 */
	public boolean awaitJob(int inJobNumber, long inMaxWaitMsec) throws InterruptedException {
		ScheduledFuture<?> jobFuture = _jobs.get(inJobNumber);
		if (null == jobFuture) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("job(%s) not found", inJobNumber));
			}
			return true;
		}
		if (jobFuture.isDone()) {
			// job already completed or canceled
			return true;
		}
		try {
			// For a periodic job, get returns only through an exception. It throws
			// CancellationException if the job is canceled meanwhile, ExecutionException if a run
			// threw, or TimeoutException when time runs out.
			jobFuture.get(inMaxWaitMsec, TimeUnit.MILLISECONDS);
		} catch (ExecutionException executionException) {
			LOGGER.error(String.format("caught(%s(%s))", executionException.getClass(), executionException.getMessage()),
					executionException);
		} catch (CancellationException cancellationException) {
			ExceptionUtils.traceIgnoredException(LOGGER, cancellationException);
		} catch (TimeoutException timeoutException) {
			ExceptionUtils.traceIgnoredException(LOGGER, timeoutException);
		}
		// The result is decided by isDone, not by which exception was caught. A timeout therefore
		// yields false.
		return jobFuture.isDone();
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(String.format("%s executor with ", _executor.isTerminated() ? "terminated" : _executor
				.isShutdown() ? "shutdown" : "active"));
		Map<Integer, ScheduledFuture<?>> currentJobs = Collections.unmodifiableMap(_jobs);
		int numberOfJobs = currentJobs.size();
		stringBuilder.append(String.format("%d job%s:\n", numberOfJobs, numberOfJobs != 1 ? "s" : ""));
		for (Map.Entry<Integer, ScheduledFuture<?>> mapEntry : currentJobs.entrySet()) {
			Integer jobNumber = mapEntry.getKey();
			ScheduledFuture<?> jobFuture = mapEntry.getValue();
			// isCancelled is tested first because a canceled future also reports isDone.
			String jobState = jobFuture.isCancelled() ? "canceled" : jobFuture.isDone() ? "done" : "running";
			stringBuilder.append(String.format("job(%s); status(%s)\n", jobNumber, jobState));
		}
		return stringBuilder.toString();
	}

	private static final Logger LOGGER = Logger.getLogger(ReinvokingTaskRunner.class);

	/**
	 * Synchronized to address concurrent access in <code>getActiveJobs</code>.
	 */
	private final Map<Integer, ScheduledFuture<?>> _jobs = Collections
			.synchronizedMap(new HashMap<Integer, ScheduledFuture<?>>());
	/**
	 * Five core threads serve every submitted job. When more runs are due at once, the rest wait
	 * for a free thread.
	 */
	private final ScheduledExecutorService _executor = new ScheduledThreadPoolExecutor(5);
	private int _nextJobNo = 1;

}
