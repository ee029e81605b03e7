/*
 * Charges the PENCDS penalty, read through getPenalty, only when the results report put CHEs too
 * close; every other solution passes 0.0 to computeCost.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class TwoPutCheWorkingTooCloseMeasure extends AbstractRailAutoStowMeasure {

	public TwoPutCheWorkingTooCloseMeasure() {
		super(KEY, MeasureType.DOUBLE);
	}

    /**
     * KEY is declared after the constructor, but as a static final field it is initialized when
     * the class loads, before any constructor uses it.
     */
    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENCDS");
	@Override
	public double evaluate(Solution inSolution, Consumer<String> inOutError) {
		RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
		if(results.isPutCheTooClose()){
			double penalty = getPenalty(inSolution, "PENCDS", inOutError);
			return computeCost(penalty, 1.0, inOutError);
		}		
		return computeCost(0.0, 1.0, inOutError);
	}

	@Override
	public String getDisplayName() {
		return "SamePutCheForConsecutiveMovesMeasure";
	}

}
