/*
 * Wraps the ISolveStatusEvent of one zone use planner run for tests and exposes its completion
 * event through the IZoneUsePlannerSolveCompletionEvent methods. setSolveStatusEvent must be
 * called first. Each accessor then goes through checkSolution, which rejects a missing status, a
 * failed status, or a completion event of another type, and otherwise delegates to the event it
 * finds. assertSuccess builds on these: it turns a failed status into a thrown violation, then
 * runs ZupModelAssertions over the input model and the results model.
 */
package com.talbero.control.portal.optimization.zup;

import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.ZupModelAssertions;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import junit.framework.Assert;

public class ZoneUsePlannerTestResults implements IZoneUsePlannerSolveCompletionEvent {
  public ZoneUsePlannerTestResults(UserContext inYardContext) {
    _yardContext = inYardContext;
  }

  protected void setSolveStatusEvent(ISolveStatusEvent inSolveStatusEvent) {
    _solveStatusEvent = inSolveStatusEvent;
  }

  public void assertSuccess() throws Exception {
    assertSuccess(true);
  }


  /**
   * The failure check comes before any model check so that the status messages surface as the
   * thrown violation. Without it, checkSolution would throw its generic IllegalStateException
   * instead, so that exception is reached here only when no status was set.
   */
  public void assertSuccess(boolean inPerformDatabaseAssertions) throws Exception {
    Assert.assertNotNull("_solveStatusEvent was not set", _solveStatusEvent);

    if (_solveStatusEvent.isFailure()) {
      throw CarinaUtils.convertToBizViolation(_solveStatusEvent.getMessages());
    }

    // check the zone use planner solution

    checkSolution();

    // check the input model

    checkInputModel();

    // check the results model

    checkResultsModel();
  }

  protected void checkInputModel() throws Exception {
    new ZupModelAssertions(getInputModel()).doAssert();
  }

  /**
   * When the delegate is a ZoneUsePlannerSolveCompletionEvent built without results, its
   * getResultsModel throws IllegalStateException, so this check fails for any run that produced no
   * schedule.
   */
  protected void checkResultsModel() throws Exception {
    new ZupModelAssertions(getResultsModel()).doAssert();
  }

  protected IZoneUsePlannerSolveCompletionEvent checkSolution() {
    if (_solveStatusEvent == null) {
      throw new IllegalStateException("cannot access solution, solve status event has not been set");
    }

    if (_solveStatusEvent.isFailure()) {
      throw new IllegalStateException("cannot access solution, solve status event reports failure");
    }

    Object solveCompletionEvent = _solveStatusEvent.getCompletionEvent();

    if (solveCompletionEvent instanceof IZoneUsePlannerSolveCompletionEvent) {
      return (IZoneUsePlannerSolveCompletionEvent) solveCompletionEvent;
    }

    throw new IllegalStateException("cannot access solution, unexpected solution type: " + solveCompletionEvent.getClass());
  }

  @Override
  public boolean isSchedulingRequired() {
    return checkSolution().isSchedulingRequired();
  }

  @Override
  public IZupModel getInputModel() {
    return checkSolution().getInputModel();
  }

  @Override
  public IZupModel getResultsModel() {
    return checkSolution().getResultsModel();
  }

  private final UserContext _yardContext;
  private ISolveStatusEvent _solveStatusEvent;
}
