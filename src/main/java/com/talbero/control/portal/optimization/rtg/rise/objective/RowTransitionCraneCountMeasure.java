/*
 * Counts how many cranes in a solution's results report at least one row transition. The count is
 * bounded by 0 and the problem's crane count, and it is an exact integer.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class RowTransitionCraneCountMeasure extends AbstractMeasure {

	/**
	 * The upper bound is the crane count, because the count is a number of cranes, not a number of
	 * transitions.
	 */
	public RowTransitionCraneCountMeasure(YardCraneProblemData inProblemData) {
		super(KEY, MeasureType.INTEGER_EXACT);
		setLowerBound(0D);
		setUpperBound((double) inProblemData.getCraneCount());
	}
	
	@Override
	public double evaluate(Solution inSolution) {
		int theCount = 0;
		YardCraneResults theResults = (YardCraneResults)inSolution.getResults();
		for (YardCraneMetrics theMetric : theResults.getCraneMetrics()) {
			// A crane with 4 transitions adds 1, the same as a crane with 1. Results with no crane
			// metrics give 0.
			if (theMetric.getRowTransitions() > 0)
				theCount++;
		}
		return theCount;
	}
	
	/**
	 * The typed key under which this measure is registered is passed to the superclass in the
	 * constructor.
	 */
	public static final TypedKey<Integer> KEY= TypedKey.integerKey("number of cranes with row transitions");

}
