/*
 * Scores hazardous units by railcar stacking with the PENHZW weight. On a single-stack car the
 * weight is returned negated as a bonus, and on tier one of a double-stack car it is added as a
 * penalty. Non-hazardous units and other tiers cost zero.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class HazardousUnitOnFirstTierOfRailcarMeasure extends AbstractRailAutoStowMeasure {

    public HazardousUnitOnFirstTierOfRailcarMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();

        /** if single tier car and target is hazardous, give a bonus
         * if double tier car and target is hazardous and tier one, give a penalty
         * */
        if (!results.isDoubleStackCar() && results.isHazardous()) {
                double penalty = getPenalty(inSolution, "PENHZW", inOutError);
                return computeCost(penalty, -1.0, inOutError);
        }
        else if (results.isDoubleStackCar() && results.getPostTier()==1 && results.isHazardous()) {
            double penalty = getPenalty(inSolution, "PENHZW", inOutError);
            return computeCost(penalty, +1.0, inOutError);
        }
        else {
            return computeCost(NO_PENALTY, +1.0, inOutError);
        }
    }

    @Override
    public String getDisplayName() {
        return "HazardousUnitOnFirstTierMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENHZW");
}
