package com.talbero.control.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Starts the threads, then wakes them on the shared monitor until it reports done. It then waits,
 * with a time limit, for all threads to exit.
 */
public class ConcurrencyTestHarness {

	/**
	 * Test threads wait on this object. The harness synchronizes on it to call notifyAll.
	 */
	public interface IMonitor {
		boolean isDone();
	}

	public interface IThreadRunnerFactory {
		/**
		 * Create a Runnable to manage a thread. This allows dependency injection to plug-in a test
		 * harness with controlled input.
		 *
		 * @param inMonitor the monitor which reports when the work being performed by the
		 * threads is complete and on which the threads coordinate
		 * @return the runnable whose {@link Runnable#run} is executed by a test thread
		 */
		@NotNull
		Runnable getThreadRunner(@NotNull final IMonitor inMonitor);
	}

	/**
	 * Creates a harness for managing the lifecycle of threads that depend on a common monitor.
	 *
	 * @param inMonitor monitor shared by the test threads, whose 'isDone' tells when the test work
	 * is complete
	 * @param inRunnerFactory the factory delivering the runnables executed by the test threads
	 * @param inPropertyBags property bags consulted before the default property values
	 */
	public ConcurrencyTestHarness(
			@NotNull final IMonitor inMonitor,
			@NotNull final IThreadRunnerFactory inRunnerFactory,
			@NotNull final Properties... inPropertyBags) {

		// The defaults form a separate bag, consulted only after the caller's bags.
		final Properties defaultProperties = new Properties();
		defaultProperties.put(PROPERTYNAME_THREAD_COUNT, PROPERTYVALUE_THREAD_COUNT_DEFAULT);
		defaultProperties.put(
				PROPERTYNAME_THREAD_NOTIFICATION_INTERVAL,
				PROPERTYVALUE_THREAD_NOTIFICATION_INTERVAL_DEFAULT);
		defaultProperties.put(
				PROPERTYNAME_THREAD_WAIT_POLLING_INTERVAL,
				PROPERTYVALUE_THREAD_WAIT_POLLING_INTERVAL_DEFAULT);
		defaultProperties.put(
				PROPERTYNAME_MAX_THREAD_COMPLETION_TIME,
				PROPERTYVALUE_MAX_THREAD_COMPLETION_TIME_DEFAULT);

		final PropertiesAccessor propertiesAccessor = new PropertiesAccessor(inPropertyBags)
				.getConcatenatedAccessor(new PropertiesAccessor(defaultProperties));

		// requireNonNull throws NullPointerException if no value is found for the key.
		final int threadCount = Objects.requireNonNull(
				propertiesAccessor.getRawPropertyValue(Integer.class, PROPERTYNAME_THREAD_COUNT));

		_threadNotificationInterval = Objects.requireNonNull(propertiesAccessor.getRawPropertyValue(
				Integer.class, PROPERTYNAME_THREAD_NOTIFICATION_INTERVAL));
		_threadWaitPollingInterval = Objects.requireNonNull(propertiesAccessor.getRawPropertyValue(
				Integer.class, PROPERTYNAME_THREAD_WAIT_POLLING_INTERVAL));
		_maxThreadCompletionTime = Objects.requireNonNull(propertiesAccessor.getRawPropertyValue(
				Integer.class, PROPERTYNAME_MAX_THREAD_COMPLETION_TIME));

		final Collection<Thread> threadCollection = new ArrayList<>(threadCount);
		// Each thread gets its own runner, but all share one monitor. With the default count of 8
		// the names run from ClassName-0 to ClassName-7, where ClassName is the simple name of the
		// runtime class.
		for (int i = 0; i < threadCount; ++i) {
			threadCollection.add(new Thread(
					inRunnerFactory.getThreadRunner(inMonitor),
					String.format("%s-%d", this.getClass().getSimpleName(), i)));
		}
		_threadCollection = threadCollection;
		_monitor = inMonitor;

		LOGGER.debug(String.format(
				"created %d threads using (notifyMsec=%d,pollCompleteMsec=%d,maxCompleteMsec=%d)",
				threadCount, _threadNotificationInterval, _threadWaitPollingInterval,
				_maxThreadCompletionTime));
	}

	/**
	 * Main test-driving code.
	 */
	public void runThreads() throws InterruptedException, TimeoutException {
		for (final Thread thread : _threadCollection) {
			// Threads are started here, not in the constructor. A second call to runThreads throws
			// IllegalThreadStateException.
			thread.start();
		}

		LOGGER.debug("test thread(s) started");

		// wake up threads and let them work till the monitor reports completion
		while (true) {
			// notifyAll requires holding the monitor's lock, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (_monitor) {
				if (_monitor.isDone()) {
					break;
				}

				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("waking up idle test thread(s)");
				}

				_monitor.notifyAll();
			}

			// Sleeping outside the lock lets threads acquire it. With the default 2000 ms,
			// noticing completion can lag by up to that long.
			Thread.sleep(_threadNotificationInterval);
		}

		// wait for threads to complete, or time out
		final Set<String> aliveThreadNameSet = new TreeSet<>();
		// The limit covers only this exit phase, by default 15000 ms. The work phase above runs
		// until isDone is true.
		final long timeoutTimeMillis = System.currentTimeMillis() + _maxThreadCompletionTime;

		while (true) {
			// The limit is checked before the first poll, so a maximum of 0 times out at once.
			if (System.currentTimeMillis() >= timeoutTimeMillis) {
				throw new TimeoutException();
			}

			// A TreeSet keeps the logged names sorted.
			aliveThreadNameSet.clear();
			for (final Thread thread : _threadCollection) {
				if (thread.isAlive()) {
					aliveThreadNameSet.add(thread.getName());
				}
			}

			if (aliveThreadNameSet.isEmpty()) {
				break;
			}

			LOGGER.debug(
					String.format("waiting for %d threads to complete their work: %s",
					aliveThreadNameSet.size(), aliveThreadNameSet.toString()));

			// notify the remaining threads that they can proceed, so they don't just block
			// waiting for the monitor
			synchronized (_monitor) {
				_monitor.notifyAll();
			}

			Thread.sleep(_threadWaitPollingInterval);
		}
	}

	public static final String PROPERTYNAME_THREAD_COUNT = "PROPERTYNAME_THREAD_COUNT";
	public static final Integer PROPERTYVALUE_THREAD_COUNT_DEFAULT = 8;

	public static final String PROPERTYNAME_THREAD_NOTIFICATION_INTERVAL
			= "PROPERTYNAME_THREAD_NOTIFICATION_INTERVAL";
	public static final Long PROPERTYVALUE_THREAD_NOTIFICATION_INTERVAL_DEFAULT = 2000L;

	public static final String PROPERTYNAME_THREAD_WAIT_POLLING_INTERVAL
			= "PROPERTYNAME_THREAD_WAIT_POLLING_INTERVAL";
	public static final Long PROPERTYVALUE_THREAD_WAIT_POLLING_INTERVAL_DEFAULT = 2000L;

	public static final String PROPERTYNAME_MAX_THREAD_COMPLETION_TIME
			= "PROPERTYNAME_MAX_THREAD_COMPLETION_TIME";
	public static final Long PROPERTYVALUE_MAX_THREAD_COMPLETION_TIME_DEFAULT = 15000L;

	private static final Logger LOGGER = Logger.getLogger(ConcurrencyTestHarness.class);

	@NotNull
	private final IMonitor _monitor;

	@NotNull
	private final Collection<Thread> _threadCollection;

	private final long _threadNotificationInterval;

	private final long _threadWaitPollingInterval;

	private final long _maxThreadCompletionTime;
}
