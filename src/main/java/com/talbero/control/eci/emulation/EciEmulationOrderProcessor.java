package com.talbero.control.eci.emulation;

/**
 * Map processor used by the ECI emulation.
 */
public interface EciEmulationOrderProcessor extends IEciEmulationOrderProcessor {

  /**
   * @return TRUE while the processor is processing
   */
  boolean isProcessing();

  /**
   * Stops all processing of the emulation.
   */
  void shutdownEmulation();
}
