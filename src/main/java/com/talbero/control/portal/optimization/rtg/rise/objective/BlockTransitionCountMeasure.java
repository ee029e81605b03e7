/*
 * Scores a solution by the total number of block transitions over all cranes, read from each
 * YardCraneMetrics in the solution's YardCraneResults.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * A measure to count the number of times a crane moves from one block to another.
 */
public class BlockTransitionCountMeasure extends AbstractMeasure {

    public static final TypedKey<Integer> KEY = TypedKey.integerKey("number of block transitions");

    /**
     * Default constructor.
     *
     * @param inProblemData yard crane problem data.
     */
    public BlockTransitionCountMeasure(YardCraneProblemData inProblemData) {
        super(KEY, MeasureType.INTEGER_EXACT);
        setLowerBound(0);
        // The bound is shared with BlockReassignmentCountMeasure as min(jobs, 3 × cranes), so two
        // cranes with five jobs give 5 and one crane with five jobs gives 3.
        setUpperBound(BlockReassignmentCountMeasure.getUpperBound(inProblemData.getModel()));
    }

    @Override
    public double evaluate(Solution inSolution) {
        // The count starts at zero, so results with no crane metrics score 0.
        int count = 0;
        YardCraneResults results = (YardCraneResults) inSolution.getResults();
        for (YardCraneMetrics m : results.getCraneMetrics()) {
            count += m.getBlockTransitions();
        }

        return count;
    }
}
