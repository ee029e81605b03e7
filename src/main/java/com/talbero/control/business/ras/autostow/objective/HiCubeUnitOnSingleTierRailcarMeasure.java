/*
 * On single-tier cars, rewards hi-cube units with the negated BNSHC1 weight and charges the same
 * weight to other units. Hazardous 20-foot non-hi-cube units are exempt. Double-stack cars, and
 * results flagged to skip the hi-cube bonus, always score zero.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class HiCubeUnitOnSingleTierRailcarMeasure extends AbstractRailAutoStowMeasure {


    public HiCubeUnitOnSingleTierRailcarMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();

        // This guard runs first, so neither the hi-cube bonus nor the penalty can apply to a
        // double-stack car.
        if (results.isSkipHiCubeBonus() || results.isDoubleStackCar()) {
            return computeCost(NO_PENALTY, +1.0, inOutError);
        }

        // Example with a weight of 25: a hi-cube unit scores -25 and a standard unit +25, a spread
        // of 50.
        if (results.isHiCubeUnit()) {
            double penalty = getPenalty(inSolution, "BNSHC1", inOutError);
            return computeCost(penalty, -1.0, inOutError);
        }

        //No penalty for hazardous 20' units
        if (results.is20FtUnit() && results.isHazardous()){
            return computeCost(NO_PENALTY, +1.0, inOutError);
        }

        double penalty = getPenalty(inSolution, "BNSHC1", inOutError);
        return computeCost(penalty, +1.0, inOutError);

    }


    @Override
    public String getDisplayName() {
        return "HiCubeUnitOnSingleTierRailcar";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("BNSHC1");
}
