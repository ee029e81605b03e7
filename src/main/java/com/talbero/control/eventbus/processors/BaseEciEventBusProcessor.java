/*
 * Base for ECI bus processors. It accepts events only while ECI event bus processing is enabled in
 * the ECI configuration, and it gives subclasses a helper that records a SEVERE
 * ECI_PROCESSING_ERROR and logs it.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnusedDeclaration")
public abstract class BaseEciEventBusProcessor extends AbstractEventBusProcessor {
  /**
   * Returns true when the configuration flag is off, that is, when ECI processing is disabled.
   */
  public boolean inhibitDynamicMuleFlowGeneration() {
    boolean isOn = EciConfigurationHelper.getEciConfiguration().isEciEventBusProcessingEnabled();
    return !isOn;
  }

  @Override
  public boolean filter(@NotNull IBusEvent inEvent, Map inProperties) {
    // Neither the event nor the properties are examined; the decision depends only on the
    // configuration flag.
    return !inhibitDynamicMuleFlowGeneration();
  }

  /**
   * Adds the message with null parameters and logs it at error level; the caller must still return
   * on its own.
   */
  protected static void errorMessage(@NotNull String inMessage, @NotNull MessageCollector inOutMessageCollector) {
    inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR, inMessage, null);
    LOGGER.error(inMessage);
  }

  private static final Logger LOGGER = Logger.getLogger(BaseEciEventBusProcessor.class);
}
