/*
 * Grants a bonus proportional to the unit's dwell days once they reach a configured threshold,
 * capped at a configured maximum. Three weights are read: RLVDWL is the bonus per day, RLVDTH is
 * the threshold in days, and RLVDMX is the cap. The measure is registered under the RLVDMX key.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class DwellTimeBonusMeasure extends AbstractRailAutoStowMeasure {


    public DwellTimeBonusMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
        double dwellTimeBonus = getPenalty(inSolution, "RLVDWL", inOutError);
        // A zero or negative per-day weight disables the bonus without reading the threshold or
        // the cap.
        if (dwellTimeBonus>0){
            double dwellTimeThresholdDays = getPenalty(inSolution, "RLVDTH", inOutError);
            // The threshold is inclusive: with a threshold of 10, exactly 10 dwell days qualifies.
            if (results.getUnitDwelldays()>= dwellTimeThresholdDays){
                double dwellTimeBonusMax;
                // Example: a per-day weight of 5 and 12 dwell days give -60.
                double penaltyCost = -(dwellTimeBonus * results.getUnitDwelldays());

                dwellTimeBonusMax = getPenalty(inSolution, "RLVDMX", inOutError);
                // Comparing against the negated cap limits the bonus's magnitude. With a cap of
                // 40, -60 becomes -40; with a cap of 100 it stays -60.
                if(penaltyCost < -dwellTimeBonusMax){
                    penaltyCost = -dwellTimeBonusMax;
                    return computeCost(penaltyCost, +1.0, inOutError);
                }

                return computeCost(penaltyCost, +1.0, inOutError);
            }
        }
        return computeCost(NO_PENALTY, +1.0, inOutError);
    }


    @Override
    public String getDisplayName() {
        return "DwellTimeBonusMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("RLVDMX");
}
