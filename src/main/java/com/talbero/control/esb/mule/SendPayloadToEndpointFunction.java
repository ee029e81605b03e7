/*
 * Adapts a synchronous Mule send to a Guava Function, so that code which maps values can route
 * each one through an endpoint. setEndpointAddress must be called before apply. apply then sends
 * the payload through the current thread's Mule event context and returns the reply payload. It
 * returns null when the send throws or when no reply message comes back.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Function;
import com.talbero.control.util.ExceptionUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.DefaultMuleMessage;
import org.mule.RequestContext;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;

/**
 *  A Function<Object, Object> that sends its payload to the configured endpoint and returns the resulting payload.
 */
public class SendPayloadToEndpointFunction implements Function<Object, Object> {
  
  /**
   *  Sets the entry endpoint address.
   *
   *  @param inEntryEndpointAddress specifies the entry endpoint address.
   */
  public void setEndpointAddress(@NotNull final String inEntryEndpointAddress) {
    // The stored address is reused by every apply call.
    _entryEndpointAddress = inEntryEndpointAddress;
  }

  @Nullable
  @Override
  public Object apply(@Nullable final Object inPayload) {
    // The event context belongs to the event the current thread is processing. It is dereferenced
    // without a null check, so apply expects to run inside Mule event processing.
    final MuleEventContext eventContext = RequestContext.getEventContext();
    final MuleMessage muleMessage;
    try {
      // The payload is wrapped in a new message tied to the same Mule context.
      muleMessage = eventContext.sendEvent(new DefaultMuleMessage(inPayload, eventContext.getMuleContext()), _entryEndpointAddress);
    } catch (MuleException inException) {
      // The exception is logged and turned into null, so callers see a failed send the same way as
      // an empty reply.
      LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(inException, String.format("uncertain delivery for(%s)", inPayload)), inException);
      return null;
    }
    final Object returnPayload = muleMessage == null ? null : muleMessage.getPayload();
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("returning(%s)", returnPayload));
    }
    return returnPayload;
  }


  private String _entryEndpointAddress;
  private static final Logger LOGGER = Logger.getLogger(SendPayloadToEndpointFunction.class);
}
