/*
 * Gives the PENCSB cost only when it is negative, the unit is in the yard and a work queue is set;
 * otherwise the cost is zero.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

/**
 * Employed to preference moves from Same Block
 */
@SuppressWarnings("unused")
public class SameBlockMovesMeasure extends AbstractRailAutoStowMeasure {


    public SameBlockMovesMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError) {

        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
        double sameBlockPenalty = getPenalty(inSolution, "PENCSB", inOutError);
        // A zero or positive PENCSB is ignored, so this measure can only lower the cost of moves
        // that meet all three conditions.
        if (sameBlockPenalty < 0 && results.isUnitInYard() && results.getWorkQueue() != null) {
            return computeCost(sameBlockPenalty, 1.0, inOutError);
        } else {
            return computeCost(0.0, 1.0, inOutError);
        }
    }

    @Override
    public String getDisplayName() {
        return "SameBlockMovesMeasure";
    }


    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENCSB");

}
