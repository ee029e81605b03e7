package com.talbero.control.rise.aht.search.objective.measures.distance;

import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IDispatchAction;
import com.talbero.control.rise.aht.model.IDistanceProvider;
import com.talbero.control.rise.aht.model.IExpWorker;
import com.talbero.control.rise.aht.search.dv.AhtActionsDv;
import com.talbero.control.rise.aht.search.results.IAhtResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.List;

/**
 * Sum of proposed travel from workers to their actions. This measure normalizes the summed travel
 * by the maximum distance times the total number of actions.
 */
public class SumDistanceMeasure  extends AbstractMeasure {
    public static final TypedKey<Double> KEY = TypedKey.doubleKey("sumDistance");

    final IDistanceProvider _distanceProvider;

    public SumDistanceMeasure(final IAhtProblemData inData) {
        super(KEY, MeasureType.DOUBLE);
        _distanceProvider = inData.getDistanceProvider();
    }

    @Override
    public double evaluate(final Solution inSolution) {
        IAhtResults results = (IAhtResults) inSolution.getResults();
        int totalActions = results.getTotalActionCount();
        // With no actions the measure is 0, which keeps the division below away from a zero
        // denominator.
        if (totalActions == 0) {
            return 0.0;
        }
        int driveSum = 0;
        // Sum the distances from each worker to each of its actions
        for (final DecisionVariable dv : inSolution.getDecisionState().array()) {
            driveSum += getDistanceSum((AhtActionsDv) dv);
        }
        // For example, distances 20, 30 and 50 over 3 actions with a max distance of 100 give 100
        // / 300 ≈ 0.33. The result stays at most 1 while no single distance exceeds the max
        // distance.
        return (double) driveSum / (_distanceProvider.getMaxDistance() * totalActions);
    }

    /**
     * Sum of distances from the worker to each action of this decision variable.
     */
    int getDistanceSum(final AhtActionsDv inDv) {
        List<IDispatchAction> actions = inDv.getActions();
        int actionCount = actions.size();
        // An empty variable adds 0 here, unlike the -1 used by the max measure.
        if (actionCount == 0) {
            return 0;
        }
        // This gives the same result as the loop below for one action, without iterating.
        if (actionCount == 1) {
            // Expected common case
            return _distanceProvider.getDistance(inDv.getWorker(), actions.get(0));
        }

        IExpWorker worker = inDv.getWorker();
        int sum = 0;
        for (final IDispatchAction action : inDv.getActions()) {
            sum += _distanceProvider.getDistance(worker, action);
        }
        return sum;
    }
}
