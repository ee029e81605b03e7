/*
 * Scores a solution by its total spreader changes, summing each crane's count from the solution's
 * results.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class SpreaderChangeMeasure extends AbstractMeasure {

    /**
     * Key for reading this measure's value from an objective score.
     */
    public static final TypedKey<Integer> KEY = TypedKey.integerKey("total number of spreader changes");

    /**
     * @param inProblemData the overall problem data
     */
    public SpreaderChangeMeasure(YardCraneProblemData inProblemData) {
        super(KEY, MeasureType.INTEGER_EXACT);
        setLowerBound(0.0);
        // Bounds run from 0 to the job count, e.g. 0 to 4 for four jobs.
        setUpperBound(inProblemData.getJobCount());
    }

    @Override
    public double evaluate(Solution inSolution) {
        int spreaderChangeCount = 0;
        // Counts are read here, not recomputed, so the results must already be built for this
        // solution, and results of another type fail the cast.
        YardCraneResults results = (YardCraneResults) inSolution.getResults();
        for (YardCraneMetrics metrics : results.getCraneMetrics()) {
            spreaderChangeCount += metrics.getSpreaderChangeCount();
        }
        return spreaderChangeCount;
    }
}
