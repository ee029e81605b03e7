package com.talbero.control.util;

import org.jetbrains.annotations.NotNull;

/**
 * Is told which processing state the work is in.
 */
public interface IProcessingStateTracker {

  /**
   * Signals that processing has entered a state.
   *
   * @param inState the name of the state
   */
  void signalState(@NotNull String inState);
}
