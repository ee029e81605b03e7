/*
 * Serializable message that carries one solve context and its batch key from the helper's dispatch
 * to SimulationSolveMuleComponent, which unpacks both.
 */
package com.talbero.control.simulation.mule;

import com.talbero.optimization.portal.ISolveContext;

import java.io.Serializable;

public class SimulationMuleInput implements Serializable{
  private Serializable _key;
  private ISolveContext _solveContext;

  public Serializable getKey()
  {
    return _key;
  }

  public void setKey(Serializable inKey)
  {
    _key = inKey;
  }

  public ISolveContext getSolveContext()
  {
    return _solveContext;
  }

  public void setSolveContext(ISolveContext inSolveContext)
  {
    _solveContext = inSolveContext;
  }
}
