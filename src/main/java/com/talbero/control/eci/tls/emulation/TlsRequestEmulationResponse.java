/*
 * Plays back scripted responses to one TLS request from the current emulation scenario. The
 * constructor stores an accessor for the original request in the current message mutator, gets a
 * response iterator from the scenario's factory, hands it a shared list of later updates, and
 * preloads the first emulated response. advance loads the next response and pauses, deliver routes
 * the loaded response as a new "tls_request" message under the original adapter ID, and update
 * appends incoming messages to the list the iterator reads. The job counts as terminating once
 * there is no iterator or it has nothing left.
 */
package com.talbero.control.eci.tls.emulation;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.talbero.control.beans.tls.CHEStatusRequest;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.AbstractEciOrderEmulationResponse;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.EcsEmulationResponseIterator;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.util.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Emulates the responses to a TLS request using the response iterator of the current emulation scenario.
 */
public class TlsRequestEmulationResponse extends AbstractEciOrderEmulationResponse {
	/**
	 * Constructs this emulation response.
	 *
	 * @param inEciEmulationContext
	 * @param inEciMessageRouter
	 * @param inTlsRequestRequestEciMessage eci message map contains Tls request
	 */
	public TlsRequestEmulationResponse(@NotNull EciEmulationContext inEciEmulationContext,
                                       @NotNull final IEciMapProcessor<Object> inEciMessageRouter,
                                       @NotNull Map<String, Object> inTlsRequestRequestEciMessage) {
        super(inEciEmulationContext, inEciMessageRouter);

		// Capture the original tls request accessor, since its eci adapter ID will be needed to later deliver each emulated response.
		getCurrentEciOrderAndResponseMutator().setEciMessageField(
                ORIGINAL_TLS_REQUEST_ACCESSOR,
                new EciMessageAccessor(inTlsRequestRequestEciMessage));

		//get the ECS emulation response iterator factory from the scenario. This is a function returning an EcsEmulationResponseIterator
		//and takes the eci incoming message (inTlsRequestRequestEciMessage)
		final EciEmulationScenario eciEmulationScenario = Preconditions.checkNotNull(inEciEmulationContext.getEciEmulationScenario());
		// The raw cast adapts the scenario's factory to the function type used here. A missing
		// scenario or factory fails with Guava's NullPointerException.
		Function<Map<String, Object>, EcsEmulationResponseIterator> emulationResponseIteratorFactory = (Function) Preconditions.checkNotNull(
				eciEmulationScenario.getResponseIteratorFactory(),
				"TLS emulation scenario needs a defined response iterator factory");

        // A null iterator means no scenario matched the request. The object stays usable but never
        // advances or delivers, and isJobTerminating reports true.
        _responseIterator = emulationResponseIteratorFactory.apply(inTlsRequestRequestEciMessage);
        // A copy-on-write list lets the iterator read a snapshot while update appends entries.
        _updates = new CopyOnWriteArrayList<Object>();
        if (_responseIterator == null) {
            LOGGER.error("Couldn't match with any scenario in eci-tls-emulation*.xml files, check request content and/or relevancePredicate(s).");
        } else {
            // The same list instance is shared, so entries added later by update are visible to
            // the iterator.
            _responseIterator.setUpdates(_updates);
            //Advance to the first record
            advanceResponse();
        }
	}


	@Override
	public boolean update(@NotNull final Map<String, Object> inEciMessageMap) {
		String message = "Enqueued inEciMessageMap size is (%s)";
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(message, inEciMessageMap.size()));
		}
		Object req = inEciMessageMap.get("tls_request_message");
		if (req != null) {
			_updates.add(req);
			LogUtils.forceLogAtInfo(LOGGER, String.format("1. Updates now contains %s entries for this %s", _updates.size(), this));
		} else {
			Object lastOrder = null;
			for (Object order : inEciMessageMap.values()) {
				lastOrder = order;
			}
			if (lastOrder instanceof UpdateJobOrderRequest) {
				String lastId = TlsEmulationOrderResponseFactory.getJobIdFromJobOrderRequest(lastOrder);
				if (lastId != null) {
					for (Object order : inEciMessageMap.values()) {
						// The last order has the same job ID as itself, so it is always among the
						// orders added here.
						if (lastId.equals(TlsEmulationOrderResponseFactory.getJobIdFromJobOrderRequest(order))) _updates.add(order);
					}
				}
			} else if (!(lastOrder instanceof CHEStatusRequest)) {
				_updates.add(lastOrder);
			}
		}
		LogUtils.forceLogAtInfo(LOGGER, String.format("Updates contains: %s", _updates));
		return false;
	}

	@Override
	public boolean advance() {
		// The emulation pauses only after a new response has been loaded, so an exhausted iterator
		// leaves it running.
		boolean isAdvanced = advanceResponse();
		if (isAdvanced) {
		    pause();
		}
		LogUtils.forceLogAtDebug(LOGGER, String.format("advance(%s): %s", this, isAdvanced));
		return isAdvanced;
	}

	@Override
	public boolean deliver() {
		boolean isDelivered = deliverCurrentResponse();
		LogUtils.forceLogAtDebug(LOGGER, String.format("deliver(%s): %s", this, isDelivered));
		return isDelivered;
	}

	@Override
	public boolean isJobTerminating() {
		// Also true when no scenario matched, so such a request is treated as finished at once.
		return _responseIterator == null || !_responseIterator.hasNext();
	}


	/**
	 * Overwrites any loaded response that was not delivered yet.
	 */
	private boolean advanceResponse() {
		if (_responseIterator != null && _responseIterator.hasNext()) {
            //Advance to the next emulated response
			getCurrentEciOrderAndResponseMutator().setEciMessageField(EMULATED_TLS_RESPONSE, _responseIterator.next());
			return true;
		}

		return false;
	}

	private boolean deliverCurrentResponse() {
		final EciMessageMutator currentEciRequestAndResponseMutator = getCurrentEciOrderAndResponseMutator();
		final Object currentEmulatedTlsResponseObject = currentEciRequestAndResponseMutator.getEciMessageFieldValue(EMULATED_TLS_RESPONSE);
		// Nothing is pending, for example after the last response was delivered and the iterator
		// was exhausted, or when no scenario matched.
		if (currentEmulatedTlsResponseObject == null) {
			return false;
		}
        //Clear the current emulated response.
		currentEciRequestAndResponseMutator.setEciMessageField(EMULATED_TLS_RESPONSE, null);
		// The adapter ID comes from the original request accessor stored by the constructor, so
		// the emulated response is routed back through the adapter that received the request.
		final String eciAdapterId = currentEciRequestAndResponseMutator
				.getRequiredNonNullEciMessageFieldValue(EciMessageAccessor.class, ORIGINAL_TLS_REQUEST_ACCESSOR)
				.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");

		//Route the emulated response as a new tls request message

		getEciMessageRouter().processMap(
				new EciMessageMutator("tls_request")
						.setEciMessageField("eciAdapterId", eciAdapterId)
						.setEciMessageField("tls_request_message", currentEmulatedTlsResponseObject)
						.getEciMessage());
		// Returns true once the response has been routed to the ECI message router, wrapped as the
		// "tls_request_message" of a new "tls_request" message.
		return true;
	}

	private static final Logger LOGGER = Logger.getLogger(TlsRequestEmulationResponse.class);

	/**
	 * Field names under which the current order-and-response mutator holds the original request
	 * accessor and the currently loaded emulated response.
	 */
	private static final String ORIGINAL_TLS_REQUEST_ACCESSOR = "original_request_accessor";
	private static final String EMULATED_TLS_RESPONSE = "emulation_response";

	private final EcsEmulationResponseIterator _responseIterator;
    private final List<Object> _updates;
}
