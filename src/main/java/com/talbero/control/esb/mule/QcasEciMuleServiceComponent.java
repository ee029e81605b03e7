/*
 * Mule callable that requires a Map payload, passes it to the qcasEciJmsMessageProcessor bean, and
 * returns the resulting bus events as the reply. An inbound txSuccess future, if present, is
 * copied onto the outbound properties. It is completed with true here only when the processor
 * produced no events.
 */
package com.talbero.control.esb.mule;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.SimpleFuture;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;

/**
 * ServiceComponent Object that is called by MuleMessage framework
 *
 * Implements the org.mule.api.lifecycle.Callable interface
 *
 * Processes the Map like data that comes in from Mule Messages
 *
 * Outgoing is a Collection<IBusEvent>
 */

public class QcasEciMuleServiceComponent implements Callable {

    static private final Category LOGGER = Logger.getLogger(QcasEciMuleServiceComponent.class);

    public QcasEciMuleServiceComponent() {}

    public Object onCall(@NotNull MuleEventContext inEventContext) throws Exception {
        MuleMessage muleMessage = inEventContext.getMessage();
        Object payload = muleMessage.getPayload();
        if (!(payload instanceof Map)) {
            // Any payload that is not a Map is rejected with a BizFailure naming the payload's
            // class.
            throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("incompatible payload type: %s", payload.getClass().getName()));
        }

        Map<Object, Object> eciFieldMap = (Map) payload;

        // The processor bean is looked up from the application context on every call rather than
        // kept in a field.
        IJmsMessageProcessor<List<IBusEvent>, Object, Object> processor = (IJmsMessageProcessor)
                PortalApplicationContext.getBean("qcasEciJmsMessageProcessor");

        Collection<IBusEvent> events = processor.processMap(eciFieldMap);

        SimpleFuture<Boolean> processSuccess = (SimpleFuture<Boolean>) muleMessage.getInboundProperty("txSuccess");
        if (processSuccess != null) {
            // When events were produced, the future is not completed here; it is only forwarded.
            if (events.isEmpty()) {
                processSuccess.setValue(Boolean.TRUE);
            }
            // The same future instance is forwarded whether or not it was completed above.
            muleMessage.setOutboundProperty("txSuccess", processSuccess);
        }
        return events;
    }
}
