/*
 * Turns an inbound TLS QC-started-operation event into a call on the control business facade,
 * gated by a configuration flag. handleTlsEvent resolves the user context for the adapter and
 * checks ENABLE_AUTOMATED_QC_PLUMB_HANDLING against it. When the flag is on, it forwards the QC
 * id, the lane offset, the work queue id and the vessel id to the facade; when it is off, it logs
 * at debug and drops the event. Facade errors reported through the message collector, and
 * exceptions raised inside the try block, are logged rather than propagated.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.ControlConfig;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.QCStartedOperationEvent;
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

public class QCStartedOperationEventGenerator extends AbstractTlsEventGenerator {

	@Override
    protected void handleTlsEvent(@NotNull final Event inEvent, @NotNull final String inAdapterId, @NotNull final Collection<IBusEvent> inOutEvents) {
	    //get the user context to use for the TLS node
	    EciEventHelper eciEventHelper = getEciEventHelper(inAdapterId);
	    // The user context lookup sits outside the try block, so whatever failOnNull raises for a
	    // missing context is not caught by the warning handler below.
	    UserContext tlsUserContext = BaseTlsEventGeneratorUtils.failOnNull(eciEventHelper.getUserContext(), "no userContext available for (%s)", inAdapterId);
	    try {
		    if (ControlConfig.ENABLE_AUTOMATED_QC_PLUMB_HANDLING.isOn(tlsUserContext)) {
			    handleQCStartedOperationEvent((QCStartedOperationEvent) inEvent, tlsUserContext, inOutEvents);
		    } else {
			    QCStartedOperationEvent event =  (QCStartedOperationEvent) inEvent;
		    	LOGGER.debug(ControlConfig.ENABLE_AUTOMATED_QC_PLUMB_HANDLING.getConfigRawId() + " is set as false. Ignoring QCStartedOperationEvent with QC id[" + event.getQCID() + "] WorkQueueId[" + event.getWorkQueueID()+"] and offset["+event.getPosition().getOffset()+"]");
		    }
	    } catch (Exception e) {
		    // Swallowing here means a failed event shows up only in the log, and the caller sees
		    // normal completion.
		    LOGGER.warn("Exception handling QCStartedOperationEvent", e);
	    }
	}

    /**
	 * See IControlBizFacade.handleQcStartedOperationEvent
	 */
	private static void handleQCStartedOperationEvent(@NotNull QCStartedOperationEvent inEvent, @NotNull UserContext inTlsUserContext, @NotNull Collection<IBusEvent> inOutEvents) {
	    // A fresh collector is created for each event, so hasError reflects only this call.
	    MessageCollector mc = MessageCollectorFactory.createMessageCollector();

		getControlBizFacade().handleQcStartedOperationEvent(inTlsUserContext, mc, inEvent.getQCID(), inEvent.getPosition().getOffset(), inEvent.getWorkQueueID(), inEvent.getVesselID());

        if (mc.hasError()) {
	        LOGGER.error("Error during QCStartedOperationEvent handling: " + mc.toString());
        }

    }

    private static IControlBizFacade getControlBizFacade() {
		// The bean is looked up by name on every call rather than held in a field.
		return (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
	}


    private static final Logger LOGGER = Logger.getLogger(QCStartedOperationEventGenerator.class);

}
