/*
 * Scores a rail auto-stow solution under the key "OPTYFL". When the results report no restows, the
 * penalty stored under that key is passed to computeCost along with 1.0. Otherwise the cost is
 * computed from 0.0.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class YardFlowPatternMeasure extends AbstractRailAutoStowMeasure {

    public YardFlowPatternMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();

        // A restow count above zero skips the penalty lookup, so any restow makes this measure
        // cost computeCost(0.0, 1.0).
        if (results.getReStowCount() <= 0) {
            double penaltyValue = getPenalty(inSolution, "OPTYFL", inOutError);
            return computeCost(penaltyValue, 1.0d, inOutError);
        } else {
            return computeCost(0.0d, 1.0d, inOutError);
        }

    }

    @Override
    public String getDisplayName() {
        return "YardFlowPatternMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("OPTYFL");
}
