/*
 * Charges the PENRCL cost when two consecutive moves come from different POWs and happen within
 * the CFGSCT time window. When either POW is missing, such as before any earlier move, the cost is
 * zero.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

/**
 * Penalizes Row Clash violation in move sequence
 */
@SuppressWarnings("unused")
public class RowClashTimeMeasure extends AbstractRailAutoStowMeasure {

    public RowClashTimeMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {

        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
        if (results.getCurrentMovePow() == null || results.getLastMovePow() == null) {
            return computeCost(0.0, 1.0, inOutError);
        }
        // The time gap must be strictly below the window: with moves at 100 and 130 and a window
        // of 30, the gap is 30, so no penalty applies.
        double rowClashTime = getPenalty(inSolution, "CFGSCT", inOutError);
        // penalize when a different POW moves within the row clash time of the last move
        if (results.getCurrentMovePow() != results.getLastMovePow() &&
                Math.abs(results.getCurrentMoveTime() - results.getLastMoveTime()) < rowClashTime) {
            // PENRCL is read only once the clash condition holds.
            double finalPenalty = getPenalty(inSolution, "PENRCL", inOutError);
            return computeCost(finalPenalty, 1.0, inOutError);
        } else {
            return computeCost(0.0, 1.0, inOutError);
        }
    }

    @Override
    public String getDisplayName() {
        return "RowClashTimeMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENRCL");

}
