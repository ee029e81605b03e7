/*
 * Scores a stowing solution by charging the configured PENTK1 penalty only when the results
 * describe a tank unit on a double-stack car at post tier 1; every other solution is passed to
 * computeCost with 0.0 and 1.0.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class TankContainerOnFirstTierOfRailcarMeasure extends AbstractRailAutoStowMeasure {

	private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENTK1");
	public TankContainerOnFirstTierOfRailcarMeasure() {
		super(KEY, MeasureType.DOUBLE);
	}

	/**
	 * Compared with getPostTier(); a tier of 2 or any other value leaves the penalty out, even for
	 * a tank on a double-stack car.
	 */
	private static final long POST_TIER = 1;

	@Override
	public double evaluate(Solution inSolution, Consumer<String> inOutError) {

		final RailAutoStowResults results=(RailAutoStowResults)inSolution.getResults();

		if(results.isDoubleStackCar() && results.getPostTier() == POST_TIER && results.isTank()){
			double tankContainerOnFirstTierPenalty = getPenalty(inSolution, "PENTK1", inOutError);
			return computeCost(tankContainerOnFirstTierPenalty, 1.0, inOutError);
		}
		return computeCost(0.0, 1.0, inOutError);
	}

	@Override
	public String getDisplayName() {
		return "TankContainerOnFirstTierOfRailcarMeasure";
	}

}
