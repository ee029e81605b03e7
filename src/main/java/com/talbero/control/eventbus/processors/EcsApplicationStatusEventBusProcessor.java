/*
 * Handles bus events by writing the event to the debug log when debug logging is enabled, and does
 * nothing else with the event, its properties or the message collector.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.message.MessageCollector;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EcsApplicationStatusEventBusProcessor extends BaseEciEventBusProcessor {
  @Override
  public void process(@NotNull IBusEvent inEvent, Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
    // The guard avoids building the event's string form when debug output would be discarded.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Processing event" + inEvent);
    }
  }

  private static final Logger LOGGER = LogManager.getLogger(EcsApplicationStatusEventBusProcessor.class);
}
