package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class Heavy20OnDoubleStackCarMeasure extends AbstractRailAutoStowMeasure {

    public Heavy20OnDoubleStackCarMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    /**
     * Applies only to double stack cars whose platform weight capacity is below the configured limit.
     * A 20' unit on tier one gets a penalty if heavier than 35% of the platform capacity, otherwise a bonus.
     * A 40' unit on tier two gets a bonus if not heavier than 15% of the platform capacity.
     */
    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
        // Single-tier cars cost nothing, and no configured value is looked up for them.
        if(!results.isDoubleStackCar()){
            return computeCost(NO_PENALTY, +1.0, inOutError);
        }

        double platformWeight = results.getPlatformWeightCapacity();
        double thresholdWeight = getPenalty(inSolution, "CFGHVY", inOutError);
        // CFGHVY is scaled by ten. For example, 6000 gives a limit of 60000, so only platforms
        // below that are scored.
        double weightLimitCapacity = 10 * thresholdWeight;

        if (platformWeight < weightLimitCapacity) {
            //20' unit on tier one
            if (results.getPostTier() == 1 && results.is20FtUnit()) {
                // For example, a 60000 platform gives a limit of 21000. A heavier 20' unit pays
                // PENHVY; a unit at or under the limit earns it as a bonus.
                double weightLim = 0.35 * platformWeight;
                double penalty = getPenalty(inSolution, "PENHVY", inOutError);
                if (results.getUnitWeight() > weightLim) {
                    return computeCost(penalty, +1.0, inOutError);
                } else {
                    return computeCost(penalty, -1.0, inOutError);
                }
            }
            //40' unit bonus
            double weightLim = 0.15 * platformWeight;

            // Any unit that is not 20' is treated as 40' here. Tier-two 20' units and tier-one 40'
            // units cost nothing.
            if (results.getPostTier() == 2 && !results.is20FtUnit()) {
                if (results.getUnitWeight() <= weightLim) {
                    double penalty = getPenalty(inSolution, "BNSLT4", inOutError);
                    return computeCost(penalty, -1.0, inOutError);
                }
                return computeCost(NO_PENALTY, +1.0, inOutError);
            }
        }
        return computeCost(NO_PENALTY, +1.0, inOutError);
    }

    @Override
    public String getDisplayName() {
        return "Heavy20OnDoubleStackCarMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENHVY");
}
