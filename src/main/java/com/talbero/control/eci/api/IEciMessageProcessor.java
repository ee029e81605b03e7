package com.talbero.control.eci.api;

import com.talbero.framework.events.eventbus.IBusEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Processes an event bus message for the ECI adapter of a scope.
 */
public interface IEciMessageProcessor extends IEciSupportableTypes {

  /**
   * Processes the given event for the given scope.
   */
  void processMessage(@NotNull IBusEvent inBusEvent, @NotNull String inScope);
}
