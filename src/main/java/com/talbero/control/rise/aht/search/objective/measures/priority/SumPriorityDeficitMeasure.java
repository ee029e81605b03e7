package com.talbero.control.rise.aht.search.objective.measures.priority;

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

/**
 * Sum of the deficit for this priority (demand not covered by the solution) over all queues. Only positive
 * deficits count, so a surplus on one queue does not offset a deficit on another. Higher deficit is worse.
 */
public class SumPriorityDeficitMeasure extends AbstractMeasure {
    private final IPriorityLevel _priority;

    /**
     * Queues with positive demand for this priority.
     */
    private final IExpQueue[] _queues;

    /**
     * Indexed by Queue.getIndex().
     */
    private final double[] _demand;

    static TypedKey<Double> createKey(final IPriorityLevel inPriorityLevel) {
        // The "sumDeficit-" prefix keeps this key distinct from the max measure's key for the same
        // priority.
        return TypedKey.doubleKey("sumDeficit-" + inPriorityLevel.getNameKey());
    }

    public SumPriorityDeficitMeasure(final IAhtProblemData inData, final IPriorityLevel inPriority) {
        super(createKey(inPriority), MeasureType.DOUBLE);
        _priority = inPriority;

        // The array is indexed by q.getIndex(), so every queue index must lie in 0..size-1. Queues
        // without positive demand keep 0.
        _demand = new double[inData.getQueues().size()];

        // Just copy out the demand and keep a little extra around for an easy lookup later, since we iterate multiple
        // times. We already know the size of the queues array.
        IDemandModel demandModel = inData.getDemandModel();
        List<IExpQueue> queues = Lists.newArrayList();
        for (final IExpQueue q : inData.getQueues()) {
            double d = demandModel.getDemand(q, inPriority);
            // Only queues with positive demand are kept, so evaluate never visits the others.
            if (d > 0) {
                _demand[q.getIndex()] = d;
                queues.add(q);
            }
        }
        _queues = queues.toArray(new IExpQueue[queues.size()]);

        // The upper bound is total demand, the sum when nothing is covered, but at least 1. For
        // example, demands 3 and 7 give 10.
        setUpperBound(Math.max(Arrays.stream(_demand).sum(), 1.0));
        setLowerBound(0.0);
    }


    @Override
    public double evaluate(final Solution inSolution) {
        IAhtResults results = (IAhtResults) inSolution.getResults();
        double deficitSum = 0.0;

        for (final IExpQueue q : _queues) {
            final double deficit = _demand[q.getIndex()] - results.getCoverage(q, _priority);
            // For example, demand 5 with coverage 7 gives -2, which is ignored, while demand 4
            // with coverage 1 adds 3.
            if (deficit > 0) {
                deficitSum += deficit;
            }
        }

        return deficitSum;
    }
}
