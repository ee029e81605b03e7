/*
 * Adds the PENHMP weight to the cost when the results report a positive block-impact low-load
 * score and the configured weight is positive; otherwise the cost is zero. The weight is looked up
 * before the score is checked, so lookup messages appear in every explanation.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class BlockImpactLowLoadMovesMeasure extends AbstractRailAutoStowMeasure {

    public BlockImpactLowLoadMovesMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }


    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
        double blockImpactLowLoads = getPenalty(inSolution, "PENHMP", inOutError);

        // Both tests must hold, so a zero or negative weight disables the penalty even with a
        // positive score. Only the score's sign matters, not its size.
        if (blockImpactLowLoads > NO_PENALTY && results.getBlockImpactLowLoadScore()>0) {
            return computeCost(blockImpactLowLoads, +1.0, inOutError);
        } else {
            return computeCost(NO_PENALTY, +1.0, inOutError);
        }
    }

    @Override
    public String getDisplayName() {
        return "BlockImpactLowLoadMovesMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENHMP");
}
