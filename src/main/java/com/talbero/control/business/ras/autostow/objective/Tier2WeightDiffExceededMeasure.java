/*
 * Charges the WGTDIF penalty for double-stack cars at post tier 2 whose unit weight exceeds a
 * threshold derived from WGTTHR. Cars that are not double-stack, a WGTDIF value of zero or less,
 * any other tier and weights at or under the threshold all pass 0.0 to computeCost.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class Tier2WeightDiffExceededMeasure extends AbstractRailAutoStowMeasure {

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("WGTDIF");

    public Tier2WeightDiffExceededMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {

        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();

        if (!results.isDoubleStackCar()) {
            return computeCost(0.0, 1.0, inOutError);
        }

        double tier2WgtDiffPenalty = getPenalty(inSolution, "WGTDIF", inOutError);
        // Checked before the tier, so a WGTDIF of zero or less skips the WGTTHR lookup.
        if(tier2WgtDiffPenalty <= 0){
            return computeCost(0.0, 1.0, inOutError);
        }
        if (results.getPostTier() == 2) {
                // For example, a WGTTHR value of 3.5 gives 35.0, so a unit weight of 36 is
                // penalised and 35 is not.
                double tier2WgtDiffThresholdKG = getPenalty(inSolution, "WGTTHR", inOutError) * 10;  //Converting it to tenth of ton.
                if (results.getUnitWeight() > tier2WgtDiffThresholdKG) {
                    return computeCost(tier2WgtDiffPenalty, 1.0, inOutError);
                }
        }
        return computeCost(0.0, 1.0, inOutError);
    }

	@Override
	public String getDisplayName() {
		return "Tier2WeightDiffExceededMeasure";
	}

}
