/*
 * Serializable reply that carries a completion event, the batch key copied unchanged from the
 * input, and the name of the host that solved it. SimulationSolveMuleComponent builds it and
 * SimulationSolutionMuleComponent reads it to route the event back to its batch.
 */
package com.talbero.control.simulation.mule;

import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.io.Serializable;

public class SimulationMuleSolution implements Serializable{
  private Serializable _key;
  private String _hostName;
  private ISolveCompletionEvent _solveCompletionEvent;

  public Serializable getKey()
  {
    return _key;
  }

  public void setKey(Serializable inKey)
  {
    _key = inKey;
  }

  public String getHostName()
  {
    return _hostName;
  }

  public void setHostName(String inHostName)
  {
    _hostName = inHostName;
  }

  public ISolveCompletionEvent getSolveCompletionEvent()
  {
    return _solveCompletionEvent;
  }

  public void setSolveCompletionEvent(ISolveCompletionEvent inSolveCompletionEvent)
  {
    _solveCompletionEvent = inSolveCompletionEvent;
  }
}
