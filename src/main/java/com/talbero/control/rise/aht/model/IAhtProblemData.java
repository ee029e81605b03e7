package com.talbero.control.rise.aht.model;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.optimization.rise.problem.ProblemData;

/**
 * The data of a dispatch problem of automated horizontal transport: workers, moves, queues and priority levels,
 * and the providers of actions, demand, preferences and distances.
 */
public interface IAhtProblemData extends ProblemData {

  /**
   * @return the workers
   */
  IndexSet<IExpWorker> getWorkers ();

  /**
   * @return the moves
   */
  IndexSet<IExpMove> getMoves ();

  /**
   * @return the queues
   */
  IndexSet<IExpQueue> getQueues ();

  /**
   * @return the priority levels
   */
  IndexSet<IPriorityLevel> getPriorityLevels ();

  /**
   * @return the provider of the workers' actions
   */
  IActionProvider getActionProvider ();

  /**
   * @return the demand per queue and priority level
   */
  IDemandModel getDemandModel ();

  /**
   * @return the provider of the weights
   */
  IPreferenceProvider getPreferenceProvider ();

  /**
   * @return the provider of the distances
   */
  IDistanceProvider getDistanceProvider ();

  /**
   * Prepares the data once it is complete.
   */
  void init ();
}
