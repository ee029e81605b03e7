/*
 * Dispatches each ECI message to a per-adapter outbound endpoint. Mule calls the setters and then
 * start, which requires all three settings and builds a map from each adapter id to an outbound
 * endpoint. Each endpoint comes from the registry's endpoint builder whose name is the prefix plus
 * the id. process calls route, which reads eciAdapterId from the map payload, sends the event
 * through that endpoint and returns the reply payload, which then replaces the message payload.
 * stop drops the context and the map, so process needs start to have run.
 */
package com.talbero.control.esb.mule;

import com.talbero.control.util.ExceptionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.DefaultMuleException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.endpoint.EndpointBuilder;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.MuleRegistry;

/**
 * Routes an ECI message to the outbound endpoint of the adapter whose id is given in the map payload.
 * The endpoints are looked up by the outbound endpoint name prefix followed by the adapter id.
 */
public class EciAdapterOutboundEndpointRouter implements MessageProcessor, MuleContextAware, Initialisable, Startable, Stoppable {
	public void setMuleContext(@Nullable final MuleContext inMuleContext) {
		_muleContext = inMuleContext;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("setMuleContext(%s)", _muleContext));
		}
	}

	public void setAdapterIds(@NotNull final Collection<String> inAdapterIds) {
		// The ids are copied into an array, so later changes to the passed collection do not
		// affect which endpoints start builds.
		_adapterIds = inAdapterIds.toArray(new String[inAdapterIds.size()]);
	}

	public void setOutboundEndpointNamePrefix(@NotNull final String inOutboundEndpointNamePrefix) {
		_outboundEndpointNamePrefix = inOutboundEndpointNamePrefix;
	}

	public void initialise() throws InitialisationException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("initialize(%s)", this));
		}
	}

	public void start() throws MuleException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("start(%s)", this));
		}

		// All three setters must have run before start; stop clears the context, so a restart
		// needs setMuleContext again.
		if (_muleContext == null || _adapterIds == null || _outboundEndpointNamePrefix == null) {
			throw new DefaultMuleException("improper component initialization - mule context, adapter ids or endpoint name prefix not set");
		}

		final Collection<EndpointBuilder> endpointBuilders = _muleContext.getRegistry().lookupObjects(EndpointBuilder.class);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("endpointBuilders(%s)", endpointBuilders));
		}

		// build one outbound endpoint per adapter id
		_outboundEndpointMap = new HashMap<>(_adapterIds.length);
		final MuleRegistry muleRegistry = _muleContext.getRegistry();
		for (String adapterId : _adapterIds) {
			// For example, the prefix "eciOut." and the id "tls1" give the endpoint name
			// "eciOut.tls1".
			final String endpointName = _outboundEndpointNamePrefix + adapterId;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("building endpoint for(%s)", endpointName));
			}
			final EndpointBuilder endpointBuilder = muleRegistry.lookupEndpointBuilder(endpointName);
			if (endpointBuilder == null) {
				LOGGER.error(String.format("can't find endpoint builder for(%s)", endpointName));
				// A missing builder is logged and skipped, so that adapter gets no map entry and
				// its messages fail in route instead of stopping startup.
				continue;
			}

			final OutboundEndpoint outboundEndpoint = endpointBuilder.buildOutboundEndpoint();
			_outboundEndpointMap.put(adapterId, outboundEndpoint);
		}

		// start still succeeds with an empty map; every later message then fails routing.
		if (_outboundEndpointMap.isEmpty()) {
			LOGGER.warn(String.format("likely misconfiguration; no endpoint(s) found for(%s) in(%s)", _outboundEndpointNamePrefix, this));
		}
	}
	@Override
	public MuleEvent process(@NotNull final MuleEvent inOutMuleEvent) {
		final MuleMessage message = inOutMuleEvent.getMessage();
		try {
			// The payload is replaced by route's result, which is null whenever routing fails; a
			// MuleException from the endpoint is logged below and leaves the payload as it was.
			message.setPayload(route(inOutMuleEvent));
		} catch (MuleException e) {
			LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(e, "no exception handling action taken"), e);
		}
		return inOutMuleEvent;
	}

	public void stop() throws MuleException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("stop(%s)", this));
		}

		_muleContext = null;
		_outboundEndpointMap = null;
	}

	@Nullable
	private static <T> T cantRouteMessageErrorNullResult(@NotNull final String inErrorDetail) {
		LOGGER.error(String.format("can't route ECI message; %s", inErrorDetail));
		return null;
	}

	@Nullable
	private Object route(@NotNull final MuleEvent inMuleEvent) throws MuleException {

		if (_outboundEndpointNamePrefix == null) {
			return cantRouteMessageErrorNullResult("no base endpoint name defined");
		}

		final Object payload = inMuleEvent.getMessage().getPayload();
		if (!(payload instanceof Map)) {
			return cantRouteMessageErrorNullResult(
					String.format("payload is not a map, but is(%s)", payload == null ? null : payload.getClass()));
		}

		final Map<?, ?> mapPayload = (Map<?, ?>) payload;
		// A value that is not a String throws ClassCastException here, which process does not
		// catch.
		final String adapterId = (String) mapPayload.get("eciAdapterId");
		if (adapterId == null) {
			return cantRouteMessageErrorNullResult("no ECI adapter id found in map payload");
		}

		// Needs start to have filled the map; before start or after stop the map is null.
		final MessageProcessor outboundEndpoint = _outboundEndpointMap.get(adapterId);
		if (outboundEndpoint == null) {
			return cantRouteMessageErrorNullResult(String.format("can't find endpoint for adapterId(%s)", adapterId));
		}

		// perform the message transfer directly, then return the payload
		final MuleEvent resultEvent = outboundEndpoint.process(inMuleEvent);
		final MuleMessage resultMessage = resultEvent.getMessage();
		return resultMessage.getPayload();
	}

	private static final Logger LOGGER = Logger.getLogger(EciAdapterOutboundEndpointRouter.class);

	private MuleContext _muleContext;
	private Map<String, OutboundEndpoint> _outboundEndpointMap; // map of adapter id to outbound endpoint
	private String _outboundEndpointNamePrefix;
	private String[] _adapterIds;
}
