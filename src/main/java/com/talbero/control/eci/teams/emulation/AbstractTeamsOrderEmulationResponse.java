package com.talbero.control.eci.teams.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.util.IPauseProvider;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for emulation responses in support of {@link TeamsEmulationOrderResponseFactory}.
 * <p>
 * Holds the current ECI order and response state together with the {@link EciEmulationContext} and the
 * {@link IEciMapProcessor} used to route responses. Extending classes typically absorb incoming order updates
 * via {@link #processOrderUpdate(Map, String, String, String) processOrderUpdate}, construct the appropriate
 * emulation response and post it via a call to
 * {@link #deliverEciOrderResponse(String[], String[]) deliverEciOrderResponse}.
 */
public abstract class AbstractTeamsOrderEmulationResponse implements IEciEmulationResponse {
	/**
	 * @inheritDoc
	 */
	@Override
	public boolean isJobTerminating() {
		// Any non-null value counts as terminating, even Boolean.FALSE. Only terminateJob sets the
		// flag here.
		return _currentEciOrderAndResponseMutator.isEciMessageFieldNonNull("JOB_EMULATION_TERMINATING_FLAG");
	}

	@NotNull
	@Override
	public String toString() {
		// super.toString() keeps the instance identity beside the current message contents.
		return String.format("%s(%s)", super.toString(), _currentEciOrderAndResponseMutator);
	}

	@NotNull
	public Map<String, Object> getCopyOfCurrentEciOrderAndResponseMap() {
		return _currentEciOrderAndResponseMutator.getEciMessageCopy();
	}

	/**
	 * Constructor for derived classes.
	 *
	 * @param inEciEmulationContext	the @{link EciEmulationContext} for this instance
	 * @param inEciMessageRouter	the @{link IEciMapProcessor} for this instance
	 */
	protected AbstractTeamsOrderEmulationResponse(@NotNull EciEmulationContext inEciEmulationContext, @NotNull IEciMapProcessor<Object> inEciMessageRouter) {
		_eciEmulationContext = inEciEmulationContext;
		_eciMessageRouter = inEciMessageRouter;
		_currentEciOrderAndResponseMutator = new EciMessageMutator();
		// A concurrent queue lets messages be enqueued while another thread drains them in
		// deliverQueuedMessages.
		_responseDeliveryQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	}

	/**
	 * Call the pause provider if one is available, passing an unmodifiable view of the current order and response.
	 */
	protected void pause() {
		// The provider is looked up on every call, so a scenario without a pause provider makes
		// this a no-op.
		IPauseProvider pauseProvider = getEciEmulationContext().getEciEmulationScenario().getPauseProvider();
		if (pauseProvider != null) {
			// The unmodifiable view stops the pause provider from changing the response, but it
			// still reflects later changes to the live map.
			pauseProvider.pause(Collections.unmodifiableMap(_currentEciOrderAndResponseMutator.getEciMessage()));
		}
	}


	/**
	 * Append message to queue to be delivered to infrastructure communication as map object.
	 *
	 * @param inEmulationResponse	response to be queued for later delivery via {@link #deliverQueuedMessages()}
	 */
	protected void enqueueMessage(@NotNull Map<String, Object> inEmulationResponse) {
		_responseDeliveryQueue.add(inEmulationResponse);
	}

	/**
	 * Callback to process any queued messages to infrastructure.
	 */
	protected void deliverQueuedMessages() {
		// Polls until the queue is empty, so messages enqueued while draining are delivered in the
		// same call, in FIFO order. Unlike deliverEciOrderResponse, these messages skip duplicate
		// suppression, and their routing results are ignored.
		for( ; ; ) {
			Map<String, Object> eciMessageMap = _responseDeliveryQueue.poll();
			if( eciMessageMap == null ) {
				break;
			}

			// ROUTE THE ECI MESSAGE TO INFRASTRUCTURE COMMUNICATION
			_eciMessageRouter.processMap(eciMessageMap);
		}

		return;
	}

	/**
	 * Absorbs the additional information contained in the given ECI order update into the response state.
	 * <p>
	 * Stale updates (ie, an order version not greater than the last acknowledged version) are not absorbed.
	 * Otherwise, all order fields having the given prefix are copied into the current response, along with
	 * the order version number.
	 *
	 * @param inTeamsEciOrderMap			the {@link java.util.Map} view of the incoming update
	 * @param inCommandsOrderVersionField	name of order version number field in the acknowledgement
	 * @param inOrdersOrderVersionField		name of order version number field in the incoming order
	 * @param inOrdersFieldPrefix			name of field prefix for all ECI fields in the order
	 * @return true iff update is applicable (as opposed to stale and can therefore be discarded)
	 */
	protected boolean processOrderUpdate(@NotNull Map<String, Object> inTeamsEciOrderMap,
	                                     @NotNull String inCommandsOrderVersionField,
	                                     @NotNull String inOrdersOrderVersionField,
	                                     @NotNull String inOrdersFieldPrefix) {
		// The stale check runs before any copy, so a stale update leaves the current response
		// untouched.
		if (isStaleOrder(inTeamsEciOrderMap, inCommandsOrderVersionField, inOrdersOrderVersionField)) {
			return false;
		}

        // COPY THE ORDER FIELDS RECEIVED IN THE UPDATE INTO THE CURRENT RESPONSE
        // (ALSO COPY THE ORDER VERSION NUMBER)
		new EciMessageMutator(_currentEciOrderAndResponseMutator.getEciMessage(), inTeamsEciOrderMap).
		    copyAllEciMessageFieldsHavingPrefix(inOrdersFieldPrefix).
			copyEciMessageField(inCommandsOrderVersionField, inOrdersOrderVersionField);

		return true;
	}

	/**
	 * After filling in implementation-specific additional fields of
	 * {@link #_currentEciOrderAndResponseMutator current} ECI response,
	 * this method conveys that response via routing to {@link #_eciMessageRouter}.
	 *
	 * @param inOrderIdFields	ECI fields used to associate this response with the original order (eg, GKEYs);
	 * 							fields that are still null in this response are filled in from the routing
	 * 							result, if it is a map containing them. Fields already set are not overwritten.
	 *
	 * @param inVersionIdFields	the minimal set of ECI fields used to distinguish this response from an
	 *                          identical previously delivered response; normally this should contain
	 *                          the ECI fields storing the command and order versions
	 * @return  true iff response passes through normal path; false indicates response was filtered
	 */
	protected boolean deliverEciOrderResponse(@NotNull String[] inOrderIdFields, @NotNull String[] inVersionIdFields) {
		// CONSTRUCT A RESPONSE IDENTIFIER FROM THE CURRENT ECI RESPONSE
		// AND CHECK AGAINST THE LAST RESPONSE TO AVOID SENDING A TRUE DUPLICATE
		Map<String, Object> responseIdentifier = getResponseIdentifier(inVersionIdFields);
		// Only the immediately preceding delivery is compared, so a sequence A, B, A delivers A
		// twice. The identifier holds only the version fields, so a response whose status changed
		// but whose versions did not is suppressed as a duplicate. On the first call the stored
		// identifier is null and equals() is false, so the first response always goes out.
		if( responseIdentifier.equals(_lastDeliveredResponseIdentifier) ) {
			// SUPPRESS A RESPONSE IDENTICAL TO THE LAST DELIVERED ONE
			return false;
		}

		// ROUTE THE ORDER RESPONSE TO INFRASTRUCTURE COMMUNICATION
		// AND APPLY THE ROUTING RESULT AS NECESSARY
		Object deliveryResult = _eciMessageRouter.processMap(_currentEciOrderAndResponseMutator.getEciMessage());
		// The identifier is recorded once routing returns, before the result is checked, so a
		// repeat is suppressed even when the result type was unsupported. If processMap throws,
		// nothing is recorded and the same response can be sent again.
		_lastDeliveredResponseIdentifier = responseIdentifier;
		// A null result also fails instanceof, so it is logged with type null and still counts as
		// delivered.
		if( !(deliveryResult instanceof Map) ) {
			LOGGER.warn(String.format(
					"routing result of unsupported type(%s) ignored; only java.util.Map currently recognized",
					(deliveryResult == null) ? null : deliveryResult.getClass()));
			return true;
		}

		@SuppressWarnings("unchecked") Map<String, Object> deliveryResultMap = (Map<String, Object>) deliveryResult;
		for( String orderIdField : inOrderIdFields ) {
			// IGNORE FIELDS NOT RECOGNIZED BY ROUTING RESULT
			Object orderId = deliveryResultMap.get(orderIdField);
			// A missing key and a null value are treated alike and skipped.
			if(	orderId == null ) {
				continue;
			}

			// ONLY UPGRADE ORDER ID FIELDS THAT HAVEN'T BEEN FILLED IN
			if(  !_currentEciOrderAndResponseMutator.isEciMessageFieldNonNull(orderIdField) ) {
				_currentEciOrderAndResponseMutator.setEciMessageField(
					orderIdField, deliveryResultMap.get(orderIdField));
			}
		}

		return true;
	}

	/**
	 * Callback implemented by extending classes to increment their order/command version number(s)
	 */
	protected abstract void incrementEciVersion();

	/**
	 * Utility callback for extending classes to increment their version number based on the give version field name.
	 * Logs at INFO the incrementing version, if the logger supports INFO in order to aid in visualization.
	 *
	 * @param inEciVersionFieldName	the name of the ECI field in {@link #_currentEciOrderAndResponseMutator}
	 * 								that contains the order/command version number that is to be incremented
	 * @param inEciGkeyFieldName	the name of the ECI field in {@link #_currentEciOrderAndResponseMutator}
	 * 								that contains the order GKEY used for logging only; if the order GKEY field
	 * 								is unknown, {@code null} may be passed, in which case no GKEY value is logged
	 */
	protected void incrementEciVersion(@NotNull String inEciVersionFieldName, @Nullable String inEciGkeyFieldName) {
		Integer version = _currentEciOrderAndResponseMutator.getEciMessageFieldValue(Integer.class, inEciVersionFieldName);
		// Without a version the field stays unset and no increment happens. The warning names the
		// message type and field.
		if(version == null ) {
			LOGGER.warn(String.format(
				"null version; can't increment %s.%s", _currentEciOrderAndResponseMutator.getEciMessageType(), inEciVersionFieldName));
			return;
		}

		Integer newVersion = version + 1;
		_currentEciOrderAndResponseMutator.setEciMessageField(inEciVersionFieldName, newVersion);
		// The gkey is read only when INFO is enabled, so the lookup costs nothing otherwise.
		if(  LOGGER.isInfoEnabled() ) {
			Long gkey = null;
			if( inEciGkeyFieldName != null ) {
				gkey = _currentEciOrderAndResponseMutator.getEciMessageFieldValue(Long.class, inEciGkeyFieldName);
			}

			LOGGER.info(String.format("incrementing %s(%s=%s).%s to %s",
					_currentEciOrderAndResponseMutator.getEciMessageType(), inEciGkeyFieldName, gkey,
					inEciVersionFieldName, newVersion));
		}
	}

	/**
	 * Builds the identifier of the current response from its version fields, used to detect duplicate deliveries.
	 *
	 * @param inVersionIdFields	ECI fields containing the versions identifying the ECI object
	 * @return a @{link Map} with the current version identifiers for the order/command
	 */
	@NotNull
	protected Map<String, Object> getResponseIdentifier(@NotNull String[] inVersionIdFields) {
		// A fresh HashMap is the target, so the identifier is a snapshot of the version fields.
		// Later edits to the current response do not change the stored
		// _lastDeliveredResponseIdentifier.
		return new EciMessageMutator(new HashMap<String, Object>(), _currentEciOrderAndResponseMutator.getEciMessage()).
			copyEciMessageFields(inVersionIdFields).getEciMessage();
	}

	/**
	 * Inspect the given order message and determine whether its version has already been acknowledged.
	 * This method is used to throw out the "noise" of duplicate updates.
	 *
	 * @param inTeamsEciOrderMap			map containing the incoming order message
	 * @param inCommandsOrderVersionFieldName ECI field name of order version field in the acknowledgement
	 * (eg, "agv_commands.AGVCOM_ORDERVERSION")
	 * @param inOrdersOrderVersionFieldName ECI field name of order version field in the incoming order
	 * (eg, "agv_orders.AGVORD_ORDERVERSION")
	 * @return true iff the incoming order version is not greater than the last acknowledged order version
	 */
	protected boolean isStaleOrder(@NotNull Map<String, Object> inTeamsEciOrderMap,
	                               @NotNull String inCommandsOrderVersionFieldName,
	                               @NotNull String inOrdersOrderVersionFieldName) {
		Integer lastAcknowledgedOrderVersion =
			_currentEciOrderAndResponseMutator.getEciMessageFieldValue(Integer.class, inCommandsOrderVersionFieldName);
		// Until an acknowledged version exists, no update is stale, so the first update is always
		// absorbed.
		if( lastAcknowledgedOrderVersion == null ) {
			return false;
		}

        EciMessageAccessor orderUpdateAccessor = new EciMessageAccessor(inTeamsEciOrderMap);
		Integer incomingOrderVersion = orderUpdateAccessor.
			getRequiredNonNullEciMessageFieldValue(Integer.class, inOrdersOrderVersionFieldName);
		// An equal version counts as stale. With version 3 acknowledged, an incoming 3 is
		// discarded and an incoming 4 is absorbed.
		return incomingOrderVersion <= lastAcknowledgedOrderVersion;
	}

	/**
	 * Determine whether the given response should result in abort, as configured by the emulation scenario.
	 *
	 * @return  true iff the response should generate an abort condition
	 */
	protected boolean isForceOrderAbort() {
		// The scenario flag is read on each call, so changes to the scenario apply to the next
		// decision.
		return getEciEmulationContext().getEciEmulationScenario().isInitiatingJobAbortion();
	}

	/**
	 * Determine whether the given response should result in rejection, as configured by the emulation scenario.
	 *
	 * @return  true iff the response should generate a rejection condition
	 */
	protected boolean isForceOrderRejection() {
		return getEciEmulationContext().getEciEmulationScenario().isInitiatingJobRejection();
	}


	/**
	 * Determine whether a cancel request should be accepted, as configured by the emulation scenario.
	 *
	 * @return  true iff the response should generate an accept condition
	 */
	protected boolean isAcceptCancelRequest() {
		return getEciEmulationContext().getEciEmulationScenario().isAcceptingJobCancelRequest();
	}

	/**
	 * Terminate the job by placing the job terminate flag.
	 */
	protected void terminateJob() {
		// isJobTerminating tests only for non-null, so the value TRUE itself is not checked.
		_currentEciOrderAndResponseMutator.setEciMessageField("JOB_EMULATION_TERMINATING_FLAG", Boolean.TRUE);
	}

	/**
	 * If the order status is canceled and cancel requests are accepted, sets the command status to canceled,
	 * increments the version and flags the job as terminating.
	 */
	protected void updateAndHandleCanceled(@NotNull String inOrderStatusFieldName,
	                                           @NotNull String inOrderCanceledStatus,
	                                           @NotNull String inCommandStatusFieldName,
	                                           @NotNull String inCommandCanceledStatus) {
		// The constant is the receiver, so a null status field yields false instead of throwing.
		if( inOrderCanceledStatus.equals(_currentEciOrderAndResponseMutator.getEciMessageFieldValue(inOrderStatusFieldName)) ) {
			// Only an accepted cancel request updates the status to canceled and terminates the job.
			if (isAcceptCancelRequest()) {
				// Order of steps: set the command status, bump the version through the subclass
				// hook, then flag termination. If the cancel is not accepted, nothing changes.
				_currentEciOrderAndResponseMutator.setEciMessageField(inCommandStatusFieldName, inCommandCanceledStatus);
				incrementEciVersion();
				terminateJob();
			}
		}
	}

	/**
	 * Convenience implementation of {@link
	 * #loadInitialResponseStatusAndProblemDescription(Map, String, String, String, String, String, String, String, String, String, String, String, String)}
	 * with the only difference being that the {@code working} status is excluded.
	 *
	 * @param inTeamsEciInitialOrderMap		the @{link java.util.Map} containing the initial order update
	 * @param inOrdersFieldOrderGkey		field in TEAMS order that stores ECI order GKEY (eg, AGVORD_ORDERGKEY)
	 * @param inOrdersFieldStatus			field in TEAMS order that stores order status (eg, AGVORD_STATUS)
	 * @param inOrdersStatusEntered			valid status in TEAMS ordered for user intending to submit a new order
	 * @param inOrdersStatusCanceled		valid status in TEAMS ordered for user intending to cancel a new order
	 * @param inMessagetypeCommands			ECI message type with command message fields (eg, agv_commands)
	 * @param inCommandsFieldOrderGkey		ECI field name of order gkey field in ECI command field (eg, AGVCOM_ORDERGKEY)
	 * @param inCommandsFieldStatus			ECI field name of status field in ECI command field (eg, AGVCOM_STATUS)
	 * @param inCommandsStatusEntered		value of the <em>entered</em> command status
	 * @param inCommandsStatusRejected		value of the <em>rejected</em> command status
	 * @param inCommandsFieldCommandVersion	ECI field name of command number field in ECI command field
	 *                                      (eg, AGVCOM_COMMANDVERSION)
	 * @param inCommandsFieldProblemDescription	ECI problem description field on message type with command message
	 * 											fields (eg, EMULATION_PROBLEM_DESCRIPTION)
	 */
	protected void loadInitialResponseStatusAndProblemDescription(@NotNull Map<String, Object> inTeamsEciInitialOrderMap,
	                                                              @NotNull String inOrdersFieldOrderGkey,
			                                                      @NotNull String inOrdersFieldStatus,
	                                                              @NotNull String inOrdersStatusEntered,
	                                                              @NotNull String inOrdersStatusCanceled,
	                                                              @NotNull String inMessagetypeCommands,
	                                                              @NotNull String inCommandsFieldOrderGkey,
	                                                              @NotNull String inCommandsFieldStatus,
	                                                              @NotNull String inCommandsStatusEntered,
	                                                              @NotNull String inCommandsStatusRejected,
	                                                              @NotNull String inCommandsFieldCommandVersion,
	                                                              @NotNull String inCommandsFieldProblemDescription) {
		// Null for the working status disables that branch in the full overload.
		loadInitialResponseStatusAndProblemDescription(inTeamsEciInitialOrderMap, inOrdersFieldOrderGkey,
				inOrdersFieldStatus, inOrdersStatusEntered,
				null,
				inOrdersStatusCanceled, inMessagetypeCommands,
				inCommandsFieldOrderGkey, inCommandsFieldStatus, inCommandsStatusEntered,
				inCommandsStatusRejected, inCommandsFieldCommandVersion, inCommandsFieldProblemDescription);
	}

	/**
	 * Loads the initial response status from the given order update. Only limited order states are supported for
	 * initiating orders; a forced rejection (from the emulation scenario) or an unsupported initial status results
	 * in the rejected command status along with a <em>problem description</em>.
	 *
	 * @param inTeamsEciInitialOrderMap		the @{link java.util.Map} containing the initial order update
	 * @param inOrdersFieldOrderGkey		field in TEAMS order that stores ECI order GKEY (eg, AGVORD_ORDERGKEY)
	 * @param inOrdersFieldStatus			field in TEAMS order that stores order status (eg, AGVORD_STATUS)
	 * @param inOrdersStatusEntered			valid status in TEAMS ordered for user intending to submit a new order
	 * @param inOrdersStatusWorking  		optional status in TEAMS ordered for user intending to submit a new order
	 * @param inOrdersStatusCanceled		valid status in TEAMS ordered for user intending to cancel a new order
	 * @param inMessagetypeCommands			ECI message type with command message fields (eg, agv_commands)
	 * @param inCommandsFieldOrderGkey		ECI field name of order gkey field in ECI command field (eg, AGVCOM_ORDERGKEY)
	 * @param inCommandsFieldStatus			ECI field name of status field in ECI command field (eg, AGVCOM_STATUS)
	 * @param inCommandsStatusEntered		value of the <em>entered</em> command status
	 * @param inCommandsStatusRejected		value of the <em>rejected</em> command status
	 * @param inCommandsFieldCommandVersion	ECI field name of command number field in ECI command field
	 *                                      (eg, AGVCOM_COMMANDVERSION)
	 * @param inCommandsFieldProblemDescription	ECI problem description field on message type with command message
	 * 											fields (eg, EMULATION_PROBLEM_DESCRIPTION)
	 */
	protected void loadInitialResponseStatusAndProblemDescription(@NotNull Map<String, Object> inTeamsEciInitialOrderMap,
																  @NotNull String inOrdersFieldOrderGkey,
																  @NotNull String inOrdersFieldStatus,
																  @NotNull String inOrdersStatusEntered,
																  @Nullable String inOrdersStatusWorking,
																  @NotNull String inOrdersStatusCanceled,
																  @NotNull String inMessagetypeCommands,
																  @NotNull String inCommandsFieldOrderGkey,
																  @NotNull String inCommandsFieldStatus,
																  @NotNull String inCommandsStatusEntered,
																  @NotNull String inCommandsStatusRejected,
																  @NotNull String inCommandsFieldCommandVersion,
																  @NotNull String inCommandsFieldProblemDescription) {
		EciMessageMutator eciMessageMutator = new EciMessageMutator(_currentEciOrderAndResponseMutator.getEciMessage(), inTeamsEciInitialOrderMap);
		String initialResponseStatus;
		String problemDescription;

		String initialOrderStatus = eciMessageMutator.getEciMessageFieldValue(String.class, inOrdersFieldStatus);
		// Forced rejection is checked first, so it overrides every initial status, including
		// entered and canceled.
		if( isForceOrderRejection() ) {
			initialResponseStatus = inCommandsStatusRejected;
			problemDescription = "emulated rejection case";
		} else if (inOrdersStatusWorking != null && inOrdersStatusWorking.equals(initialOrderStatus)) {
			initialResponseStatus = initialOrderStatus;
			problemDescription = null;
		} else if (inOrdersStatusEntered.equals(initialOrderStatus)) {
			initialResponseStatus = initialOrderStatus;
			problemDescription = null;
		} else if (inOrdersStatusCanceled.equals(initialOrderStatus)) {
			// An accepted cancel answers with the order's canceled value, not a command status. A
			// refused cancel answers with the command entered status.
			initialResponseStatus = isAcceptCancelRequest() ? inOrdersStatusCanceled : inCommandsStatusEntered;
			problemDescription = null;
		} else if (inMessagetypeCommands.equals("asc_commands") && "COMPLETE".equals(initialOrderStatus)) {
			LOGGER.debug("Allowing emulation for completed asc command");
			initialResponseStatus = initialOrderStatus;
			problemDescription = null;
		} else {
			// Any other status, including a missing one, is rejected. The whole incoming map is
			// logged with the reason.
			initialResponseStatus = inCommandsStatusRejected;
			problemDescription = String.format("rejected due to unsupported initial status(%s)", initialOrderStatus);
			LOGGER.warn(String.format("%s: %s", problemDescription, inTeamsEciInitialOrderMap));
		}

		// The message type is switched to the command type, and the command version always
		// restarts at 1. The problem description is written even when null, so an accepted order
		// carries a null description.
		eciMessageMutator.setEciMessageType(inMessagetypeCommands).
						  copyEciMessageField(inCommandsFieldOrderGkey, inOrdersFieldOrderGkey).
	                      setEciMessageField(inCommandsFieldCommandVersion, 1).
	                      setEciMessageField(inCommandsFieldStatus, initialResponseStatus).
			              setEciMessageField(inCommandsFieldProblemDescription, problemDescription);
	}

	@NotNull
	protected Date getMessageTimeNow() {
		// Timestamp is a Date subclass holding the current time to millisecond precision.
		return new Timestamp(System.currentTimeMillis());
	}

	@NotNull
	protected EciEmulationContext getEciEmulationContext() {
		return _eciEmulationContext;
	}

	@NotNull
	protected EciMessageMutator getCurrentEciOrderAndResponseMutator() {
		return _currentEciOrderAndResponseMutator;
	}

	@NotNull
	protected IEciMapProcessor<Object> getEciMessageRouter() {
		return _eciMessageRouter;
	}

	private static final Logger LOGGER = Logger.getLogger(AbstractTeamsOrderEmulationResponse.class);

	/**
	 * {@link IEciMapProcessor} to use to route (ie, process) for the business logic to deliver
	 * outgoing Teams order response messages
	 */
	@NotNull
	private final IEciMapProcessor<Object> _eciMessageRouter;

	/**
	 * {@link EciMessageMutator} used to both hold the "current" Teams order and response as well as
	 * to aid the business logic in constructing the response. The current response initially contains
	 * no response data and is filled in with the information for the emulated response as the
	 * transaction evolves.
	 */
	@NotNull
	private final EciMessageMutator _currentEciOrderAndResponseMutator;

	/**
	 * The {@link EciEmulationContext} for this response instance
	 */
	@NotNull
	private final EciEmulationContext _eciEmulationContext;

	/**
	 * Queue of messages this emulation response generates
	 */
	@NotNull
	private final Queue<Map<String, Object>> _responseDeliveryQueue;

	/**
	 * Identifier of the last delivered response, built from its version fields; used to suppress
	 * consecutive duplicate deliveries. Updated each time a response is routed.
	 */
	@Nullable
	private Map<String, Object> _lastDeliveredResponseIdentifier;
}
