package com.talbero.control.esb.mule;

import com.google.common.base.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;

/**
 * Applies a function to a message payload and makes it the new payload. Use Camel if you
 * need more function. This is intended for really focused, really simple processing.
 */
public class FunctionMessageProcessor implements MessageProcessor {

  /**
   * Constructor. Defers processing work until process(MuleEvent)
   */
  public FunctionMessageProcessor() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("created(%s)", super.toString()));
    }
  }

  /**
   * When constructed by Spring, the function gets set here. Null is a legal value for
   * the function, since it may be used before it gets set.
   *
   * @param inFunction The function to apply; null leaves it unset.
   *
   * @see #process(org.mule.api.MuleEvent)
   */
  public void setFunction(@Nullable Function<Object, Object> inFunction) {
    _function = inFunction;
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("setFunction(%s)", _function));
    }
  }

  /**
   * Called by Mule. Maps the message payload of the event.
   *
   * @see org.mule.api.processor.MessageProcessor#process(org.mule.api.MuleEvent)
   */
  @Override
  public MuleEvent process(@NotNull MuleEvent inEvent) throws MuleException {
    // With no function set, the event passes through unchanged; this allows use before Spring sets
    // one.
    if (_function == null) {
      return inEvent;
    }
    final MuleMessage message = inEvent.getMessage();
    // A missing message is logged and the event passes through unchanged.
    if (message == null) {
      LOGGER.error(String.format("unexpected null message encountered for MuleEvent(%s)", inEvent));
      return inEvent;
    }
    // The function's result, including null, replaces the payload in place on the same event.
    message.setPayload(_function.apply(message.getPayload()));
    return inEvent;
  }

  // Just for logging.
  private static final Logger LOGGER = Logger.getLogger(FunctionMessageProcessor.class);

  // This is the map function to apply. When constructed by Spring, it comes in through the setter.
  private Function<Object, Object> _function;
}
