package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.google.common.collect.Range;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Scores each move that has a target time range and passes the predicate. A slot inside the range
 * scores 1 and an unassigned move scores 0.75. A slot at distance d from the range scores 0.5 * (7
 * - d) / 7, which reaches 0 from d = 7; d = 1 gives about 0.43.
 */
public class TargetTimeMeasure extends AbstractMeasure {

    /**
     * Indexed by position in the filtered list, not by move index. evaluate uses m.getIndex() for
     * the decision variable.
     */
    final IRtgMove[] _movesWithTargetTime;
    /**
     * Holds one entry per crane in getCranes() order: 1 when the crane has a current assignment,
     * else 0. evaluate indexes it by the assigned crane, so crane indices must follow that order.
     */
    final int[] _firstAssignableTimeslot;

    /**
     * @param inKey         the key used to lookup the evaluation result of this objective
     * @param inPredicate   selects the moves with a target time that are measured
     * @param inProblemData the overall problem data
     */
    public TargetTimeMeasure(TypedKey<Double> inKey, Predicate<IRtgMove> inPredicate, YardCraneProblemData inProblemData) {
        super(inKey, MeasureType.DOUBLE);
        _movesWithTargetTime = Arrays.stream(inProblemData.getJobs())
                .filter(jobs -> jobs.getTargetTimeRange() != null)
                .filter(inPredicate)
                .toArray(IRtgMove[]::new);
        _firstAssignableTimeslot = Arrays.stream(inProblemData.getCranes())
                .mapToInt(crane -> crane.getCurrentAssignment() == null ? 0 : 1)
                .toArray();
        setLowerBound(0.0);
        // Each move adds at most 1, so the move count bounds the sum. max keeps the bound at 1
        // when no move qualifies.
        setUpperBound(Math.max(1, _movesWithTargetTime.length));
    }

    @Override
    public double evaluate(Solution inSolution) {

        CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
        double targetTimeMeasure = 0.0;
        for (IRtgMove m : _movesWithTargetTime) {
            CraneAssignmentDv.Assignment assignment = dv.getAssignment(m.getIndex());
            int timeslot = assignment.getAssignedTimeSlot();
            if (timeslot == -1) {
                targetTimeMeasure += 0.75; // move has not been assigned.
            } else {
                Range<Integer> targetTimeRange = m.getTargetTimeRange();
                int firstAssignableTimeslot = _firstAssignableTimeslot[assignment.getAssignedCrane()];
                // When the whole range ends before the crane's first assignable slot, distance is
                // counted from that slot, so the earliest reachable slot scores 1. For example,
                // with range [0,0] on a busy crane, slot 1 scores 1 and slot 2 scores about 0.43.
                int distance = targetTimeRange.upperEndpoint() < firstAssignableTimeslot ?
                        timeslot - firstAssignableTimeslot : getDistanceFrom(timeslot, targetTimeRange);
                if (distance == 0) {
                    targetTimeMeasure += 1;
                } else {
                    targetTimeMeasure += 0.5 * Math.max(7 - distance, 0) / 7.0;
                }
            }
        }

        return targetTimeMeasure;
    }

    /**
     * Get the distance of inValue from inRange.
     * Returns inRange.lowerEndpoint - inValue if less than inRange.lowerEndpoint,
     * inValue - inRange.upperEndpoint if greater than inRange.upperEndpoint,
     * 0 otherwise
     *
     * @param inValue value to check from the given range
     * @param inRange target range
     * @return the distance as defined above.
     */
    static int getDistanceFrom(int inValue, Range<Integer> inRange) {
        if (inValue < inRange.lowerEndpoint()) {
            return inRange.lowerEndpoint() - inValue;
        } else if (inValue > inRange.upperEndpoint()) {
            return inValue - inRange.upperEndpoint();
        } else { //move is in range
            return 0;
        }
    }
}
