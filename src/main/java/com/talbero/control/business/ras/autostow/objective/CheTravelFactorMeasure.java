/*
 * Charges the PENCTF weight as a flat penalty whenever the results report a positive CHE travel
 * factor, and zero otherwise. The factor's magnitude is used only as a switch, so a factor of 0.5
 * and one of 10 produce the same cost.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class CheTravelFactorMeasure extends AbstractRailAutoStowMeasure {


    public CheTravelFactorMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
        // The weight is read only inside this branch, so the no-penalty path produces no lookup
        // messages.
        if(results.getCheTravelFactor()>0){
            double penaltyValue = getPenalty(inSolution, "PENCTF", inOutError);
            return computeCost(penaltyValue, +1.0, inOutError);

        } else {
            return computeCost(NO_PENALTY, +1.0, inOutError);
        }
    }


    @Override
    public String getDisplayName() {
        return "CheTravelFactorMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENCTF");
}
