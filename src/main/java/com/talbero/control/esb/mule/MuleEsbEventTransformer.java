/*
 * Turns an IBusEvent payload into a collection of ECI message maps. doTransform screens the
 * payload type. doTransformInternal then asks the configured factory for a generator suited to the
 * event and has it fill a fresh list. A payload of another type, or an event for which the factory
 * has no generator, yields an empty list rather than an error. Failures while generating are
 * wrapped in a TransformerException, and the factory must be set before the first bus event
 * arrives or each such transform fails that way.
 */
package com.talbero.control.esb.mule;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.api.IBusEventToEciMessageGeneratorFactory;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * Transforms an {@link IBusEvent} into a collection of ECI message maps of key-value pairs, using the configured
 * {@link IBusEventToEciMessageGeneratorFactory}.
 */
public class MuleEsbEventTransformer extends AbstractTransformer {
    /**
     * The _name field initializer has already run, so this log shows the hash-code default name.
     */
    public MuleEsbEventTransformer() {
        if (LOGGER_MEET.isDebugEnabled()) {
            LOGGER_MEET.debug(String.format("created(%s)", _name));
        }
    }

    // ------------------------------------------------------------------------
    // BEAN PROPERTIES

    public void setName(@Nullable String inName) {
        if (LOGGER_MEET.isDebugEnabled()) {
            // Logs under the old name first, then switches to the new one.
            LOGGER_MEET.debug(String.format("%s: setName(%s)", _name, inName));
        }

        _name = inName;
    }

    public void setBusEventToEciMessageGeneratorFactory(@Nullable IBusEventToEciMessageGeneratorFactory inBusEventToEciMessageGeneratorFactory) {
        this._busEventToEciMessageGeneratorFactory = inBusEventToEciMessageGeneratorFactory;

        if (LOGGER_MEET.isDebugEnabled()) {
            LOGGER_MEET.debug(String.format("%s: set busEventToEciMessageGeneratorFactory(%s)", _name, inBusEventToEciMessageGeneratorFactory));
        }
    }

    // ------------------------------------------------------------------------
    // Mule MESSAGE TRANSFORMATION

    @Override
    @SuppressWarnings("unchecked")
    protected Object doTransform(@Nullable Object inSource, @Nullable String inEncoding) throws TransformerException {
        // A null source also lands here, since instanceof is false for null; the empty list is
        // returned without throwing.
        if (!(inSource instanceof IBusEvent)) {
            LOGGER_MEET.error(String.format("%s: ignoring incompatible message payload(%s) received(%s)",
                    _name, inSource == null ? null : inSource.getClass(), inSource));

            return Collections.emptyList();
        }

        final IBusEvent eventBusMessage = (IBusEvent) inSource;

        if (LOGGER_MEET.isDebugEnabled()) {
            LOGGER_MEET.debug(String.format("%s: received(%s)", _name, eventBusMessage.toCompactString()));
        }

        // elapsed time is measured by timestamps
        try {
            // The start time only feeds the elapsed milliseconds in the debug log and does not
            // affect the result.
            final long startTimeMillis = ArgoUtils.timeNowMillis();
            final Collection<Map<String, Object>> generatedEciMessages = doTransformInternal(eventBusMessage);

            if (LOGGER_MEET.isDebugEnabled()) {
                LOGGER_MEET.debug(String.format("%s: returning(%s) in response to(%s); elapsed(%s ms)",
                        _name, generatedEciMessages, eventBusMessage.toCompactString(), ArgoUtils.timeNowMillis()
                        - startTimeMillis));
            }

            return generatedEciMessages;
        } catch (AssertionError | BizViolation | RuntimeException caughtException) {
            // wrap the expected set of exceptions into a tidy TransformerException instance
            LOGGER_MEET.error(ExceptionUtils.getCaughtThrowableMessage(caughtException, "re-throwing"), caughtException);
            // AssertionError, BizViolation and any RuntimeException, including the
            // IllegalStateException for a missing factory, all leave as a TransformerException
            // carrying the original cause; other Error types propagate unwrapped.
            throw new TransformerException(this, caughtException);
        }
    }

    /**
     * Active portion of {@link #doTransform(Object, String)}.
     */
    @NotNull
    private Collection<Map<String, Object>> doTransformInternal(@NotNull IBusEvent inEventBusMessage) throws BizViolation {
        // Throws IllegalStateException when no factory is set, before the event is examined.
        final IBusEventToEciMessageGeneratorFactory eciMessageGeneratorFactory = getBusEventToEciMessageGeneratorFactory();
        // A null generator means the factory has nothing for this event; it is handled below as an
        // empty result, not as a failure.
        final IBusEventToEciMessageGenerator eciMessageGenerator = eciMessageGeneratorFactory.getEciMessageGenerator(inEventBusMessage);

        if (null == eciMessageGenerator) {
            if (LOGGER_MEET.isDebugEnabled()) {
                LOGGER_MEET.debug(String.format("%s: no ECI message generator was found for(%s)",
                        _name, inEventBusMessage.toCompactString()));
            }

            return Collections.emptyList();
        }

        // A new list per call, so the generator appends only this event's messages; it may also
        // leave the list empty.
        final Collection<Map<String, Object>> eciMessages = new LinkedList<Map<String, Object>>();
        eciMessageGenerator.generateEciMessages(inEventBusMessage, eciMessages);

        return eciMessages;
    }

    @NotNull
    private IBusEventToEciMessageGeneratorFactory getBusEventToEciMessageGeneratorFactory() {
        if (null == _busEventToEciMessageGeneratorFactory) {
            throw new IllegalStateException("unconfigured property(busEventToEciMessageGeneratorFactory)");
        }

        return _busEventToEciMessageGeneratorFactory;
    }

    // ------------------------------------------------------------------------
    // DATA

    private static final Logger LOGGER_MEET = Logger.getLogger(MuleEsbEventTransformer.class);

    /**
     * Defaults to this instance's hashCode as a decimal string until setName replaces it.
     */
    private String _name = String.valueOf(hashCode());

    private IBusEventToEciMessageGeneratorFactory _busEventToEciMessageGeneratorFactory;
}
