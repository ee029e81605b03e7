/*
 * Logs each event-bus response: event type, id and response state at info level, then severe
 * messages at error level and warnings at warn level regardless of the info setting, and info
 * messages only when info logging is enabled.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoggingEventBusResponseHandler implements IEventBusResponseHandler {

  private final Logger _logger;

  public LoggingEventBusResponseHandler(@NotNull Logger inLogger) {
    _logger = inLogger;
  }

  @Override
  public void handle(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull IEventBusBaseResponseHandler.ResponseState inResponseState, @NotNull MessageCollector inMessageCollector) {
    // Read once and reused for both info outputs.
    boolean isInfoEnabled = _logger.isInfoEnabled();
    if (isInfoEnabled) {
      _logger.info(String.format("event(%s(%s)) responseState(%s)", inEvent.getEventType(), inEvent.getEventId(), inResponseState));
    }
    
    // Severe and warning output is not gated on the info level, so it still appears when info
    // logging is off.
    if (inMessageCollector.containsMessageLevel(MessageLevel.SEVERE)) {
      _logger.error("SEVERE: " + inMessageCollector.getMessages(MessageLevel.SEVERE));
    }
    if (inMessageCollector.containsMessageLevel(MessageLevel.WARNING)) {
      _logger.warn("WARNING: " + inMessageCollector.getMessages(MessageLevel.WARNING));
    }
    if (inMessageCollector.containsMessageLevel(MessageLevel.INFO) && isInfoEnabled) {
      _logger.info("INFO: " + inMessageCollector.getMessages(MessageLevel.INFO));
    }
  }
}
