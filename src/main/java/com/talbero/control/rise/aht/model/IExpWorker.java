package com.talbero.control.rise.aht.model;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.List;

/**
 * A worker of automated horizontal transport: its current move, the actions it may take, and how likely it is
 * to be available.
 */
public interface IExpWorker extends IIndexableObject {

  /**
   * @return the move the worker is doing, or null
   */
  IExpMove getCurrentMove ();

  /**
   * @param inMove the move the worker is doing, or null
   */
  void setCurrentMove (IExpMove inMove);

  /**
   * @return the actions the worker may take
   */
  List<IDispatchAction> getFeasibleActions ();

  /**
   * @param inAction an action the worker may take
   */
  void addFeasibleAction (IDispatchAction inAction);

  /**
   * @return whether the worker's current move may be cancelled
   */
  boolean isCancelAllowed ();

  /**
   * @param inAllowed whether the worker's current move may be cancelled
   */
  void setCancelAllowed (boolean inAllowed);

  /**
   * @return how likely the worker is to be available
   */
  double getAvailability ();

  /**
   * @param inConfidence how likely the worker is to be available
   */
  void setAvailability (double inConfidence);
}
