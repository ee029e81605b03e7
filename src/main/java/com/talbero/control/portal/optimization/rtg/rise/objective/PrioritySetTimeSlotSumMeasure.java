/*
 * Scores one priority set by the sum of the time slots its moves occupy in a crane assignment,
 * with bounds estimated from the job and crane counts. The constructor fixes the lower bound at 0
 * and the upper bound at an even-spread estimate. evaluate takes the solution's first decision
 * state as the crane assignment and hands it to the priority set to sum.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.PrioritySet;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

public class PrioritySetTimeSlotSumMeasure extends AbstractMeasure {
  /**
   * Only evaluate uses this; the bounds depend on the problem data alone, so sets with different
   * membership get the same bounds.
   */
  final PrioritySet _prioritySet;

  public PrioritySetTimeSlotSumMeasure(PrioritySet inPrioritySet, YardCraneProblemData inProblemData) {
    super(createKey(inPrioritySet), MeasureType.INTEGER_EXACT);
    _prioritySet = inPrioritySet;

    setLowerBound(0.0);

    // Requires at least one crane, because the division and the modulo below throw
    // ArithmeticException on a zero crane count.
    int totalJobs = inProblemData.getJobCount();
    int craneCount = inProblemData.getCraneCount();

    // assume an even spread of priority moves across cranes; maximum time slot is at least 1
    int balancedJobsPerCrane = totalJobs / craneCount;

    // A crane with n jobs in slots 0 to n-1 sums to n(n-1)/2. For 5 jobs on 2 cranes, n is 2, so
    // each crane adds 1 and both add 2.
    double balancedTimeSlotSumPerCrane = (balancedJobsPerCrane - 1) * balancedJobsPerCrane / 2.0;
    double balancedLimitContribution = craneCount * balancedTimeSlotSumPerCrane;

    int remainderJobs = totalJobs % craneCount;
    // Each leftover job is counted in slot balancedJobsPerCrane. For 5 jobs on 2 cranes, 1
    // leftover adds 2, and the bound is 2 + 2 + 1 = 5.
    int remainderLimitContribution = remainderJobs * balancedJobsPerCrane;
    // The +1 keeps the upper bound above the lower bound when the sums are 0. For example, 1 job
    // on 1 crane gives 0 + 0 + 1 = 1.
    setUpperBound(balancedLimitContribution + remainderLimitContribution + 1.0);
  }

  protected static final TypedKey<Integer> createKey(PrioritySet inPrioritySet) {
    // The key text carries the set name, so two sets with the same name produce the same key text.
    return TypedKey.integerKey("sum of time slots - " + inPrioritySet.getName());
  }

  public PrioritySet getPrioritySet() {
    return _prioritySet;
  }

  @Override
  public double evaluate(Solution inSolution) {
    // Throws ClassCastException if the first decision state is not a CraneAssignmentDv.
    CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
    return _prioritySet.findSumOfTimeSlots(dv);
  }
}
