/*
 * Solve completion event that carries a CheAssignmentCollection to whoever receives it.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

public class CheAssignmentDispatchSolverEvent implements ISolveCompletionEvent
{

  public CheAssignmentDispatchSolverEvent(CheAssignmentCollection inCheAssignmentCollection)
  {
    // Keeps the given reference as is, without copying; null is not rejected.
    _cheAssignmentCollection = inCheAssignmentCollection;
  }

  public CheAssignmentCollection getCheAssignmentCollection()
  {
    return _cheAssignmentCollection;
  }

  private CheAssignmentCollection _cheAssignmentCollection;
}
