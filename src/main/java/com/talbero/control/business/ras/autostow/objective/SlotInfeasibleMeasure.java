/*
 * A BOOLEAN measure that costs nothing only when the first decision is assigned and the results
 * mark the slot as feasible. Any other case costs Double.MAX_VALUE.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowAssignmentDv;
import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

/**
 * Penalise an unassigned decision or an infeasible slot
 */

@SuppressWarnings("unused")
public class SlotInfeasibleMeasure extends AbstractRailAutoStowMeasure {

	public SlotInfeasibleMeasure() {
		super(KEY, MeasureType.BOOLEAN);
	}

	@Override
	public double evaluate(Solution inSolution, Consumer<String> inOutError) {

		RailAutoStowResults results  = (RailAutoStowResults) inSolution.getResults();
		// Only the decision at index 0 is checked, and it must be a RailAutoStowAssignmentDv or
		// the cast throws.
		RailAutoStowAssignmentDv dv = (RailAutoStowAssignmentDv) inSolution.getDecisionState().get(0);
		if (dv.isAssigned() && !results.isSlotInfeasible()) {
			return computeCost(0.0, 1.0, inOutError);
		} else {
			// An unassigned decision and an infeasible slot get the same maximum cost.
			return computeCost(Double.MAX_VALUE, 1.0, inOutError);
		}
	}

	/**
	 * Unlike the other measures' keys, this key is public.
	 */
	public static final TypedKey<Boolean> KEY = TypedKey.booleanKey("failToDeck");
}
