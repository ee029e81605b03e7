package com.talbero.control.rise.aht.model;

/**
 * The distances workers travel to take actions.
 */
public interface IDistanceProvider {

  /**
   * @return the longest distance
   */
  int getMaxDistance ();

  /**
   * @return the average distance
   */
  int getAvgDistance ();

  /**
   * @param inWorker a worker
   * @param inAction an action
   * @return the distance the worker travels to take the action
   */
  int getDistance (IExpWorker inWorker, IDispatchAction inAction);
}
