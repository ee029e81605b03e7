/*
 * Turns a bus event into yard crane transport order ECI messages and hands them on. processMessage
 * gets the generator bean from the portal application context and lets it fill a fresh list. It
 * stops with a log entry when generation throws BizViolation or yields nothing. Only a non-empty
 * list reaches the eciFacade bean, together with the caller's scope. getSupportedTypes reports the
 * single type "yardcrane", the adapter type the router tests enable.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.control.eci.api.IEciMessageProcessor;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WorkAssignmentToTransportOrderProcessor implements IEciMessageProcessor {


    @Override
    public void processMessage(@NotNull IBusEvent inBusEvent, @NotNull String inScope) {
        Collection<Map<String, Object>> eciMessages = new ArrayList<Map<String, Object>>(); //be sure to include the map ecimessagetype too!

        IBusEventToEciMessageGenerator generator =
                (IBusEventToEciMessageGenerator) PortalApplicationContext.getBean("waEventToYcTransportOrderTransformer");
        // The BizViolation is logged and swallowed, so the facade is not called and the caller
        // sees a normal return.
        try {
            generator.generateEciMessages(inBusEvent, eciMessages);

        } catch (BizViolation inBizViolation) {
            LOGGER.error("Failure to generate messages due to " + inBizViolation + " [bus event=" + inBusEvent + "]");
            return;
        }
        // Returning here keeps the facade from being called with an empty update list.
        if (eciMessages.isEmpty()) {
            LOGGER.info("No messages generated for bus event " + inBusEvent);
            return;
        }
        LOGGER.debug("[" + inBusEvent + "] generated of the following ECI messages " + eciMessages);

        final IEciFacade eciFacade = (IEciFacade) PortalApplicationContext.getBean("eciFacade");
        eciFacade.processYardCraneTransportOrderUpdates(inScope, eciMessages);
    }

    @Override
    public List<String> getSupportedTypes() {
        return Collections.singletonList("yardcrane");
    }


    // Logger
    private static final Logger LOGGER = Logger.getLogger(WorkAssignmentToTransportOrderProcessor.class);
}
