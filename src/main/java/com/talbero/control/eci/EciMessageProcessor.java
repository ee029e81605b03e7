/*
 * Turns an incoming ECI message map into a list of bus events. It reads the message type, looks up
 * the matching event generator, and lets that generator append events to a fresh list. A message
 * whose type has no registered generator yields an empty list rather than a failure. The generator
 * map is supplied once at construction and wrapped in a read-only view.
 */
package com.talbero.control.eci;

import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.control.util.FlowLogger;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Processes ECI messages.
 *
 */
public class EciMessageProcessor implements IJmsMessageProcessor<List<IBusEvent>, String, Object>, IEciMapProcessor<List<IBusEvent>>
{

	public EciMessageProcessor(@NotNull final Map<String, IEciEventGenerator> inEciEventGeneratorMap)
	{
		super();
		// The view blocks writes through this processor, but processMap still sees any later
		// changes made to the caller's map.
		_eciEventGeneratorMap = Collections.unmodifiableMap(inEciEventGeneratorMap);
	}


	@Override
	public List<IBusEvent> processMap(@NotNull final Map<String, Object> inEciMessageMap) throws BizFailure
	{
		final EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inEciMessageMap);
		if (LOGGER.isTraceEnabled())
		{
			// This check runs only when trace logging is on. A missing adapter id is logged as an
			// error with a synthetic Throwable to capture the caller's stack, and processing then
			// carries on.
			final String eciAdapterId = eciMessageAccessor.getEciMessageFieldValue(String.class, "eciAdapterId");
			if (eciAdapterId == null)
			{
				final Throwable marker = new Throwable("call stack");
				LOGGER.error(String.format("eciAdapterId missing in ECI message(%s)", inEciMessageMap), marker);
			}
		}

		final String eciMessageType = eciMessageAccessor.getEciMessageType();
		// typically should always have an EciEventGenerator
		final IEciEventGenerator eciEventGenerator = _eciEventGeneratorMap.get(eciMessageType);
		if (eciEventGenerator == null)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("ECI message(%s) received for which no event generator was defined; ignored", eciMessageType));
			}
			// Collections.emptyList is immutable, so callers must not add to the returned list.
			return Collections.emptyList();
		}
		// Records the processor, message id, chosen generator class and a "worker" stage through a
		// DEBUG-level flow logger.
		FLOW_LOGGER.log(getClass().getSimpleName(),String.valueOf(eciMessageAccessor.getEciMessageId()),eciEventGenerator.getClass().getSimpleName(),"worker");
		// The generator fills this list in place; the capacity of 8 is only an initial size and
		// the list can grow.
		final List<IBusEvent> eventList = new ArrayList<IBusEvent>(8);
		// need to inspect ECI message and generate corresponding eventList
		// next call is currently synchronous; it's up to the event generator to perform further filtering to guard against potentially costly
		// processing below using EMPTY list if the eventList is not capable of being processed.
		eciEventGenerator.generateEciEvents(eventList, eciMessageAccessor);
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("generated events(%s)", eventList));
		}

		return eventList;
	}


	@Override
	public List<String> getSupportedTypes()
	{
		// Arrays.asList returns a fixed-size list.
		return Arrays.asList(new String[]{"ycEciWorkerFlowEndpoint", "tls-receive-message-flow-endpoint"});
	}


	// --------------------------------------------------------------------
	// Static & Member variables

	private static final Logger LOGGER = Logger.getLogger(EciMessageProcessor.class);
	private static final FlowLogger FLOW_LOGGER = new FlowLogger(Level.DEBUG);

	private static final String BEAN_ID = "eciMessageProcessor";


	/**
	 * Keys are the message types returned by EciMessageAccessor.getEciMessageType.
	 */
	@NotNull
	private final Map<String, IEciEventGenerator> _eciEventGeneratorMap;
}
