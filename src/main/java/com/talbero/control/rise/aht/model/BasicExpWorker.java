/*
 * A named worker with an availability, a cancellation flag, the move it is currently on and the
 * list of dispatch actions it may take.
 */
package com.talbero.control.rise.aht.model;

import java.util.ArrayList;
import java.util.List;

public class BasicExpWorker extends AbstractIndexable implements IExpWorker {

  private IExpMove _currentMove;
  /**
   * Starts at 0 until a setter assigns it.
   */
  private double _availability;
  private boolean _cancelAllowed;
  private List<IDispatchAction> _feasibleActions;

  public BasicExpWorker (String inName) {
    super(inName);
    _feasibleActions = new ArrayList<>();
  }


  @Override
  public IExpMove getCurrentMove () {
    return _currentMove;
  }


  @Override
  public void setCurrentMove (IExpMove inMove) {
    // Mirrors BasicExpMove.setCurrentWorker: the inequality check ends the mutual call after one
    // round trip. inMove must be non-null whenever it differs from the current move.
    if (_currentMove != inMove) {
      _currentMove = inMove;
      inMove.setCurrentWorker(this);
    }
  }


  @Override
  public List<IDispatchAction> getFeasibleActions () {
    // Returns the live list, so callers such as generateFeasibleActions add to it directly.
    return _feasibleActions;
  }


  @Override
  public void addFeasibleAction (IDispatchAction inAction) {
    _feasibleActions.add(inAction);
  }


  @Override
  public boolean isCancelAllowed () {
    return _cancelAllowed;
  }


  @Override
  public void setCancelAllowed (boolean inAllowed) {
    _cancelAllowed = inAllowed;
  }


  @Override
  public double getAvailability () {
    return _availability;
  }


  @Override
  public void setAvailability (double inConfidence) {
    _availability = inConfidence;
  }

  @Override
  public String toString () {
    return "BasicAhtWorker{" +
            getNameKey() +
           ",_availability=" + _availability +
           ", _cancelAllowed=" + _cancelAllowed +
           '}';
  }
}
