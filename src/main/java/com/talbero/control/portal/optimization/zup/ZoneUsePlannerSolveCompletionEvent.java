package com.talbero.control.portal.optimization.zup;

import com.talbero.control.portal.optimization.zup.model.IZupModel;

public class ZoneUsePlannerSolveCompletionEvent implements IZoneUsePlannerSolveCompletionEvent {

  /**
   * Creates a new ZoneUsePlannerSolveCompletionEvent when scheduling did not produce a schedule.
   * @param inInputModel The IZupModel that was input to the scheduler.
   */
  public ZoneUsePlannerSolveCompletionEvent(IZupModel inInputModel) {
    this(inInputModel, null);
  }

  /**
   * Creates a new ZoneUsePlannerSolveCompletionEvent when scheduling produced a schedule.
   * @param inInputModel The IZupModel that was input to the scheduler.
   * @param inResultsModel The IZupModel holding the scheduling results.
   */
  public ZoneUsePlannerSolveCompletionEvent(
          IZupModel inInputModel,
          IZupModel inResultsModel) {

    _inputModel = inInputModel;
    _resultsModel = inResultsModel;
  }

  @Override
  public boolean isSchedulingRequired() {
    // Scheduling counts as required exactly when a results model was given; the one-argument
    // constructor passes null, so it reports false.
    return _resultsModel != null;
  }

  @Override
  public IZupModel getInputModel() {
    return _inputModel;
  }

  @Override
  public IZupModel getResultsModel() {
    // Guarded so callers never silently receive a null results model; check isSchedulingRequired
    // first.
    if (!isSchedulingRequired()) {
      throw new IllegalStateException("scheduler did not execute, and did not produce results");
    }

    return _resultsModel;
  }

  private final IZupModel _inputModel;
  private final IZupModel _resultsModel;
}
