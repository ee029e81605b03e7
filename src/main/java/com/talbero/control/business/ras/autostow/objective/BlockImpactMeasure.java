/*
 * Adds the PENIMP weight when the results report a positive block-impact score and the configured
 * weight is positive, and costs zero otherwise. The weight is always looked up first, whichever
 * branch is taken.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class BlockImpactMeasure extends AbstractRailAutoStowMeasure {

    public BlockImpactMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }


    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
       RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
       double blockImpactPenalty = getPenalty(inSolution, "PENIMP", inOutError);

        // The score's size does not scale the cost: scores of 1 and 100 both yield exactly the
        // PENIMP weight.
        if (blockImpactPenalty > NO_PENALTY && results.getBlockImpactScore()>0) {
            return computeCost(blockImpactPenalty, +1.0, inOutError);
        } else {
            return computeCost(NO_PENALTY, +1.0, inOutError);
        }
    }

    @Override
    public String getDisplayName() {
        return "BlockImpactMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENIMP");
}
