/*
 * Acts as the TLS acknowledgement-generator factory but produces no generator: the call reads the
 * event type of the first bus event, logs it at debug level with the problem description, and
 * returns null.
 */
package com.talbero.control.eci.tls;

import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TlsJobAcknowledgementGeneratorFactory implements IEciUpdateAcknowledgementGeneratorFactory {
    @Nullable
    @Override
    public IEciUpdateAcknowledgementGenerator getEciUpdateAcknowledgementGenerator(
            @NotNull Map<String, Object> inEciUpdateMessageMap,
            @NotNull IBusEvent[] inBusEvent,
            @Nullable String inProblemDescription) throws BizViolation {
        // NOTE: only supports the first influencing bus event for a given message update map
        assert inBusEvent.length > 0 : "the bus event array is empty";

        // Only the first bus event is read. When assertions are disabled, an empty array reaches
        // this index and throws ArrayIndexOutOfBoundsException.
        String busEventType = inBusEvent[0].getEventType();
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("busEventType(%s), problemDescription(%s)", busEventType, inProblemDescription));
        }
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(TlsJobAcknowledgementGeneratorFactory.class);
}
