package com.talbero.control.esb.tls;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.Response;
import com.talbero.control.eci.EciMessageProcessor;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.esb.EciEventBusMessageGeneratorTestBase;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.control.esb.tls.transformers.inbound.DelegatingTlsEventGenerator;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for TLS test cases. This has only the entry point specific (eg the event generators). The interactions
 * with the util entry point are inherited.
 */
public class TlsEventBusMessageGeneratorTestBase extends EciEventBusMessageGeneratorTestBase {

	protected TlsEventBusMessageGeneratorTestBase(@NotNull String inTestName) {
		super(inTestName, "tls");
	}

	@Override
	protected void setUp() throws Exception {
		// Create an entry point specific DelegatingTlsEventGenerator
		DelegatingTlsEventGenerator delegatingTlsEventGenerator = new DelegatingTlsEventGenerator();
		// The generators registered through _genMap are the ones the delegating generator
		// dispatches to.
		delegatingTlsEventGenerator.setEciEventGeneratorMap(_genMap);

		// Register the entry point specific (delegating) e-gen as the ECI message processor.
		IJmsMessageProcessor<List<IBusEvent>, String, Object> eciEventGeneratorProcessor = new EciMessageProcessor(
				new ImmutableMap.Builder<String, IEciEventGenerator>().put("tls_request", delegatingTlsEventGenerator).build());
		setEciEventGeneratorProcessor(eciEventGeneratorProcessor);
		setInboundFieldTransformerName("DefaultTlsToN4FieldTransformer");
		setOutboundFieldTransformerName("DefaultN4ToTlsFieldTransformer");

		// Now go to the parent setup which uses the things we've set
		super.setUp();
	}

	protected void registerEventGenerator(@NotNull Class<? extends Event> inTlsEventClass, @NotNull IEciEventGenerator
			inEventGenerator) {
		// Keyed by simple class name. Classes with equal simple names share one slot, and the
		// later registration replaces the earlier one.
		_genMap.put(inTlsEventClass.getSimpleName(), inEventGenerator);
	}

	protected void registerTelemetryEventGenerator(@NotNull Class<? extends com.talbero.control.beans.tls.telemetry.Event> inTlsEventClass, @NotNull IEciEventGenerator
			inEventGenerator) {
		// Keyed by simple name like registerEventGenerator, so a telemetry Event and a tls Event
		// both use "Event" and overwrite each other.
		_genMap.put(inTlsEventClass.getSimpleName(), inEventGenerator);
	}

	protected void registerResponseGenerator(@NotNull Class<? extends Response> inTlsResponseClass, @NotNull IEciEventGenerator
			inEventGenerator) {
		_genMap.put(inTlsResponseClass.getSimpleName(), inEventGenerator);
	}

	private final Map<String, IEciEventGenerator> _genMap = new HashMap<String, IEciEventGenerator>(16);
}
