/*
 * Sums, over each block and each time frame with nonzero demand, that frame's priority score
 * scaled by the share of its demand left uncovered. Coverage comes from the solution's
 * YcBalancerResults. The bounds are set once in the constructor from the model's total priority
 * score, and evaluate walks the problem data's blocks on every call.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockDemand;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Measure for priority-weighted total demand. Good solutions will have a small total value, good moves will decrease the value.
 */
public class UncoveredPriorityScoreMeasure extends AbstractMeasure {

	public static final TypedKey<Double> KEY = TypedKey.doubleKey("uncovered priority score");

	/**
	 * Kept so that evaluate can enumerate the blocks of the problem.
	 */
	public final YcBalancerProblemData _problemData;

	public UncoveredPriorityScoreMeasure(YcBalancerProblemData inData) {
		super(KEY, MeasureType.DOUBLE);
		_problemData = inData;
		setLowerBound(0.0d);
		// The floor of 1.0 keeps the range nonzero when there is no priority score: a total of 0
		// still gives an upper bound of 1.0.
		setUpperBound(Math.max(inData.getModel().getDemandValues().getTotalPriorityScore(), 1.0));
	}

	@Override
	public double evaluate(Solution inSolution) {
		YcBalancerResults results = (YcBalancerResults) inSolution.getResults();
		double priorityScoreDeficit = 0.0d;
		for (IYcBalancerBlock block : _problemData.getBlocks()) {
			IBlockCoverage coverage = results.getCoverage(block);
			IBlockDemand blockDemand = coverage.getBlockDemand();
			for (DemandTimeFrame timeFrame : DemandTimeFrame.VALUES) {
				double demand = blockDemand.getDemand(timeFrame.ordinal());
				// Frames with zero demand are skipped, which also keeps the division below from
				// dividing by zero.
				if (demand != 0.0d) {
					// the demand's priority score is scaled by the demand deficit ratio for the time frame
					double priorityScore = blockDemand.getPriorityScore(timeFrame.ordinal());
					// Example: a deficit of 5 against a demand of 10 gives 0.5, so a priority
					// score of 20 adds 10.
					double coverageRatio = coverage.getDeficit(timeFrame.ordinal()) / demand;
					priorityScoreDeficit += (priorityScore * coverageRatio);
				}
			}
		}
		return priorityScoreDeficit;
	}
}
