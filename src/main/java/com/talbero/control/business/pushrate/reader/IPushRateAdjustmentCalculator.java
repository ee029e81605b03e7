package com.talbero.control.business.pushrate.reader;

/**
 * Calculates the number of moves of a point of work whose push rate time is adjusted.
 */
public interface IPushRateAdjustmentCalculator {

  /**
   * @return the number of moves to adjust
   */
  int getAdjustmentCountForPow();
}
