/*
 * Charges the PENBLK weight when the results flag the put CHE as blocked, and zero otherwise. The
 * weight is looked up only on the blocked branch and its sign is not checked, so the value is
 * applied as configured.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class BlockingPutCheMeasure extends AbstractRailAutoStowMeasure {

    public BlockingPutCheMeasure() {
        super(KEY, MeasureType.DOUBLE);
    }

    @Override
    public double evaluate(Solution inSolution, Consumer<String> inOutError){
        RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
        // An unblocked placement still logs a "0=(0*1)" breakdown through the no-penalty branch.
        if (results.isPutCheBlocked()) {
            double penaltyValue = getPenalty(inSolution, "PENBLK", inOutError);
            return computeCost(penaltyValue, +1.0, inOutError);
        } else {
            return computeCost(NO_PENALTY, +1.0, inOutError);
        }
    }

    @Override
    public String getDisplayName() {
        return "BlockingPutCheMeasure";
    }

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENBLK");
}
