package com.talbero.control.rise.aht.model;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.List;

/**
 * A queue of moves.
 */
public interface IExpQueue extends IIndexableObject {

  /**
   * @return the moves of the queue, in order
   */
  List<IExpMove> getMoves ();

  /**
   * @param inMove a move, added last
   */
  void addMove (IExpMove inMove);
}
