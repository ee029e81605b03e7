/*
 * Applies the PENSAM cost when the current move uses the same put CHE as the previous one. Without
 * a previous chosen position and put CHE there is nothing to compare, so the cost is zero.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

/**
 * Prefers a PutChe for two consecutive Ras moves.
 */
@SuppressWarnings("unused")
public class SamePutCheForConsecutiveMovesMeasure extends AbstractRailAutoStowMeasure {

    public SamePutCheForConsecutiveMovesMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();

        // Both previous values must exist; on the first move either is null and the cost stays
        // zero.
        if (results.getLastChosenPos() != null && results.getLastPutChe() != null) {
            // equals is called on the last put CHE, which is known to be non-null, so a null
            // current put CHE just counts as a different CHE.
            if (results.getLastPutChe().equals(results.getCurrentPutChe())) {
                // PENSAM is read only on a match; its sign decides whether reusing the CHE is
                // rewarded or charged.
                double penaltyValue = getPenalty(inSolution, "PENSAM", inOutError);
                return computeCost(penaltyValue, 1.0, inOutError);
            } else {
                return computeCost(0.0, 1.0, inOutError);
            }
        } else {
            return computeCost(0.0, 1.0, inOutError);
        }
    }

    @Override
    public String getDisplayName() {
        return "SamePutCheForConsecutiveMovesMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENSAM");
}
