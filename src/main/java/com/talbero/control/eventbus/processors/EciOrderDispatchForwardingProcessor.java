/*
 * Forwards event-bus events asynchronously. filter decides whether an event qualifies. process
 * wraps it in a ForwardingTask and hands it to a pool of 20 ordered worker threads, and each task
 * later either passes the event to the ECI message-processor beans enabled for its scope or sends
 * it synchronously over the ESB to one configured destination. The pool is held in an
 * AtomicReference that the public constructor and initialize fill and shutdown empties; while it
 * is empty, process throws IllegalStateException. Tasks log their queue delay and run time at
 * debug level, and any forwarding failure is logged rather than thrown.
 */
package com.talbero.control.eventbus.processors;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciBeansRegistry;
import com.talbero.control.eci.api.IEciMessageProcessor;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.util.EciClientUtils;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusFilter;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.DateUtil;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.util.concurrent.OrderedRunnable;
import com.talbero.util.concurrent.OrderedThreadPoolExecutor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Message forwarder that checks for Eci Configurations and accordingly forwards the bus event to destination.
 */
public class EciOrderDispatchForwardingProcessor extends AbstractEventBusProcessor
{
	public static final String BEAN_ID = "eciEventForwarder";

	/**
	 * Builds the pool description with 20 core and 20 max threads named after the class, then
	 * creates the executor at once, so process works even before initialize is called.
	 */
	public EciOrderDispatchForwardingProcessor(@NotNull EsbConfigurationTypeEnum inForwardingEsbConfigurationTypeEnum,
											   @NotNull String inForwardingDestination)
	{
		_forwardingEsbConfigurationTypeEnum = inForwardingEsbConfigurationTypeEnum;
		_forwardingDestination = inForwardingDestination;
		_instanceId = hashCode();
		_forwardingExecutorRef = new AtomicReference<OrderedThreadPoolExecutor>();
		_threadPoolBuilder =
				new OrderedThreadPoolExecutor.Builder()
						.setName(getClass().getSimpleName())
						.setCoreThreads(N_THREADS)
						.setMaxThreads(N_THREADS)
		;

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(
					String.format(
							"%x: created(%s, %s)",
							_instanceId,
							_forwardingEsbConfigurationTypeEnum, inForwardingDestination
					)
			);
		}

		initExecutor();
	}

	/**
	 * Takes every collaborator from the caller and builds no executor, so the passed reference
	 * must already hold one, or initialize must run, before process is called.
	 */
	EciOrderDispatchForwardingProcessor(final EsbConfigurationTypeEnum inForwardingEsbConfigurationTypeEnum,
										final String inForwardingDestination,
										final OrderedThreadPoolExecutor.Builder inThreadPoolBuilder,
										int inInstanceId,
										final AtomicReference<OrderedThreadPoolExecutor> inForwardingExecutorRef)
	{
		_forwardingEsbConfigurationTypeEnum = inForwardingEsbConfigurationTypeEnum;
		_forwardingDestination = inForwardingDestination;
		_threadPoolBuilder = inThreadPoolBuilder;
		_instanceId = inInstanceId;
		_forwardingExecutorRef = inForwardingExecutorRef;
	}


	/**
	 * Queues the event for asynchronous forwarding on the executor.
	 *
	 * @param inEvent              event to process
	 * @param inProperties         event properties
	 *
	 * @param inOutMessageCollector  messageCollector collector
	 */

	@Override
	public void process(@NotNull IBusEvent inEvent,
						@Nullable Map inProperties,
						@NotNull MessageCollector inOutMessageCollector)
	{
		// Reading the reference once makes the null check and the submit use the same executor;
		// after shutdown it is null and checkState throws IllegalStateException.
		Executor forwardingExecutor = _forwardingExecutorRef.get();
		Preconditions.checkState(forwardingExecutor != null, "no forwarding executor available");
		assert forwardingExecutor != null;
		// Only queues the task: the collector is never written, so forwarding errors show up only
		// in the log.
		forwardingExecutor.execute(new ForwardingTask(inEvent, inProperties));
	}


	/**
	 * Override from super class to initialize executor.
	 */
	@Override
	public void initialize()
	{
		LOGGER.info("initialize");
		super.initialize();
		// Does nothing while an executor exists; after shutdown it builds a fresh one from the
		// same builder.
		initExecutor();
	}



	/**
	 * Instance neutralization notification. This is the opportunity to free resources such as DataSources, connections, etc.
	 */
	@Override
	public void shutdown()
	{
		LOGGER.info("shutdown");
		// Drains the pool before the superclass shuts down, waiting up to 10 seconds for queued
		// tasks.
		disposeExecutor();
		super.shutdown();
	}

	/**
	 * Determines whether this bus event should generate a mule flow.
	 *
	 * @param inEvent      event to process
	 * @param inProperties event properties
	 * @return true if this event passes the qualification test(s)
	 */
	@Override
	public boolean filter(@NotNull IBusEvent inEvent, @Nullable Map inProperties)
	{
		// ECI processing switched off in the configuration rejects every event, even when a custom
		// filter is set.
		if (inhibitDynamicMuleFlowGeneration())
		{
			return false;
		}

		// if we have a custom filter, it supersedes the default filter behavior
		if (null != _forwardingFilter)
		{
			return _forwardingFilter.filter(inEvent, inProperties);
		}
		return super.filter(inEvent, inProperties);
	}

	/**
	 * Check with the Eci configuration.
	 *
	 * @return true if Eci event bus processing is disabled
	 */
	public boolean inhibitDynamicMuleFlowGeneration()
	{
		// The configuration is queried on every call, so each filtered event sees the current
		// setting.
		return !EciConfigurationHelper.getEciConfiguration().isEciEventBusProcessingEnabled();
	}

	/**
	 * Cancel all messages that have not yet been processed.
	 *
	 * @return the number of canceled messages
	 */
	public int cancelPendingMessages()
	{
		OrderedThreadPoolExecutor threadPoolExecutor = _forwardingExecutorRef.get();
		LogUtils.forceLogAtInfo(
				LOGGER,
				String.format(
						"reset(%s)",
						getThreadPoolExecutorQueueDetails(threadPoolExecutor)
				)
		);
		// Only tasks still waiting in the queue are removed and counted; running tasks finish. For
		// example, 5 queued tasks with 2 taken by workers during the loop give 3.
		return cancelThreadPoolExecutorQueueEntries(threadPoolExecutor);
	}

	/**
	 * Getter for the forwarding filter
	 *
	 * @return Event Bus filter
	 */
	@Nullable
	public IEventBusFilter getForwardingFilter()
	{
		return _forwardingFilter;
	}

	/**
	 * Sets the filter that selects the events to forward
	 *
	 * @param inForwardingFilter events to forward
	 */
	public void setForwardingFilter(@Nullable IEventBusFilter inForwardingFilter)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("%x: setForwardingFilter(%s)", _instanceId, inForwardingFilter));
		}
		_forwardingFilter = inForwardingFilter;
	}

	/**
	 * Returns the status
	 *
	 * @return thread pool executor queue details
	 */
	@NotNull
	public String getStatus()
	{
		return getThreadPoolExecutorQueueDetails(_forwardingExecutorRef.get());
	}

	/**
	 * Override of super class method to show hashcode and status.
	 *
	 * @return overridden string description of this class
	 */
	@Override
	public String toString()
	{
		return String.format("%x: status(%s)", _instanceId, getStatus());
	}

	@NotNull
	private static String getThreadPoolExecutorQueueDetails(@Nullable OrderedThreadPoolExecutor inForwardingExecutor)
	{
		// Null means no executor has been built yet or it was disposed by shutdown.
		if (inForwardingExecutor == null)
		{
			return "no queue";
		}

		int activeCount = inForwardingExecutor.getActiveCount();
		long totalTaskCount = inForwardingExecutor.getTotalTaskCount();
		return String.format(
				"activeCount(%s), totalTaskCount(%s)",
				activeCount,
				totalTaskCount
		);
	}

	private static int cancelThreadPoolExecutorQueueEntries(@Nullable ThreadPoolExecutor inForwardingExecutor)
	{
		if (inForwardingExecutor == null)
		{
			return 0;
		}

		int nCanceled = 0;
		for (Runnable forwardingTask : inForwardingExecutor.getQueue())
		{
			// remove fails for a task a worker took after the queue was iterated, so such tasks
			// are not counted.
			if (inForwardingExecutor.remove(forwardingTask))
			{
				nCanceled++;
			}
		}

		return nCanceled;
	}


	/**
	 * One queued event with its properties. getKey gives the executor the event group id, or the
	 * event id when that is missing, as the task's key. Its first constructor also assigns the
	 * enclosing processor's reader, client and registry fields, which all tasks then read.
	 */
	public class ForwardingTask implements OrderedRunnable
	{

		/**
		 * The first constructor makes a new counter per task, so for those tasks the logged rtc
		 * value is 1.
		 */
		private final AtomicLong _runningThreadCount;
		private Object _key;
		private final IBusEvent _event;
		private final Map _properties;
		private long _creationTimeMillis;

		ForwardingTask(@NotNull IBusEvent inEvent, @Nullable Map inProperties)
		{
			_runningThreadCount = new AtomicLong();
			_creationTimeMillis = System.currentTimeMillis();
			_event = inEvent;
			// An event without a group id falls back to its own event id, so it gets a key of its
			// own and an error is logged.
			Object eventKey = _event.getFieldValue(ArgoBizMetafield.EVENT_GROUP_ID);
			if (eventKey != null)
			{
				_key = eventKey;
			}
			else
			{
				_key = _event.getEventId();
				LOGGER.error(String.format("missing(%s) for(%s); using message ID instead", ArgoBizMetafield.EVENT_GROUP_ID , inEvent));
			}
			// Wrapped as a read-only view rather than copied; a null map stays null and is passed
			// on as null.
			_properties = inProperties == null ? null : Collections.unmodifiableMap(inProperties);
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(getForwardingDescription("created"));
			}
			// Looked up on every task creation and stored in the enclosing processor's fields, not
			// in the task.
			_eciClientPropertyReader = (IEciClientPropertyReader) PortalApplicationContext.getBean("eciClientPropertyReader");
			_esbClient = (IESBClient) Roastery.getBean("esbClient");
			_eciBeansRegistry = (IEciBeansRegistry) PortalApplicationContext.getBean("eciMessageProcessorBeanRegistry");
		}

		/**
		 * Takes collaborators directly and leaves _key and _creationTimeMillis at their defaults.
		 */
		ForwardingTask(final IEciClientPropertyReader inIEciClientPropertyReader,
					   final IESBClient inESBClient,
					   final IEciBeansRegistry inEciBeansRegistry,
					   final IBusEvent inEvent,
					   final Map inProperties,
					   final AtomicLong inRunningThreadCount)
		{
			_eciClientPropertyReader = inIEciClientPropertyReader;
			_esbClient = inESBClient;
			_eciBeansRegistry = inEciBeansRegistry;
			_event = inEvent;
			_properties = inProperties;
			_runningThreadCount = inRunningThreadCount;
		}

		@Override
		public void run()
		{
			long runningThreadCount = _runningThreadCount.incrementAndGet();
			long startTimeMillis = System.currentTimeMillis();
			if (LOGGER.isDebugEnabled())
			{
				long queuedMillis = startTimeMillis - _creationTimeMillis;
				// Strictly above 20 ms: a task created at 1000 and started at 1035 waited 35 ms
				// and is logged; one started at 1020 is not.
				if (queuedMillis > QUERY_TIME_REPORT_THRESHOLD)
				{
					LOGGER.debug(
							String.format(
									"%x: running; queuedMillis(%s) enqueued(%s) key(%s) rtc(%s)",
									_instanceId,
									queuedMillis,
									DateUtil.getMillisecondFormattedDate(new Date(_creationTimeMillis)),
									_key,
									runningThreadCount
							)
					);
				}
			}

			// Only the ESB path needs the ESB context. If the wait is interrupted or times out,
			// the event is dropped after an error log and routeMessage never runs.
			if (!_eciClientPropertyReader.isEciServiceEnabled())
			{
				try
				{
					ControlEsbUtil.waitForEsbContextToStart(_forwardingEsbConfigurationTypeEnum);
				}
				catch (InterruptedException | TimeoutException exception)
				{
					String caughtThrowableMessage = ExceptionUtils.getCaughtThrowableMessage(exception, getForwardingDescription("could not"));
					LOGGER.error(caughtThrowableMessage, exception);
					return;
				}
			}

			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(getForwardingDescription("executing"));
			}

			try
			{
				// routeMessage checks isEciServiceEnabled again, so the route follows the setting
				// at that moment, which may differ from the check above.
				routeMessage();
			}
			finally
			{
				if (LOGGER.isDebugEnabled())
				{
					long endTimeMillis = System.currentTimeMillis();
					long runMillis = endTimeMillis - startTimeMillis;
					// With a threshold of 0, every run that takes at least 1 ms is logged at debug
					// level.
					if (runMillis > RUN_TIME_REPORT_THRESHOLD)
					{
						LOGGER.debug(
								String.format(
										"%x: id (%s) finished; runMillis(%s) started(%s)",
										_instanceId,
										_event.getEventId(),
										runMillis,
										DateUtil.getMillisecondFormattedDate(new Date(startTimeMillis))
								)
						);
					}
				}

				// In the finally block, so the counter drops even when routeMessage throws.
				_runningThreadCount.decrementAndGet();
			}
		}

		@Override
		public Object getKey() {
			return _key;
		}

		public void routeMessage()
		{
			try
			{
				if (_eciClientPropertyReader.isEciServiceEnabled())
				{
					// The scope comes from the event's user context. The adapter types enabled for
					// that scope select which registered processors the registry invokes, and each
					// one receives the event together with the scope.
					String scope = EciClientUtils.getScope(_event.getUserContext());
					List<String> activeTypes = Arrays.asList(_eciClientPropertyReader.getEnabledEciAdapterType(scope));
					_eciBeansRegistry.invokeBeans(activeTypes, inIEciMessageProcessor -> inIEciMessageProcessor.processMessage(_event, scope));
				}
				else
				{
					// The send is synchronous, so this worker stays busy until the ESB call
					// returns; the configuration type and destination were fixed at construction.
					_esbClient.sendSynchronousNotification(_forwardingEsbConfigurationTypeEnum, _forwardingDestination, _event, _properties);
				}
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug(getForwardingDescription("completed"));
				}
			}
			catch (Throwable inThrowable)
			{
				// we just log anything happened
				LOGGER.error(getForwardingDescription("incomplete"), inThrowable);
			}
		}

		@NotNull
		private String getForwardingDescription(@NotNull String inActionTaken)
		{
			// Calls the outer getStatus, so every message carries the pool's current activeCount
			// and totalTaskCount, or "no queue".
			return String.format(
					"%x: %s %s forward to(%s:%s) busEvent(%s:%s:%s:%s) properties(%s)",
					_instanceId,
					getStatus(),
					inActionTaken,
					_forwardingEsbConfigurationTypeEnum,
					_forwardingDestination,
					_event.getEventId(),
					_event.getEventType(),
					_event.getPrimaryEntityName(),
					_event.getEntityPrimaryKey(),
					_properties
			);
		}

	}

	private void initExecutor()
	{
		// This early return avoids building a pool when one already exists.
		if (_forwardingExecutorRef.get() != null)
		{
			return;
		}

		// compareAndSet keeps whichever executor was installed first if two callers race.
		_forwardingExecutorRef.compareAndSet(null, _threadPoolBuilder.build());
	}

	private void disposeExecutor()
	{
		// Clearing the reference first makes new process calls fail at once instead of submitting
		// to a pool that is shutting down; a second call finds null and returns.
		ExecutorService executorService = _forwardingExecutorRef.getAndSet(null);
		if (executorService == null)
		{
			return;
		}

		executorService.shutdown();
		LOGGER.debug("executorService.awaitTermination");
		try
		{
			// Waits at most MAX_SHUTDOWN_WAIT_MILLIS (10000 ms) for queued and running tasks to
			// finish.
			executorService.awaitTermination(MAX_SHUTDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException interruptedException)
		{
			ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);
			// Restores the interrupt flag so the caller of shutdown can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}

		if (!executorService.isTerminated())
		{
			// Tasks that never started are returned by shutdownNow, logged and dropped; running
			// tasks are interrupted.
			Collection<Runnable> awaitingTasks = executorService.shutdownNow();
			LOGGER.error(String.format("forced shutdown; canceled awaitingTasks(%s)", awaitingTasks));
		}
	}

	private static final Logger LOGGER = Logger.getLogger(EciOrderDispatchForwardingProcessor.class);
	private static final long MAX_SHUTDOWN_WAIT_MILLIS = 10000;
	/**
	 * Used as both the core and the maximum size, so the pool has a fixed size.
	 */
	private static final int N_THREADS = 20;
	private static final long RUN_TIME_REPORT_THRESHOLD = 0;
	private static final long QUERY_TIME_REPORT_THRESHOLD = 20;

	@NotNull
	private final AtomicReference<OrderedThreadPoolExecutor> _forwardingExecutorRef;
	@NotNull
	private final EsbConfigurationTypeEnum _forwardingEsbConfigurationTypeEnum;
	@NotNull
	private final String _forwardingDestination;
	@Nullable
	private IEventBusFilter _forwardingFilter;
	/**
	 * The processor's identity hash, printed in hex at the start of log lines: 255 appears as
	 * "ff".
	 */
	private final int _instanceId;
	private final OrderedThreadPoolExecutor.Builder _threadPoolBuilder;
	private IEciClientPropertyReader _eciClientPropertyReader;
	private IEciBeansRegistry<IEciMessageProcessor> _eciBeansRegistry;
    private IESBClient _esbClient;
}
