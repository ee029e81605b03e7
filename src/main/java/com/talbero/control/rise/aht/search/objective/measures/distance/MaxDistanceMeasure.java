package com.talbero.control.rise.aht.search.objective.measures.distance;

import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IDispatchAction;
import com.talbero.control.rise.aht.model.IDistanceProvider;
import com.talbero.control.rise.aht.search.dv.AhtActionsDv;
import com.talbero.control.rise.aht.search.results.IAhtResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.List;

/**
 * Max length of proposed travel. This measure is particularly geared towards helping longer AGV vehicles do their job,
 * such as an SC to a siding or a strad to a far-flung wagon. In these cases, the length of travel is important so we
 * don't, e.g., tell an SC to drive to a far wagon, then let it get caught in deadlock because it's away from an AHT.
 * We treat each AGV in the solution independently. We divide the sum of the maximum drives by the maximum distance
 * times the number of assigned AHT.
 */
public class MaxDistanceMeasure extends AbstractMeasure {
    public static final TypedKey<Double> KEY = TypedKey.doubleKey("maxDistance");

    final IDistanceProvider _distanceProvider;

    public MaxDistanceMeasure(final IAhtProblemData inData) {
        super(KEY, MeasureType.DOUBLE);
        _distanceProvider = inData.getDistanceProvider();
    }


    @Override
    public double evaluate(final Solution inSolution) {
        IAhtResults results = (IAhtResults) inSolution.getResults();
        int ahtCount = results.getAssignedAhtCount();
        // With no assigned AHT the measure is 0, which also keeps the division below away from a
        // zero denominator.
        if (ahtCount == 0) {
            return 0.0;
        }
        int driveSum = 0;
        // For now, just pick longest distance to an action (not the whole drive due to multiple moves)
        for (final DecisionVariable dv : inSolution.getDecisionState().array()) {
            // Every decision variable must be an AhtActionsDv. A variable with no actions returns
            // -1, which is skipped so it does not lower the sum.
            int maxDrive = getMaxDrive((AhtActionsDv) dv);
            if (maxDrive > 0) {
                driveSum += maxDrive;
            }
        }
        // driveSum is cast to double so the ratio is not truncated. For example, drives of 30 and
        // 50 with a max distance of 100 and 2 AHT give 80 / 200 = 0.4.
        return (double) driveSum / (_distanceProvider.getMaxDistance() * ahtCount);
    }

    /**
     * Find the farthest drive for considered actions of this decision variable.
     */
    int getMaxDrive(final AhtActionsDv inDv) {
        // Returns -1 when there are no actions, so callers can tell an empty variable from a
        // zero-length drive.
        List<IDispatchAction> actions = inDv.getActions();
        int actionCount = actions.size();
        if (actionCount == 0) {
            return -1;
        }
        if (actionCount == 1) {
            // Expected common case
            return _distanceProvider.getDistance(inDv.getWorker(), actions.get(0));
        }

        // Starting at -1 means any distance of 0 or more replaces it.
        int max = -1;

        for (final IDispatchAction action : actions) {
            final int test = _distanceProvider.getDistance(inDv.getWorker(), action);
            if (test > max) {
                max = test;
            }
        }
        return max;
    }
}
