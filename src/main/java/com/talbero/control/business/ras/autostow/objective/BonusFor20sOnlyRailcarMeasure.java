/*
 * Rewards a 20-foot unit placed on a railcar that accepts only 20s by returning the negated BNS20F
 * weight. Any other combination costs zero.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class BonusFor20sOnlyRailcarMeasure extends AbstractRailAutoStowMeasure {

    public BonusFor20sOnlyRailcarMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();

        /** if 20s only railcar and target is 20s, give a bonus */
        if (results.is20FtUnit() && results.isRailCarAcceptOnly20s()) {
            double penalty = getPenalty(inSolution, "BNS20F", inOutError);
            // The -1.0 multiplier turns the configured weight into a negative cost, so a weight of
            // 30 returns -30.
            return computeCost(penalty, -1.0, inOutError);
        } else {
            return computeCost(NO_PENALTY, +1.0, inOutError);
        }
    }

    @Override
    public String getDisplayName() {
        return "BonusFor20sOnlyRailcarMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("BNS20F");
}
