package com.talbero.control.business.pushrate.reader;

/**
 * One step of the data provider of the push rate time generator.
 */
public interface IPushRateTimeGeneratorDataProviderComponent {
  /** Runs this step over the context. */
  void run(IPushRateTimeGeneratorDataProviderContext inContext);
}
