package com.talbero.control.rise.aht.model;

import java.util.List;

/**
 * Says which dispatch actions each worker may take.
 */
public interface IActionProvider {

  /**
   * @return the most actions any worker may take
   */
  int getMaxActions ();

  /**
   * @return the most workers an action may go to
   */
  int getMaxWorkers ();

  /**
   * @param inWorker a worker
   * @return whether the worker's current move may be cancelled
   */
  boolean isCancelAllowed (IExpWorker inWorker);

  /**
   * @param inWorker a worker
   * @return the actions the worker may take
   */
  List<IDispatchAction> getFeasibleActions (IExpWorker inWorker);
}
