/*
 * Scores track flow as the OPTTFL penalty times the results' track flow cost, adding the put CHE
 * cost only when that product is positive.
 */
package com.talbero.control.business.ras.autostow.objective;

import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.function.Consumer;

public class TrackFlowPatternMeasure extends AbstractRailAutoStowMeasure {

	private static final TypedKey<Double> KEY = TypedKey.doubleKey("OPTTFL");
	
	public TrackFlowPatternMeasure() {
		super(KEY, MeasureType.DOUBLE);
	}

	/**
	 * Control this penalty using property: OPTTFL
	 */
	@Override
	public double evaluate(Solution inSolution, Consumer<String> inOutError) {
		RailAutoStowResults results = (RailAutoStowResults) inSolution.getResults();
		//Forcing the Penalty for NS for different reason.
		if (results.isSkipPenaltiesForNSPatterns()) {
			return computeCost(0.0, 1.0, inOutError);
		}
		double trackFlowPenalty = getPenalty(inSolution, "OPTTFL", inOutError);
		long trackFlowCost = results.getTrackFlowCost();
		// For example, a penalty of 0.5 and a flow cost of 4 give 2.0, and a put CHE cost of 3
		// then makes 5.0. A zero penalty or a zero flow cost gives 0.0, and the put CHE cost is
		// then dropped.
		double totalCost = trackFlowPenalty * trackFlowCost;
		if(totalCost > 0){
			totalCost = totalCost + (double) results.getPutCheCost();
		}
		return computeCost(totalCost, 1.0, inOutError);
	}

	@Override
	public String getDisplayName() {
		return "TrackFlowPatternMeasure";
	}

}
