/*
 * One unit of a move, identified by name, with a back reference to its move.
 */
package com.talbero.control.rise.aht.model;

public class BasicExpUnit implements IExpUnit {

  private final String _name;
  /**
   * Null until BasicExpMove.addUnit sets it.
   */
  private IExpMove _move;

  public BasicExpUnit (String inName) {
    super();
    _name = inName;
  }

  @Override
  public IExpMove getMove () {
    return _move;
  }

  @Override
  public void setMove (IExpMove inMove) {
    _move = inMove;
  }

  @Override
  public String getName () {
    return _name;
  }


  @Override
  public String toString () {
    return "BasicAhtUnit{" +
           "_name='" + _name + '\'' +
           '}';
  }
}
