package com.talbero.control.portal.optimization.qc;

import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.qc.calculator.IQcCalculator;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

/**
 * This interface is an extension to <code>ISolveCompletionEvent</code> specialized for the QC Scheduler.
 *
 */
public interface IQcSchedulerSolveCompletionEvent extends ISolveCompletionEvent {

  /**
   * @return the input <code>IQcModel</code> for the solve
   */
  IQcModel getInputModel();

  /**
   * @return the resultant <code>IQcModel</code> for the solve
   */
  IQcModel getResultsModel();

  /**
   * @return the calculators used during the solve
   */
  ICalculators<IQcCalculator> getCalculators();

  /**
   * @return the objective (fitness) score of the solve
   */
  double getObjectiveScore();
}
