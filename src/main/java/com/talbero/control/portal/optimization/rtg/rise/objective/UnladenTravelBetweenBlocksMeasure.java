/*
 * Scores a yard-crane solution by adding up, over each crane's metrics in the results, the unladen
 * distance travelled between blocks. The constructor reads crane count, move count and lane length
 * from the problem model once to set the suggested bounds. After that, evaluate reads only the
 * solution's results.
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

public class UnladenTravelBetweenBlocksMeasure extends AbstractMeasure {

    public static final TypedKey<Double> KEY = TypedKey.doubleKey("unladen travel distance (between blocks)");

    public UnladenTravelBetweenBlocksMeasure(YardCraneProblemData inProblemData) {
        super(KEY, MeasureType.DOUBLE);
        setLowerBound(0);

        // Upper bound: half the lane length for each crane that can get a move (the lesser of cranes and moves)

        IRtgModel model = inProblemData.getModel();
        // Example: 2 cranes, 3 moves and a lane length of 1000 cm give min(2, 3) = 2 and an upper
        // bound of 2 * 1000 * 0.5 = 1000.
        int multiplier = Math.min(model.getCranes().size(), model.getMoves().size());
        long laneLength = (long) model.findResource(IRtgModel.LANE_LENGTH_CM);
        setUpperBound(multiplier * laneLength * 0.5);
    }

    @Override
    public double evaluate(Solution inSolution) {
        YardCraneResults results = (YardCraneResults) inSolution.getResults();
        // Per-crane distances are added as whole numbers in a long and only widened to double on
        // return.
        long total = 0;
        for (YardCraneMetrics m : results.getCraneMetrics()) {
            total += m.getUnladenDistanceBetweenBlocks();
        }
        return total;
    }
}
