/*
 * Dispatch action for one unit of a two-unit move. The move is not stored; each call reads it from
 * the unit's back reference.
 */
package com.talbero.control.rise.aht.model;

public class TwinDispatch implements IDispatchAction {

  final IExpUnit _unit;

  public TwinDispatch (IExpUnit inUnit) {
    _unit = inUnit;
  }


  @Override
  public IExpMove getRelatedMove () {
    return _unit.getMove();
  }

  @Override
  public IExpUnit getRelatedUnit () {
    return _unit;
  }

  @Override
  public String toString () {
    return "TwinDispatch{" +
           "_unit=" + _unit +
           '}';
  }
}
