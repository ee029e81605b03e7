/*
 * A move ties one unit, or two for a twin, to a queue, a priority level and the worker now doing
 * it, if any. Each link is set on its own, and the matching links live on IExpUnit, IExpQueue and
 * IExpWorker. Units are first and second in the order addUnit received them.
 */
package com.talbero.control.rise.aht.model;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.List;

/**
 * A move of one unit, or two units as a twin, waiting in a queue at a priority level.
 */
public interface IExpMove extends IIndexableObject {

  /**
   * @return the worker doing the move, or null
   */
  IExpWorker getCurrentWorker ();

  /**
   * @param inWorker the worker doing the move, or null
   */
  void setCurrentWorker (IExpWorker inWorker);

  /**
   * @return whether the move is of two units
   */
  boolean isTwin ();

  /**
   * @return the units of the move
   */
  List<IExpUnit> getUnits ();

  /**
   * @param inUnit a unit of the move
   */
  void addUnit (IExpUnit inUnit);

  /**
   * @return the queue of the move
   */
  IExpQueue getQueue ();

  /**
   * @param inQueue the queue of the move
   */
  void setQueue (IExpQueue inQueue);

  /**
   * @return the priority level of the move
   */
  IPriorityLevel getPriority ();

  /**
   * @param inPriority the priority level of the move
   */
  void setPriority (IPriorityLevel inPriority);

  /**
   * @return the first unit of the move
   */
  default IExpUnit firstUnit () {
    // Index 0 of getUnits, so at least one unit must have been added; on an empty list get throws
    // IndexOutOfBoundsException.
    return getUnits().get(0);
  }

  /**
   * @return the second unit of a twin move
   */
  default IExpUnit secondUnit () {
    // Index 1, so it works only on a move with two units; a single-unit move throws
    // IndexOutOfBoundsException.
    return getUnits().get(1);
  }
}
