/*
 * Sums a per-crane stability count across a solution's results into one exact integer. The bounds
 * are 0 and the problem's crane count.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class ScheduleStabilityMeasure extends AbstractMeasure {
	/**
	 * The upper bound is the crane count, unlike the row-transition total, which is bounded by
	 * jobs.
	 */
	public ScheduleStabilityMeasure(YardCraneProblemData inProblemData) {
		super(KEY, MeasureType.INTEGER_EXACT);
		setLowerBound(0D);
		setUpperBound((double)inProblemData.getCraneCount());
	}

	@Override
	public double evaluate(Solution inSolution) {
		// Despite its name, the local variable accumulates each crane's getStabilityCount. Results
		// with no crane metrics give 0.
		int theInitialMoveCount = 0;
		YardCraneResults theResults = (YardCraneResults)inSolution.getResults();
		for (YardCraneMetrics theMetrics : theResults.getCraneMetrics()) {
			theInitialMoveCount += theMetrics.getStabilityCount();
		}
		return theInitialMoveCount;
	}
	
	/**
	 * The typed key under which this measure is registered is passed to the superclass in the
	 * constructor.
	 */
	public static final TypedKey<Integer> KEY = TypedKey.integerKey("keep previously assigned initial move");

	
}
