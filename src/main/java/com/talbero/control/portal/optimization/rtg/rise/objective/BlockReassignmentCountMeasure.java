package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * A measure to count the total amount of block reassignments made in the solution, summed over all cranes.
 */
public class BlockReassignmentCountMeasure extends AbstractMeasure {

    public static final TypedKey<Integer> KEY = TypedKey.integerKey("number of block reassignments");

    public BlockReassignmentCountMeasure(YardCraneProblemData inProblemData) {
        super(KEY, MeasureType.INTEGER_EXACT);
        setLowerBound(0);
        // BlockTransitionCountMeasure reuses this bound, so changing it changes both measures.
        setUpperBound(getUpperBound(inProblemData.getModel()));
    }

    /**
     * Calculates the upper bound for the block count measures. Every crane is estimated to account for at most 3,
     * limited by the number of jobs.
     *
     * @param inModel yard crane model.
     * @return estimated upper bound value.
     */
    public static double getUpperBound(IRtgModel inModel) {
        // Example: two cranes and five jobs give min(5, 6) = 5; one crane and five jobs give
        // min(5, 3) = 3.
        int nJobs = inModel.getMoves().size();
        return Math.min(nJobs, inModel.getCranes().size() * 3);
    }

    @Override
    public double evaluate(Solution inSolution) {
        // Sums over every crane's metrics; no cranes gives 0.
        int count = 0;
        YardCraneResults results = (YardCraneResults) inSolution.getResults();
        for (YardCraneMetrics m : results.getCraneMetrics()) {
            count += m.getBlockReassignments();
        }

        return count;
    }
}
