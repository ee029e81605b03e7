/*
 * A named queue that keeps the moves assigned to it.
 */
package com.talbero.control.rise.aht.model;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class BasicExpQueue extends AbstractIndexable implements IExpQueue {

  private final List<IExpMove> _moves;

  public BasicExpQueue (String inName) {
    super(inName);
    _moves = new ArrayList<>();
  }

  @Override
  public List<IExpMove> getMoves () {
    return _moves;
  }

  @Override
  public void addMove (IExpMove inMove) {
    // A move can join only one queue. A move whose queue is already set is rejected, and otherwise
    // its queue is set before it is listed.
    Preconditions.checkState(inMove.getQueue() == null);
    inMove.setQueue(this);
    _moves.add(inMove);
  }
}
