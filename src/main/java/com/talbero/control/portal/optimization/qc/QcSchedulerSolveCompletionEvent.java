/*
 * Immutable holder for what a finished QC scheduler solve yields: the input model, the results
 * model, the calculators and the objective score.
 */
package com.talbero.control.portal.optimization.qc;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.qc.calculator.IQcCalculator;
import com.talbero.control.portal.optimization.qc.model.IQcModel;

public class QcSchedulerSolveCompletionEvent implements IQcSchedulerSolveCompletionEvent {

    public QcSchedulerSolveCompletionEvent(IQcModel inInputModel,
                                           ICalculators<IQcCalculator> inCalculators,
                                           IQcModel inResultsModel,
                                           double inObjectiveScore) {
        // checkNotNull throws NullPointerException on a null argument, so a bad event fails at
        // construction and none of the reference getters can return null; the score is a primitive
        // and is taken as given.
        _inputModel = Preconditions.checkNotNull(inInputModel);
        _resultsModel = Preconditions.checkNotNull(inResultsModel);
        _calculators = Preconditions.checkNotNull(inCalculators);
        _objectiveScore = inObjectiveScore;
    }

    @Override
    public double getObjectiveScore() {
        return _objectiveScore;
    }

    @Override
    public IQcModel getInputModel() {
        return _inputModel;
    }

    @Override
    public IQcModel getResultsModel() {
        return _resultsModel;
    }

    @Override
    public ICalculators<IQcCalculator> getCalculators() {
        return _calculators;
    }

    private final IQcModel _inputModel;
    private final ICalculators<IQcCalculator> _calculators;
    private final IQcModel _resultsModel;
    private final double _objectiveScore;
}
