/*
 * Charges the PENTRC penalty, with a fixed 2.0 as the second computeCost argument, when track-wise
 * planning is on and the penalty is positive. Solutions flagged to skip NS-pattern penalties, and
 * all other cases, pass 0.0 and 1.0 instead.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class TrackChangeStowMeasure extends AbstractRailAutoStowMeasure {
	public TrackChangeStowMeasure() {
		super(KEY, MeasureType.DOUBLE);
	}

    private static final TypedKey<Double> KEY = TypedKey.doubleKey("PENTRC");

	@Override
	public double evaluate(Solution inSolution, Consumer<String> inOutError) {
		RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
		// Checked first, so the PENTRC lookup never happens for flagged solutions.
		if (results.isSkipPenaltiesForNSPatterns()) {
			return computeCost(0.0, 1.0, inOutError);
		}
		double trackChangePenalty = getPenalty(inSolution, "PENTRC", inOutError);
		if (results.isTrackWisePlanning() && trackChangePenalty > 0.0){
			// A fixed value that nothing in the results changes.
			double unplannedMoves = 2.0;
			return computeCost(trackChangePenalty, unplannedMoves, inOutError);
		} else {
			return computeCost(0.0, 1.0, inOutError);
		}
	}

	@Override
	public String getDisplayName() {
		return "TrackChangeStowMeasure";
	}

}
