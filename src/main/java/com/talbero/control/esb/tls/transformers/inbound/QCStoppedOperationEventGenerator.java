/*
 * Forwards an inbound TLS QC-stopped-operation event to the control business facade when
 * ENABLE_AUTOMATED_QC_PLUMB_HANDLING is on for the adapter's user context; otherwise it logs at
 * debug and drops the event. Only the QC id reaches the facade. Errors the facade reports through
 * the message collector are logged at error level, not thrown.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.ControlConfig;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.QCStoppedOperationEvent;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class QCStoppedOperationEventGenerator extends AbstractTlsEventGenerator {

    @Override
    protected void handleTlsEvent(@NotNull Event inEvent, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) {
        //get the user context to use for the TLS node
        EciEventHelper eciEventHelper = getEciEventHelper(inAdapterId);
        // Unlike the started-operation generator, nothing here is wrapped in a try block, so
        // exceptions from the lookup, the flag check or the facade propagate to the caller of
        // handleTlsEvent.
        UserContext tlsUserContext = BaseTlsEventGeneratorUtils.failOnNull(eciEventHelper.getUserContext(), "no userContext available for (%s)", inAdapterId);
        if (ControlConfig.ENABLE_AUTOMATED_QC_PLUMB_HANDLING.isOn(tlsUserContext)) {
            handleQCStoppedOperationEvent((QCStoppedOperationEvent) inEvent, tlsUserContext, inOutEvents);
        } else {
            // The cast is needed only to read the QC id for the log line.
            QCStoppedOperationEvent event =  (QCStoppedOperationEvent) inEvent;
            LOGGER.debug(ControlConfig.ENABLE_AUTOMATED_QC_PLUMB_HANDLING.getConfigRawId() + "is set as false. Ignoring QCStoppedOperationEvent for QC Id : " + event.getQCID());
        }
    }

    /**
     * See IControlBizFacade.handleQcStoppedOperationEvent
     */
    private static void handleQCStoppedOperationEvent(@NotNull QCStoppedOperationEvent inEvent, @NotNull UserContext inTlsUserContext, @NotNull Collection<IBusEvent> inOutEvents) {
        // A fresh collector per call lets hasError reflect only this event.
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();

        getControlBizFacade().handleQcStoppedOperationEvent(inTlsUserContext, mc, inEvent.getQCID());

        if (mc.hasError()) {
            LOGGER.error("Error during QCStoppedOperationEvent handling: " + mc.toString());
        }
    }

    private static IControlBizFacade getControlBizFacade() {
        // The bean is looked up by name on every call rather than held in a field.
        return (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
    }

    private static final Logger LOGGER = Logger.getLogger(QCStoppedOperationEventGenerator.class);
}
