package com.talbero.control.util;

/**
 * The time spent in one processing state and how often it was entered.
 */
public interface IProcessingStateTimerInfo {

  /**
   * @return the total milliseconds spent in the state
   */
  long getCumulativeProcessingTimeMsec();

  /**
   * @return the number of times the state was entered
   */
  long getStateCount();
}
