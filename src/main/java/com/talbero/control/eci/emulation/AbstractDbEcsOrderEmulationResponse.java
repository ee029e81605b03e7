package com.talbero.control.eci.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common handling and utility methods for emulation order processors, which receive
 * requests and send responses purely as maps.
 */
public abstract class AbstractDbEcsOrderEmulationResponse extends AbstractEciOrderEmulationResponse
{
	//--------------------------------------------------------------------------
	/**
	 * Create instance with context.
	 *
	 * @param inEciEmulationContext information about what if anything to do for this emulation instance
	 * @param inEciMessageRouter handler for receiving messages from the emulator
	 */
	protected AbstractDbEcsOrderEmulationResponse(@NotNull EciEmulationContext inEciEmulationContext, @NotNull IEciMapProcessor<Object> inEciMessageRouter)
	{
		super(inEciEmulationContext, inEciMessageRouter);
	}

	//--------------------------------------------------------------------------
	/**
	 * Update version information, copy all fields having the incoming prefix, and set version on
	 * the current ECI message map.
	 *
	 * @param inEcsEciOrderMap order data received out-of-band from the DB direct
	 * 		mechanism that this response processor accepts, which should contain
	 * 		complete order data, including versioning information
	 * @param inCommandsOrderVersionField name for the command version field in the
	 * 		current (response) ECI message map
	 * @param inOrdersOrderVersionField name for the order version field in the
	 * 		incoming ECS order/update map
	 * @param inOrdersFieldPrefix source map field name prefix to include order data
	 * @return true if the given order data should be processed based on version,
	 * 		else false to ignore because the order data is stale
	 * @see EciMessageMutator#copyAllEciMessageFieldsHavingPrefix
	 */
	protected boolean processOrderUpdate(@NotNull Map<String, Object> inEcsEciOrderMap
		, @NotNull String inCommandsOrderVersionField, @NotNull String inOrdersOrderVersionField, @NotNull String inOrdersFieldPrefix)
	{
		Map<String, Object> eciMessage = getCurrentEciOrderAndResponseMutator().getEciMessage();
		// Checked before any copying so stale order data never overwrites the current message.
		if (isStaleOrder(inEcsEciOrderMap, inCommandsOrderVersionField, inOrdersOrderVersionField))
		{
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(String.format("ignoring stale order(incoming order version(%s), current order version(%s))"
					, inEcsEciOrderMap.get(inOrdersOrderVersionField), eciMessage.get(inCommandsOrderVersionField)));
			return false;
		}

		// The command version is copied last so it wins over any same-named field brought in by
		// the prefix copy.
		new EciMessageMutator(eciMessage, inEcsEciOrderMap)
			.copyEciMessageField("eciAdapterId", "eciAdapterId")
			.copyAllEciMessageFieldsHavingPrefix(inOrdersFieldPrefix)
			.copyEciMessageField(inCommandsOrderVersionField, inOrdersOrderVersionField);

		return true; // is processed; order data has been copied and version updated
	}

	//--------------------------------------------------------------------------
	/**
	 * Deliver the current ECI order/update response, referred to within this method
	 * as the <i>"updated response"</i>, to the ECS as an asynchronous response.  An
	 * updated response is not processed if it would duplicate a previously delivered response.
	 *
	 * @param inOrderIdFields order-level ECS identifiers to set if they are null on the
	 * 		updated response and non-null on its routing response result
	 * @param inVersionIdFields the field names to use as the unique identifier for
	 * 		the updated ECI order/update response and therefore for detecting whether
	 * 		it is a duplicate
	 * @return true if the response was processed, else false if the response was
	 * 		not processed due to being a duplicate
	 * @see #getResponseIdentifier(String[])
	 */
	protected boolean deliverEciOrderResponse(@NotNull String[] inOrderIdFields, @NotNull String[] inVersionIdFields)
	{
		Map<String, Object> responseIdentifier = getResponseIdentifier(inVersionIdFields);
		// Map equality compares only the identifier fields, so a response whose identifier fields
		// are unchanged since the last delivery is skipped even if other fields differ; a changed
		// version field among them makes it deliverable again.
		if (responseIdentifier.equals(_lastDeliveredResponseIdentifier))
			return false;

		EciMessageMutator currentEciOrderAndResponseMutator = getCurrentEciOrderAndResponseMutator();
		Object deliveryResult = getEciMessageRouter().processMap(currentEciOrderAndResponseMutator.getEciMessage());
		// Recorded before the result is examined, so the response counts as delivered even when
		// the routing result is not a Map.
		_lastDeliveredResponseIdentifier = responseIdentifier;

		if (!(deliveryResult instanceof Map))
		{
			LOGGER.warn(String.format("routing result of unsupported type(%s) ignored; only java.util.Map currently recognized"
				, (deliveryResult == null ? null : deliveryResult.getClass())));
			return true;
		}

		Map<String, Object> deliveryResultMap = (Map)deliveryResult;
		// Order IDs from the routing result only fill gaps: a field already non-null on the
		// response is never overwritten, and a null ID in the result leaves the field as it is.
		for (String orderIdField : inOrderIdFields)
		{
			Object orderId = deliveryResultMap.get(orderIdField);
			if (orderId != null && !currentEciOrderAndResponseMutator.isEciMessageFieldNonNull(orderIdField))
				currentEciOrderAndResponseMutator.setEciMessageField(orderIdField, deliveryResultMap.get(orderIdField));
		}

		return true;
	}

	/**
	 * Called when a canceled order is handled; subclasses choose which version field it
	 * increments.
	 */
	protected abstract void incrementEciVersion();

	//--------------------------------------------------------------------------
	/**
	 * Increment the given version field on the current ECI message map.
	 *
	 * @param inEciVersionFieldName inclusive name for the response version field in the current
	 * 		(response) ECI message map
	 * @param inEciGkeyFieldName inclusive name for the GKey field in the current (response) ECI message map; used for logging
	 */
	protected void incrementEciVersion(@NotNull String inEciVersionFieldName, @Nullable String inEciGkeyFieldName)
	{
		EciMessageMutator currentEciOrderAndResponseMutator = getCurrentEciOrderAndResponseMutator();
		Integer version = currentEciOrderAndResponseMutator.getEciMessageFieldValue(Integer.class, inEciVersionFieldName);
		// A missing version is logged and left missing rather than started from a default.
		if (version == null)
		{
			LOGGER.warn(String.format("null version; can't increment %s.%s", currentEciOrderAndResponseMutator.getEciMessageType(), inEciVersionFieldName));
			return;
		}

		// For example, version 4 becomes 5 and is written back to the current message.
		Integer newVersion = version + 1;
		currentEciOrderAndResponseMutator.setEciMessageField(inEciVersionFieldName, newVersion);

		if (LOGGER.isInfoEnabled())
		{
			Long gkey = (inEciGkeyFieldName != null ? currentEciOrderAndResponseMutator.getEciMessageFieldValue(Long.class, inEciGkeyFieldName) : null);
			LOGGER.info(String.format("incrementing %s(%s=%s).%s to %s", currentEciOrderAndResponseMutator.getEciMessageType(), inEciGkeyFieldName, gkey, inEciVersionFieldName, newVersion));
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * Return a new map instance to identify the current order/update response.
	 * Note that values copied are <i>NOT</i> deep cloned.
	 *
	 * @param inVersionIdFields the field names to incorporate into the result
	 * @return new map instance holding only the given fields of the current
	 * 		order/update response
	 */
	@NotNull
	protected Map<String, Object> getResponseIdentifier(@NotNull String[] inVersionIdFields)
	{
		Map<String, Object> currentEmulationEciMessage = getCurrentEciOrderAndResponseMutator().getEciMessage();
		// Copying into a fresh map keeps the identifier unchanged when fields of the current
		// message are later replaced.
		return new EciMessageMutator(new HashMap(currentEmulationEciMessage.size()), currentEmulationEciMessage)
			.copyEciMessageFields(inVersionIdFields)
			.getEciMessage();
	}

	//--------------------------------------------------------------------------
	/**
	 * Returns true if the given order is an old copy of the current order managed
	 * by this emulation instance.
	 *
	 * @param inEcsEciOrderMap order data received out-of-band from the DB direct
	 * 		mechanism that this response processor accepts, which should contain
	 * 		complete order data, including versioning information
	 * @param inCommandsOrderVersionFieldName name for the command version field in the
	 * 		current (response) ECI message map
	 * @param inOrdersOrderVersionFieldName name for the order version field in the
	 * 		incoming ECS order/update map
	 * @return true if the order is stale and should not be processed, else false
	 */
	protected boolean isStaleOrder(@NotNull Map<String, Object> inEcsEciOrderMap, @NotNull String inCommandsOrderVersionFieldName, @NotNull String inOrdersOrderVersionFieldName)
	{
		Integer lastAcknowledgedOrderVersion = getCurrentEciOrderAndResponseMutator().getEciMessageFieldValue(Integer.class, inCommandsOrderVersionFieldName);
		// With no acknowledged version yet there is nothing to compare against, so an order is
		// never stale here.
		if (lastAcknowledgedOrderVersion == null)
			return false;

		EciMessageAccessor orderUpdateAccessor = new EciMessageAccessor(inEcsEciOrderMap);
		Integer incomingOrderVersion = orderUpdateAccessor.getRequiredNonNullEciMessageFieldValue(Integer.class, inOrdersOrderVersionFieldName);
		// Equal versions count as stale: with last acknowledged version 3, an incoming 3 is
		// ignored and an incoming 4 is processed.
		return incomingOrderVersion <= lastAcknowledgedOrderVersion;
	}

	/**
	 * Marks the command canceled and ends the job when the order is canceled and the scenario
	 * accepts cancels; otherwise the message is left unchanged.
	 */
	protected void updateAndHandleCanceled(@NotNull String inOrderStatusFieldName, @NotNull String inOrderCanceledStatus, @NotNull String inCommandStatusFieldName, @NotNull String inCommandCanceledStatus)
	{
		EciMessageMutator currentEciOrderAndResponseMutator = getCurrentEciOrderAndResponseMutator();
		// a canceled order ends the job only when the scenario accepts cancel requests
		if (inOrderCanceledStatus.equals(currentEciOrderAndResponseMutator.getEciMessageFieldValue(inOrderStatusFieldName))
			&& isAcceptCancelRequest())
		{
			// Status is set and the version bumped before terminating, since terminateJob expects
			// all other changes to be complete.
			currentEciOrderAndResponseMutator.setEciMessageField(inCommandStatusFieldName, inCommandCanceledStatus);
			incrementEciVersion();
			terminateJob();
		}
	}

	/**
	 * Builds the first command response from the initial order: picks a status and problem
	 * description from the scenario and order status, and sets the command version to 1.
	 */
	protected void loadInitialResponseStatusAndProblemDescription(@NotNull Map<String, Object> inEcsEciInitialOrderMap
		, @NotNull String inOrdersFieldOrderGkey, @NotNull String inOrdersFieldStatus
		, @NotNull String inOrdersStatusEntered, @Nullable String inOrdersStatusWorking, @NotNull String inOrdersStatusCanceled
		, @NotNull String inMessagetypeCommands, @NotNull String inCommandsFieldOrderGkey, @NotNull String inCommandsFieldStatus, @NotNull String inCommandsStatusEntered, @NotNull String inCommandsStatusRejected
		, @NotNull String inCommandsFieldCommandVersion
		, @NotNull String inCommandsFieldProblemDescription
		, @Nullable String inOrdersStatusCompleted
	)
	{
		EciMessageMutator eciMessageMutator = new EciMessageMutator(getCurrentEciOrderAndResponseMutator().getEciMessage(), inEcsEciInitialOrderMap);
		String initialOrderStatus = eciMessageMutator.getEciMessageFieldValue(String.class, inOrdersFieldStatus);

		// determine initial command status based on scenario and provided order status
		String initialResponseStatus;
		// Every accepted path sets this to null, so the setter at the end clears any earlier
		// description.
		String problemDescription;

		// A forced rejection overrides every order status.
		if (isForceOrderRejection())
		{
			initialResponseStatus = inCommandsStatusRejected;
			problemDescription = "emulated rejection case";
			LOGGER.debug("emulation initial force order rejection");
		}
		else if (inOrdersStatusWorking != null && inOrdersStatusWorking.equals(initialOrderStatus)
			|| inOrdersStatusEntered.equals(initialOrderStatus))
		{
			LOGGER.debug("allowing emulation for working command");
			// The order status value is passed through unchanged as the command status.
			initialResponseStatus = initialOrderStatus;
			problemDescription = null;
		}
		else if (inOrdersStatusCanceled.equals(initialOrderStatus))
		{
			// A canceled order is reported canceled only when the scenario accepts cancels;
			// otherwise it is reported as entered.
			initialResponseStatus = (isAcceptCancelRequest() ? inOrdersStatusCanceled : inCommandsStatusEntered);
			problemDescription = null;
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(String.format("emulation response(%s) for initial canceled command", initialResponseStatus));
		}
		else if (inOrdersStatusCompleted != null && inOrdersStatusCompleted.equals(initialOrderStatus))
		{
			LOGGER.debug("allowing emulation for completed command");
			initialResponseStatus = initialOrderStatus;
			problemDescription = null;
		}
		else
		{
			initialResponseStatus = inCommandsStatusRejected;
			problemDescription = String.format("rejected due to unsupported initial status(%s)", initialOrderStatus);
			LOGGER.warn(String.format("%s: %s", problemDescription, inEcsEciInitialOrderMap));
		}

		// build the current response message from the initial request, and modify as appropriate
		eciMessageMutator
			.copyEciMessageField("eciAdapterId", "eciAdapterId")
			.setEciMessageType(inMessagetypeCommands)
			.copyEciMessageField(inCommandsFieldOrderGkey, inOrdersFieldOrderGkey)
			.setEciMessageField(inCommandsFieldCommandVersion, 1) // initial command that needs processing
			.setEciMessageField(inCommandsFieldStatus, initialResponseStatus)
			.setEciMessageField(inCommandsFieldProblemDescription, problemDescription)
		;
	}

	//--------------------------------------------------------------------------
	@SuppressWarnings("UnusedDeclaration")
	private static final Logger LOGGER = Logger.getLogger(AbstractDbEcsOrderEmulationResponse.class);

	//--------------------------------------------------------------------------
	/**
	 * Identifier of the last response that was delivered.
	 *
	 * @see #getResponseIdentifier(String[])
	 * @see #deliverEciOrderResponse(String[], String[])
	 */
	@Nullable
	private Map<String, Object> _lastDeliveredResponseIdentifier;
}
