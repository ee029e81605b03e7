/*
 * Sums the schedule gaps that each crane's metrics report in a solution's results. The constructor
 * sets bounds from 0 to the worst-case gap count that getMaxGaps derives from the job and crane
 * counts.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class ScheduleGapsMeasure extends AbstractMeasure {

	public ScheduleGapsMeasure(YardCraneProblemData inProblemData) {
		super(KEY, MeasureType.DOUBLE);
		setLowerBound(0D);
		// Uses the static getMaxGaps so the bound can be tested without building problem data.
		setUpperBound((double)getMaxGaps(inProblemData.getJobCount(), inProblemData.getCraneCount()));
	}
	
	/**
	 * For job index i from 0, adds min(i, craneCount - 1). For example, 5 jobs and 4 cranes give
	 * 0+1+2+3+3 = 9. With one crane every term is 0, and with zero cranes every term is -1. Both
	 * cases fall to the floor, so the result is never below 1.
	 */
	static int getMaxGaps(int inJobCount, int inCraneCount) {
		int theMaxGaps = 0;
		int theMaxGapsPerRow = inCraneCount - 1;
		for (int i = 0; i<inJobCount; ++i) {
			if (i < theMaxGapsPerRow) {
				theMaxGaps = theMaxGaps + i;
			} else {
				theMaxGaps = theMaxGaps + theMaxGapsPerRow;
			}
		}
		return Math.max(1, theMaxGaps);
	}

	/* (non-Javadoc)
	 * @see com.talbero.optimization.rise.objective.measure.Measure#evaluate(com.talbero.optimization.rise.soln.Solution)
	 */
	@Override
	public double evaluate(Solution inSolution) {
		// Each crane's gaps are added in full. Results with no crane metrics give 0.
		int theGapCount = 0;
		YardCraneResults theResults = (YardCraneResults)inSolution.getResults();
		for (YardCraneMetrics theMetrics : theResults.getCraneMetrics()) {
			theGapCount += theMetrics.getScheduleGaps();
		}
		
		return theGapCount;
	}
	
	/**
	 * Key with a double value, matching MeasureType.DOUBLE in the constructor.
	 */
	public static final TypedKey<Double> KEY = TypedKey.doubleKey("number of gaps in schedule");

}
