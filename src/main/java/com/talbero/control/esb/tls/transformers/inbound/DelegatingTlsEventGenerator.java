package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.basetls.transformers.inbound.TlsDataException;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Transformer that delegates to an appropriate ECI Event Generator(generator) to generate zero or more {@link IBusEvent}(s)
 * for a TLS Object Model message with the specified name.
 */
public class DelegatingTlsEventGenerator implements IEciEventGenerator {

    /**
     * Spring property CTOR.
     */
    public DelegatingTlsEventGenerator() { }

    // --------------------------------------------------------

    /**
     * Sets the {@link Map} of TLS Object Model message names to their respective ECI Event Generators; used by Spring.
     *
     * @param inEciEventGeneratorMap A {@link Map} of TLS Object Model message names to their respective ECI Event Generators; never null
     */
    public void setEciEventGeneratorMap(@NotNull Map<String, IEciEventGenerator> inEciEventGeneratorMap) {
        // This is an unmodifiable view, not a copy. Later changes to the map passed in are still
        // seen through it.
        _eciEventGeneratorMap = Collections.unmodifiableMap(inEciEventGeneratorMap);
    }

    // --------------------------------------------------------

    /**
     * Transforms the specified TLS Object Model message into an {@link IBusEvent},
     * which is appended to the specified {@link Collection} of {@link IBusEvent}(s).
     *
     * @param inOutEvents               Mutable {@link Collection} of {@link IBusEvent}(s); never null
     * @param inEciMessageAccessor      The {@link EciMessageAccessor} for the ECI Message containing the TLS Object Model message being transformed; never null
     * @throws BizFailure if we should signal an error to the caller
     */
    @Override
    public void generateEciEvents(
            @NotNull Collection<IBusEvent> inOutEvents,
            @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
        TlsTransformerUtils.logAtDebug(LOGGER, "received(%s)", inEciMessageAccessor);

        //Get TLS Object Model message object from the specified EciMessageAccessor
        final Object tlsMessage = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(Object.class, "tls_request_message");
        // Lookup is by simple class name, so the Spring map keys must match it, e.g.
        // "DriveTimeMatrixEvent". Classes from different packages with the same simple name share
        // one entry.
        String tlsMessageName = tlsMessage.getClass().getSimpleName();

        //Find right ECI Event Generator by Name
        if (_eciEventGeneratorMap == null) {
            // If the setter was never called, every message is logged and dropped without adding
            // events.
            LOGGER.error("Failed to initialize, reason: no eventGeneratorMap");
            return;
        }
        IEciEventGenerator sEventGenerator = _eciEventGeneratorMap.get(tlsMessageName);
        // Unregistered message types are logged and skipped rather than thrown, leaving
        // inOutEvents unchanged.
        if (sEventGenerator == null) {
            TlsTransformerUtils.logAtError(LOGGER, "no handler registered for TLS message(%s); ignoring", tlsMessageName);
            return;
        }

        //Delegate to appropriate Event Generator
        TlsTransformerUtils.logAtTrace(LOGGER, "generating BusEvent(s) for(%s)", tlsMessageName);
        // Only TlsDataException is swallowed, and it is logged at info. Other exceptions,
        // including BizFailure, reach the caller. Events the delegate added before failing stay in
        // inOutEvents.
        try {
            sEventGenerator.generateEciEvents(inOutEvents, inEciMessageAccessor);
        } catch (TlsDataException tde) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("%s ->> failed to generate BusEvent(s), reason: %s", sEventGenerator.getClass().getSimpleName(), tde));
        }
    }

    /**
     * {@link Logger} for this class
     */
    private static final Logger LOGGER = Logger.getLogger(DelegatingTlsEventGenerator.class);

    /**
     * {@link Map} of TLS Object Model messages to their respective ECI {@link IEciEventGenerator}(s)
     */
    private Map<String, IEciEventGenerator> _eciEventGeneratorMap = null;
}
