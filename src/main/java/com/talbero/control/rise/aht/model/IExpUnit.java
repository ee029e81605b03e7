package com.talbero.control.rise.aht.model;

/**
 * A unit to be moved.
 */
public interface IExpUnit {

  /**
   * @return the move of the unit
   */
  IExpMove getMove ();

  /**
   * @param inMove the move of the unit
   */
  void setMove (IExpMove inMove);

  /**
   * @return the name of the unit
   */
  String getName ();
}
