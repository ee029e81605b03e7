/*
 * Scores a yard-crane solution by adding up, over each crane's metrics, the unladen distance
 * travelled inside blocks. The constructor sets the suggested upper bound from the number of
 * moves, the model's maximum block length, and whether any block in the lane reports isSideTz.
 * After that, evaluate reads only the solution's results.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.business.layout.IBlockRange;

import java.util.stream.Collectors;

public class UnladenTravelWithinBlocksMeasure extends AbstractMeasure {
    public static final TypedKey<Double> KEY = TypedKey.doubleKey("unladen travel distance (within blocks)");

    public UnladenTravelWithinBlocksMeasure(YardCraneProblemData inProblemData) {
        super(KEY, MeasureType.DOUBLE);
        setLowerBound(0);

        // Upper bound: at most one maximum block length per move

        double maxBlockLength = (long) inProblemData.getModel().findResource(IRtgModel.MAX_BLOCK_LENGTH_CM);
        // Every move in the model counts here, with no comparison against the number of cranes.
        int nJobs = inProblemData.getModel().getMoves().size();

        // If any block in the lane is side loaded, only a quarter block length is allotted per move

        boolean sideLoading = !inProblemData.getModel().getRtgLane().getAllBlocks().stream()
                .filter(IBlockRange::isSideTz)
                .collect(Collectors.toList()).isEmpty();
        double multiplier = sideLoading ? 0.25 : 1;

        // Example: 3 moves and a maximum block length of 1000 cm give 3 * 1000 * 0.25 = 750 with
        // any side-loaded block, or 3000 without.
        setUpperBound(nJobs * maxBlockLength * multiplier);
    }

    @Override
    public double evaluate(Solution inSolution) {
        YardCraneResults results = (YardCraneResults) inSolution.getResults();
        // Per-crane distances are added as whole numbers in a long and widened to double only on
        // return.
        long total = 0;
        for (YardCraneMetrics m : results.getCraneMetrics()) {
            total += m.getUnladenDistanceWithinBlocks();
        }
        return total;
    }
}
