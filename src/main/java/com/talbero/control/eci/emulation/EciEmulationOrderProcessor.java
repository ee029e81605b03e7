package com.talbero.control.eci.emulation;

import com.talbero.control.eci.api.IEciMapProcessor;

/**
 * Map processor used by the ECI emulation.
 */
public interface EciEmulationOrderProcessor extends IEciMapProcessor<Object> {

  /**
   * @return TRUE while the processor is processing
   */
  boolean isProcessing();

  /**
   * Stops all processing of the emulation.
   */
  void shutdownEmulation();
}
