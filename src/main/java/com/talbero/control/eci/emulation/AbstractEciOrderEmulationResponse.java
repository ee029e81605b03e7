package com.talbero.control.eci.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.util.IPauseProvider;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Common functions for handling the job creation and status processing sequence of
 * a single order for test-response processors that fabricate responses to orders
 * for emulating an ECI instance and its ECS system, to enable more automatic testing
 * of ECIs in isolation.
 */
public abstract class AbstractEciOrderEmulationResponse implements IEciEmulationResponse
{
	//--------------------------------------------------------------------------
	/**
	 * Create instance with context.
	 *
	 * @param inEciEmulationContext information about what if anything to do for this emulation instance
	 * @param inEciMessageRouter handler for receiving messages from the emulator
	 */
	public AbstractEciOrderEmulationResponse(@NotNull EciEmulationContext inEciEmulationContext, @NotNull IEciMapProcessor<Object> inEciMessageRouter)
	{
		_eciEmulationContext = inEciEmulationContext;
		_eciMessageRouter = inEciMessageRouter;
		// Starts with no order data; getCurrentEciOrderAndResponseMutator always returns this same
		// instance, so every caller shares one message map.
		_currentEciOrderAndResponseMutator = new EciMessageMutator(); // no map to update from yet
		// A ConcurrentLinkedQueue lets messages be added while deliverQueuedMessages drains it;
		// those are delivered in the same pass.
		_responseDeliveryQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("created(%s) in context(%s) with router(%s)", super.toString(), _eciEmulationContext, _eciMessageRouter));
	}

	//--------------------------------------------------------------------------
	/**
	 * @return true if current job is terminating, as a flag has been set in the ECI message map
	 */
	@Override
	public boolean isJobTerminating()
	{
		// Any non-null value of the flag counts; terminateJob sets it to TRUE, after which the
		// factory treats this instance as not busy.
		return _currentEciOrderAndResponseMutator.isEciMessageFieldNonNull("JOB_EMULATION_TERMINATING_FLAG");
	}

	//--------------------------------------------------------------------------
	/**
	 * Provide details of this emulation response for debugging purposes.
	 *
	 * @return super.toString() augmented with a string view of the received order
	 */
	@NotNull
	@Override
	public String toString()
	{
		// super.toString() gives the identity string, so each instance stays distinguishable in
		// logs.
		return String.format("%s(%s)", super.toString(), _currentEciOrderAndResponseMutator);
	}

	//--------------------------------------------------------------------------
	/**
	 * Return a copy of the current ECI order and response status map.
	 *
	 * @return copy of current ECI order and response status map
	 * @see EciMessageMutator#getEciMessageCopy
	 */
	@NotNull
	public Map<String, Object> getCopyOfCurrentEciOrderAndResponseMap()
	{
		return _currentEciOrderAndResponseMutator.getEciMessageCopy();
	}

	//--------------------------------------------------------------------------
	/**
	 * Queue the given delivery message for later delivery.
	 *
	 * @param inEmulationResponse message to send to the ECI message router
	 * @see #deliverQueuedMessages
	 */
	protected void enqueueMessage(@NotNull Map<String, Object> inEmulationResponse)
	{
		_responseDeliveryQueue.add(inEmulationResponse);
	}

	//--------------------------------------------------------------------------
	/**
	 * Sends any queued messages to the ECI object router, typically for deferred
	 * delivery when an incoming request has been handled.
	 *
	 * @return true if there were any additional messages delivered, else false
	 */
	protected boolean deliverQueuedMessages()
	{
		boolean isDelivered = false;
		Map<String, Object> eciMessageMap;
		// Drains until poll returns null; an empty queue returns false without calling the router.
		while ((eciMessageMap = _responseDeliveryQueue.poll()) != null)
		{
			_eciMessageRouter.processMap(eciMessageMap);
			isDelivered = true;
		}
		return isDelivered;
	}

	//--------------------------------------------------------------------------
	/**
	 * Mark the associated job as terminating; this method should only be called
	 * once all other alterations of the response status map are complete.
	 */
	protected void terminateJob()
	{
		// The same string is exposed as
		// AutomationEciEmulationTestCase.JOB_EMULATION_TERMINATING_FLAG, so both must change
		// together.
		_currentEciOrderAndResponseMutator.setEciMessageField("JOB_EMULATION_TERMINATING_FLAG", Boolean.TRUE);
	}

	//--------------------------------------------------------------------------
	/**
	 * @return timestamp for this instant in time
	 */
	@NotNull
	protected Date getMessageTimeNow()
	{
		// java.sql.Timestamp is a Date subclass, built here from the system clock in milliseconds.
		return new Timestamp(System.currentTimeMillis());
	}

	//--------------------------------------------------------------------------
	/**
	 * Return handler for accessing the current ECI order/update and response map instance.
	 *
	 * @return handler for accessing the current ECI order/update and response map instance
	 */
	@NotNull
	protected EciMessageMutator getCurrentEciOrderAndResponseMutator()
	{
		return _currentEciOrderAndResponseMutator;
	}

	@NotNull
	protected IEciMapProcessor<Object> getEciMessageRouter()
	{
		return _eciMessageRouter;
	}

	//--------------------------------------------------------------------------
	/**
	 * @return context being used by ECI emulation
	 */
	@NotNull
	protected EciEmulationContext getEciEmulationContext()
	{
		return _eciEmulationContext;
	}

	//--------------------------------------------------------------------------
	/**
	 * Return whether the emulation should force abortion to verify ECI error
	 * handling.
	 *
	 * @return true if the emulation should force abortion to verify ECI error
	 * 		handling, else false
	 */
	protected boolean isForceOrderAbort()
	{
		return getEciEmulationContext().getEciEmulationScenario().isInitiatingJobAbortion();
	}

	//--------------------------------------------------------------------------
	/**
	 * Return whether the emulation should force order rejection to verify ECI error
	 * handling.
	 *
	 * @return true if the emulation should force order rejection to verify ECI error
	 * 		handling, else false
	 */
	protected boolean isForceOrderRejection()
	{
		return getEciEmulationContext().getEciEmulationScenario().isInitiatingJobRejection();
	}

	//--------------------------------------------------------------------------
	/**
	 * Return whether the emulation should accept cancel requests or deny them.
	 *
	 * @return true if the emulation should accept cancel requests, else false
	 */
	protected boolean isAcceptCancelRequest()
	{
		return getEciEmulationContext().getEciEmulationScenario().isAcceptingJobCancelRequest();
	}

	//--------------------------------------------------------------------------
	/**
	 * Pause emulation operations according to the configured scenario.
	 */
	protected void pause()
	{
		IPauseProvider pauseProvider = getEciEmulationContext().getEciEmulationScenario().getPauseProvider();
		// No pause provider means no pause. The provider gets a read-only view of the live
		// message, so it sees current values but cannot change them.
		if (pauseProvider != null)
			pauseProvider.pause(Collections.unmodifiableMap(getCurrentEciOrderAndResponseMutator().getEciMessage()));
	}

	//--------------------------------------------------------------------------
	@SuppressWarnings("UnusedDeclaration")
	private static final Logger LOGGER = Logger.getLogger(AbstractEciOrderEmulationResponse.class);

	@NotNull
	private final EciMessageMutator _currentEciOrderAndResponseMutator;
	@NotNull
	private final IEciMapProcessor<Object> _eciMessageRouter;
	@NotNull
	private final Queue<Map<String, Object>> _responseDeliveryQueue;
	/** Emulation scenario configuration */
	@NotNull
	private final EciEmulationContext _eciEmulationContext;
}
