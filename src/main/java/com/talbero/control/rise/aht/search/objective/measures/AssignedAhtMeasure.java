/*
 * Scores a solution by the AHT count its results report as assigned, read from the IAhtResults the
 * solution carries.
 */
package com.talbero.control.rise.aht.search.objective.measures;

import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.search.results.IAhtResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Number of AHT added to move some demand.
 */
public class AssignedAhtMeasure  extends AbstractMeasure {
    public static final TypedKey<Integer> KEY = TypedKey.integerKey("assignedAhtCount");


    public AssignedAhtMeasure(final IAhtProblemData inData) {
        super(KEY, MeasureType.INTEGER_EXACT);
        // Worker count caps the score, floored at 1 so an empty worker list still gives a nonzero
        // range (0 workers gives a bound of 1).
        setUpperBound(Math.max(inData.getWorkers().size(), 1));
        setLowerBound(0.0); // Minimize
    }

    @Override
    public double evaluate(Solution inSolution) {
        // Results of any other type throw ClassCastException here.
        IAhtResults results = (IAhtResults) inSolution.getResults();
        return results.getAssignedAhtCount();
    }

}
