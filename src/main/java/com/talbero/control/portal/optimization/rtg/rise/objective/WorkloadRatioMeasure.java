/*
 * Scores a solution by the share of crane time slots left unused, from 0 to 1. It divides the free
 * slots by all crane slots up to the latest assigned slot. The crane count is fixed when the
 * measure is built; each evaluation reads the assignment variable and the results.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class WorkloadRatioMeasure extends AbstractMeasure {

    public static final TypedKey<Double> KEY = TypedKey.doubleKey("workload ratio");

    /**
     * Read once from the problem data, so later changes to the crane count are not seen by
     * evaluate.
     */
    final int _craneCount;

    public WorkloadRatioMeasure(YardCraneProblemData inProblemData) {
        super(KEY, MeasureType.DOUBLE);
        _craneCount = inProblemData.getCraneCount();
        setLowerBound(0);
        setUpperBound(1);
    }

    @Override
    public double evaluate(Solution inSolution) {
        // This relies on the first decision variable of the solution being the crane assignment.
        CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
        // With nothing assigned, the score is 0 and the results are not read.
        if (dv.getAssignedCount() == 0) return 0;
        YardCraneResults results = (YardCraneResults) inSolution.getResults();
        int maxTimeSlot = results.getMaxAssignedTimeSlot() + 1;
        int availableTimeSlots = maxTimeSlot * _craneCount;
        // Example: latest assigned slot 2 gives 3 slots; 2 cranes give 6 crane slots; 4
        // assignments give (6 - 4) / 6 ≈ 0.333.
        return (double) (availableTimeSlots - dv.getAssignedCount()) / (double) availableTimeSlots;
    }
}
