/*
 * Response handler for event bus tests that fails the test when processing left any SEVERE message
 * in the collector. Messages below SEVERE are ignored. On an error it logs the event together with
 * the severe messages, then throws an AssertionError that wraps the collector converted to a
 * BizViolation.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssertNoErrorsEventBusResponseHandler implements IEventBusResponseHandler {
  @Override
  public void handle(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull IEventBusBaseResponseHandler.ResponseState inResponseState, @NotNull MessageCollector inMessageCollector) {
    // Warnings and informational messages never fail the handler; only SEVERE does.
    if (!inMessageCollector.containsMessageLevel(MessageLevel.SEVERE)) {
      return;
    }

    BizViolation bizViolation = CarinaUtils.convertToBizViolation(inMessageCollector);
    LOGGER.error(String.format("event bus message(%s) generated error(%s)", inEvent, MessageCollectorUtils.getUnchainedMessages(inMessageCollector, MessageLevel.SEVERE)), bizViolation);
    // The BizViolation becomes the error's cause, so the full violation shows up in the test
    // failure.
    throw new AssertionError(bizViolation);
  }

  private static final Logger LOGGER = Logger.getLogger(AssertNoErrorsEventBusResponseHandler.class);
}
