/*
 * On double-stack cars not flagged to skip the hi-cube bonus, adds the PENHC1 weight for a hi-cube
 * unit when the results report no 40-foot space on this hub. Every other case, including
 * non-hi-cube units, costs zero. The post tier is not consulted.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class HiCubeUnitOnTier2OfRailcarMeasure extends AbstractRailAutoStowMeasure {


    public HiCubeUnitOnTier2OfRailcarMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();


        if (results.isDoubleStackCar() && !results.isSkipHiCubeBonus()) {
            if(results.isHiCubeUnit()){
                // A hi-cube unit on a hub that still has 40-foot space falls through to zero cost
                // below.
                if(results.isNo40SpaceOnThisHub()){
                    double penaltyValue = getPenalty(inSolution, "PENHC1", inOutError);
                    return computeCost(penaltyValue, +1.0, inOutError);
                }

                return computeCost(NO_PENALTY, +1.0, inOutError);
            }

            return computeCost(NO_PENALTY, +1.0, inOutError);
        }
        return computeCost(NO_PENALTY, +1.0, inOutError);
    }

    @Override
    public String getDisplayName() {
        return "HiCubeUnitOnTier2OfRailcarMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENHC1");
}
