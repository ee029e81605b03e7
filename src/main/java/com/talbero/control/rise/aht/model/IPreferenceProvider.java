package com.talbero.control.rise.aht.model;

import java.util.OptionalDouble;

/**
 * The weights of queues, priority levels and nodes in the objective.
 */
public interface IPreferenceProvider {

  /**
   * @param inQueue a queue
   * @return the weight of the queue
   */
  double getQueueWeight (IExpQueue inQueue);

  /**
   * @param inPriority a priority level
   * @return the weight of the level
   */
  double getPriorityWeight (IPriorityLevel inPriority);

  /**
   * @param inNodeName the name of a node
   * @return the weight of the node, if one is set
   */
  OptionalDouble getNodeWeight (String inNodeName);
}
