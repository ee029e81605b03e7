/*
 * Solve completion event that also carries a double objective value through a plain getter and
 * setter, defaulting to zero until set.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.solver.events.BasicAgvSolveCompletionEvent;

public class CompareSolveCompletionEvent extends BasicAgvSolveCompletionEvent {

    public double getObjectiveValue() {
        return _objectiveValue;
    }

    public void setObjectiveValue(double inObjectiveValue) {
        _objectiveValue = inObjectiveValue;
    }
    
    private double _objectiveValue;
}
