/*
 * A named move holding its units, its queue, its priority and the worker currently on it. isTwin
 * is true for exactly two units.
 */
package com.talbero.control.rise.aht.model;

import java.util.ArrayList;
import java.util.List;

public class BasicExpMove extends AbstractIndexable implements IExpMove {

  private IExpWorker _currentWorker;
  private IExpQueue _queue;
  private IPriorityLevel _priority;
  private final List<IExpUnit> _units;

  public BasicExpMove (String inName) {
    super(inName);
    _units = new ArrayList<>(2);
  }

  @Override
  public IExpWorker getCurrentWorker () {
    return _currentWorker;
  }


  @Override
  public void setCurrentWorker (IExpWorker inWorker) {
    // Links worker and move both ways. The inequality check stops the mutual call with the
    // worker's setCurrentMove after one round trip, because the second call finds the link already
    // set. inWorker must be non-null whenever it differs from the current worker.
    if (_currentWorker != inWorker) {
      _currentWorker = inWorker;
      inWorker.setCurrentMove(this);
    }
  }


  @Override
  public boolean isTwin () {
    return _units.size() == 2;
  }


  @Override
  public List<IExpUnit> getUnits () {
    return _units;
  }


  @Override
  public void addUnit (IExpUnit inUnit) {
    _units.add(inUnit);
    // Sets the unit's back reference only when it differs, so the unit ends up pointing at this
    // move.
    if (inUnit.getMove() != this)
      inUnit.setMove(this);
  }


  @Override
  public IExpQueue getQueue () {
    return _queue;
  }


  @Override
  public void setQueue (IExpQueue inQueue) {
    _queue = inQueue;
  }


  @Override
  public IPriorityLevel getPriority () {
    return _priority;
  }


  @Override
  public void setPriority (IPriorityLevel inPriority) {
    _priority = inPriority;
  }


  @Override
  public String toString () {
    return "BasicAhtMove{" +
            getNameKey() +
           ",_currentWorker=" + _currentWorker +
           ",_queue=" + _queue +
           ",_priority=" + _priority +
           '}';
  }
}
