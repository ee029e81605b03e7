package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

/**
 * Penalizes RAS unit re-stow and yard shuffle.
 */
@SuppressWarnings("unused")
public class RehandlesAndYardShuffleMeasure extends AbstractRailAutoStowMeasure {

    public RehandlesAndYardShuffleMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {
        RailAutoStowResults results    = (RailAutoStowResults) inSolution.getResults();
        int reStowCount = results.getReStowCount();
        // CFGREH is read as a restow limit and truncated to int, e.g. 2.7 allows 2.
        int maxRehandles = (int) getPenalty(inSolution, "CFGREH", inOutError);
        // this is a check for the currently generated restows. if the limit has been crossed than the re-stow penalty
        // is equal to the maximum
        if (reStowCount > maxRehandles) {
            // Going over the limit costs Double.MAX_VALUE, no matter how many restows there are.
            return computeCost(Double.MAX_VALUE, 1.0, inOutError);
        }
        if (reStowCount > 0) {
            // if there are pending restows then the yard shuffle penalty comes into play
            int yardShiftCost = (int) getPenalty(inSolution, "PENYDS", inOutError);
            // PENYDS is truncated to int and weighted by the restow count, e.g. 50 with 3 restows.
            // The result is then weighted again with factor 1.0.
            double penaltyValue = computeCost(yardShiftCost, reStowCount, inOutError);
            return computeCost(penaltyValue, 1.0, inOutError);
        }
        // if there are no restows, the penalty returned is Zero
        return computeCost(0.0, 1.0, inOutError);
    }

    @Override
    public String getDisplayName() {
        return "RehandlesAndYardShuffleMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("CFGREH");

}
