/*
 * Weights for queues, priority levels and node names, all kept in one map keyed by the object or
 * name itself.
 */
package com.talbero.control.rise.aht.model;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;

public class BasicPreferenceProvider implements IPreferenceProvider {

  private final Map<Object, Double> _weights;

  public BasicPreferenceProvider () {
    _weights = new HashMap<>();
  }



  @Override
  public double getQueueWeight (IExpQueue inQueue) {
    // Unboxing the stored Double means a queue or priority with no weight throws
    // NullPointerException. Node weights instead report a missing entry as an empty
    // OptionalDouble.
    return _weights.get(inQueue);
  }

  @Override
  public double getPriorityWeight (IPriorityLevel inPriority) {
    return _weights.get(inPriority);
  }

  @Override
  public OptionalDouble getNodeWeight (String inNodeName) {
    Double d = _weights.get(inNodeName);
    return d == null ? OptionalDouble.empty() : OptionalDouble.of(d);
  }


  public void setQueueWeight (IExpQueue inQueue, double inWeight) {
    _weights.put(inQueue, inWeight);
  }


  public void setPriorityWeight (IPriorityLevel inPriority, double inWeight) {
    _weights.put(inPriority, inWeight);
  }


  public void setNodeWeight (String inNodeName, double inWeight) {
    _weights.put(inNodeName, inWeight);
  }
}
