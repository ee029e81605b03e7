package com.talbero.control.business.ras.autostow.objective;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

/**
 * Employed for the placement of 20' container units adequately on the rail car, top or bottom
 */
@SuppressWarnings("unused")
public class RailcarStowPatternViolationMeasure extends AbstractRailAutoStowMeasure {

    public RailcarStowPatternViolationMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();

        // When the results ask to skip penalties for these patterns, the measure costs nothing,
        // whatever the configured weight.
        if (results.isSkipPenaltiesForNSPatterns()) {
            return computeCost(0.0, 1.0, inOutError);
        }

        // PENPAT is the weight; zero or negative turns the measure off.
        double cotleRwf = getPenalty(inSolution, "PENPAT", inOutError);
        if (cotleRwf <= 0.0) {
            return computeCost(0.0, 1.0, inOutError);
        }

        Che putChe = results.getCurrentPutChe();
        // Without a current put CHE there is no destination tier to compare, so the cost is zero.
        if (putChe != null) {
            LocPosition rasCarLocPos = results.getRasCarPosition().getLocPosition();
            LocPosition destLocPos = putChe.getCheLastKnownLocPos();
            long rasCarTierPos = rasCarLocPos.getPosTier();
            long tierVal = destLocPos.getPosTier();
            double penalty = 0.0;
            // Tier difference between the railcar slot and the CHE's last known position, e.g.
            // tiers 2 and 1 give 1.
            penalty += Math.abs(rasCarTierPos - tierVal);
            // a 20' unit on a different tier is penalized by the tier difference
            if (results.is20FtUnit() && penalty > 0) {
                return computeCost(cotleRwf, penalty, inOutError);
            }
            // a 20' unit on the same tier costs nothing
            if (results.is20FtUnit()) {
                return computeCost(0.0, 1.0, inOutError);
            }
            // Units that are not 20' pay the flat weight with factor 1.0.
            return computeCost(cotleRwf, 1.0, inOutError);
        }
        return computeCost(0.0, 1.0, inOutError);
    }

    @Override
    public String getDisplayName() {
        return "RailcarStowPatternViolationMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENPAT");
}
