/*
 * Mule component for CHE cancellations. It checks that the payload is a map, looks up a processor
 * bean from the portal application context, and returns whatever that bean's processMap produces,
 * typed as a list of bus events.
 */
package com.talbero.control.esb.mule;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;

/**
 * ECI Service for canceling WorkAssignments
 */
public class CheCancelEciServiceComponent implements Callable {
  /*
   * Processes handling of a CHE cancellation message by delegating the payload map to the
   * "cheCancelEciJavaComponent" bean.
   */
  @Override
  public Object onCall(@NotNull final MuleEventContext inEventContext) throws BizViolation {
    final MuleMessage muleMessage = inEventContext.getMessage();
    final Object payload = muleMessage.getPayload();

    // The payload type is checked before any bean lookup.
    if (!(payload instanceof Map)) {
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR,
                              null,
                              String.format("incompatible payload type: %s",
                                            payload.getClass().getName()));
    }

    // Any exception from the lookup, the cast or the processing is logged with the payload. It is
    // then rethrown wrapped as a BizFailure with the ECI processing error key.
    try {
      // The bean is fetched on every call through a raw, unchecked cast. A bean of the wrong type
      // fails here and is handled by the catch below.
      final IJmsMessageProcessor<List<IBusEvent>, MetafieldId, Object> cheCancelEciJavaComponent =
          (IJmsMessageProcessor) PortalApplicationContext.getBean("cheCancelEciJavaComponent");
      return cheCancelEciJavaComponent.processMap((Map) payload);
    } catch (Exception exc) {
      LOGGER.error("Error occurred generating a list of events from the cancellation requeest " + payload, exc);
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, exc);
    }
  }

  private static final Logger LOGGER = Logger.getLogger(CheCancelEciServiceComponent.class);
}
