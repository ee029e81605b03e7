package com.talbero.control.business.pushrate.reader;

/**
 * One step of the data provider of the push rate time generator.
 */
public interface IPushRateTimeGeneratorDataProviderComponent {
  /** Run. */
  void run(IPushRateTimeGeneratorDataProviderContext inContext);
}
