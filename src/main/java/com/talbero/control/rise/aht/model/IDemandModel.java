package com.talbero.control.rise.aht.model;

/**
 * The demand for transport of each queue at each priority level.
 */
public interface IDemandModel {

  /**
   * @param inQueue a queue
   * @param inLevel a priority level
   * @return the demand of the queue at the level
   */
  double getDemand (IExpQueue inQueue, IPriorityLevel inLevel);
}
