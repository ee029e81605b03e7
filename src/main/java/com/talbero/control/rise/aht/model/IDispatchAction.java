package com.talbero.control.rise.aht.model;

/**
 * Dispatching a worker to a unit of a move.
 */
public interface IDispatchAction {

  /**
   * @return the move the action serves
   */
  IExpMove getRelatedMove ();

  /**
   * @return the unit the worker goes to
   */
  IExpUnit getRelatedUnit ();
}
