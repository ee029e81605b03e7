/*
 * Dispatch action for a one-unit move, holding the move and its only unit.
 */
package com.talbero.control.rise.aht.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

public class SingleDispatch implements IDispatchAction {

  final IExpMove _move;
  final IExpUnit _unit;

  public SingleDispatch (IExpMove inMove) {
    _move = Preconditions.checkNotNull(inMove);
    // getOnlyElement throws unless the move has exactly one unit, so a twin move cannot be wrapped
    // here.
    _unit = Iterables.getOnlyElement(inMove.getUnits());
  }


  @Override
  public IExpMove getRelatedMove () {
    return _move;
  }

  @Override
  public IExpUnit getRelatedUnit () {
    return _unit;
  }

  @Override
  public String toString () {
    return "SingleDispatch{" +
           "_move=" + _move +
           ", _unit=" + _unit +
           '}';
  }
}
