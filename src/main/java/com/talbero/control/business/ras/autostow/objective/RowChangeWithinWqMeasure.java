/*
 * Adds the PENRCN cost when the current move stays on the same track as the last move but switches
 * row. No cost applies when there is no current track, when OPTTRK is zero or below, or when
 * PENRCN is not positive.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

/**
 * Penalizes track row changes
 */
@SuppressWarnings("unused")
public class RowChangeWithinWqMeasure extends AbstractRailAutoStowMeasure {

    public RowChangeWithinWqMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {

        RailAutoStowResults results    = (RailAutoStowResults) inSolution.getResults();
        double              tempPenalty;
        // This null check comes first so that the equals call on the current track below cannot
        // fail.
        if (results.getCurrentTrack() == null) {
            return computeCost(0.0, 1.0, inOutError);
        }
        double isTrackChangeAllowed = getPenalty(inSolution, "OPTTRK", inOutError);
        if (isTrackChangeAllowed <= 0.0) {
            return computeCost(0.0, 1.0, inOutError);
        }
        // The int cast drops fractions: 2.7 becomes 2.0, and anything below 1 becomes 0 and never
        // applies.
        tempPenalty = (int) getPenalty(inSolution, "PENRCN", inOutError);

        // A null last track makes equals false, so the first move on a track is not penalized.
        boolean shouldPenalize = tempPenalty > 0 && results.getLastMoveRow() != results.getCurrentMoveRow()
                                && results.getCurrentTrack().equals(results.getLastTrack());
        if (shouldPenalize) {
            // rail optimize on track changes within Work Queue
            return computeCost(tempPenalty, 1.0, inOutError);
        } else {
            return computeCost(0.0, 1.0, inOutError);
        }
    }

    @Override
    public String getDisplayName() {
        return "RowChangeWithinWqMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENRCN");

}
