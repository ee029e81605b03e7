/*
 * Adds up the row transitions reported for every crane in a solution's results into one exact
 * integer. Its bounds are 0 and the problem's job count.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class RowTransitionsMeasure extends AbstractMeasure {

	/**
	 * The upper bound is the job count, not the crane count, since transitions are summed over all
	 * cranes.
	 */
	public RowTransitionsMeasure(YardCraneProblemData inProblemData) {
		super(KEY, MeasureType.INTEGER_EXACT);
		setLowerBound(0D);
		setUpperBound((double) inProblemData.getJobCount());
	}

	@Override
	public double evaluate(Solution inSolution) {
		int theCount = 0;
		YardCraneResults theResults = (YardCraneResults)inSolution.getResults();
		for (YardCraneMetrics theMetric : theResults.getCraneMetrics()) {
			// Each crane's count is added in full, so two cranes with 2 and 3 transitions give 5.
			// Results with no crane metrics give 0.
			theCount += theMetric.getRowTransitions();
		}
		return theCount;
	}

	/**
	 * The typed key under which this measure is registered is passed to the superclass in the
	 * constructor.
	 */
	public static final TypedKey<Integer> KEY= TypedKey.integerKey("total number of row transitions");
}
