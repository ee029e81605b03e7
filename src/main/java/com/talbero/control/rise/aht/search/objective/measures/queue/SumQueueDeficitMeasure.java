/*
 * Scores one queue by how much of its demand a solution leaves uncovered, summed over priority
 * levels. The constructor reads the queue's demand at each priority level from the demand model
 * and keeps only the levels with positive demand. It also fixes the measure's bounds. evaluate
 * compares each kept level's demand with the coverage the solution's results report and adds up
 * the shortfalls.
 */
package com.talbero.control.rise.aht.search.objective.measures.queue;

import com.google.common.collect.Lists;
import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IDemandModel;
import com.talbero.control.rise.aht.model.IExpQueue;
import com.talbero.control.rise.aht.model.IPriorityLevel;
import com.talbero.control.rise.aht.search.results.IAhtResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Arrays;
import java.util.List;

public class SumQueueDeficitMeasure extends AbstractMeasure {

	private final IExpQueue _queue;
	private final IPriorityLevel[] _levels;
	/**
	 * Indexed by priority level index; it holds zero for any level whose demand is not positive.
	 */
	private final double[] _demand;

	/**
	 * The key is built from the queue's name key, so each queue gets its own measure entry.
	 */
	static TypedKey<Double> createKey(IExpQueue inQueue) {
		return TypedKey.doubleKey("sumDeficit-" + inQueue.getNameKey());
	}

	public SumQueueDeficitMeasure(IAhtProblemData inData, IExpQueue inQueue) {
		super(createKey(inQueue), MeasureType.DOUBLE);
		_queue = inQueue;

		_demand = new double[inData.getPriorityLevels().size()];
		IDemandModel demandModel = inData.getDemandModel();
		List<IPriorityLevel> priorityLevels = Lists.newArrayList();
		for (IPriorityLevel p : inData.getPriorityLevels()) {
			double d = demandModel.getDemand(_queue, p);
			// Levels with zero or negative demand are left out of _levels, so evaluate never
			// visits them.
			if (d > 0) {
				_demand[p.getIndex()] = d;
				priorityLevels.add(p);
			}
		}

		_levels = priorityLevels.toArray(new IPriorityLevel[priorityLevels.size()]);

		// The upper bound is the total demand, floored at 1.0 so a queue with no demand still has
		// a non-empty range. For example, demands 2 and 3 give 5, while demands 0.4 and 0.3 give
		// 1.0.
		setUpperBound(Math.max(Arrays.stream(_demand).sum(), 1.0));
		setLowerBound(0.0);
	}

	public double evaluate(Solution inSolution) {
		IAhtResults results = (IAhtResults) inSolution.getResults();

		double deficitSum = 0.0;
		for (IPriorityLevel p : _levels) {
			double deficit = _demand[p.getIndex()] - results.getCoverage(_queue, p);
			// Surplus at one level never offsets a shortfall at another. Demand 3 with coverage 1
			// adds 2, and demand 2 with coverage 4 adds nothing, so the sum is 2.
			if (deficit > 0) {
				deficitSum += deficit;
			}
		}

		return deficitSum;
	}
}
