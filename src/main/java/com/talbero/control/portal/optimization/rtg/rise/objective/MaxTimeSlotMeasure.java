package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Suggests the maximum time slot to which any move is assigned. The value of the measure is the
 * same as {@link YardCraneResults#getMaxAssignedTimeSlot()}. The measure's bounds are set to match
 * what is possible by the problem data.
 *
 */
public class MaxTimeSlotMeasure extends AbstractMeasure {

  /**
   * {@link TypedKey} identifying this measure.
   */
  public static final TypedKey<Integer> KEY = TypedKey.integerKey("max assigned time slot");

  /**
   * Constructor library calls to build this measure for the given {@link YardCraneProblemData}.
   */
  public MaxTimeSlotMeasure(YardCraneProblemData inProblemData) {
    // Time slots are 0-indexed, so both bounds below are slot numbers rather than job counts.
    super(KEY, MeasureType.INTEGER_EXACT);
    
    // Establish lower and upper bounds, which depends upon the ratio of jobs to cranes
    final int upperBound;
    int lowerBound;
    
    // Only one job or only 1 crane
    if (inProblemData.getJobCount() == 1 || inProblemData.getCraneCount() == 1) {
      // Example: 3 jobs on a single crane fill slots 0 to 2, giving a lower bound of 2 and an
      // upper bound of 3.
      upperBound = inProblemData.getJobCount();
      lowerBound = inProblemData.getJobCount() - 1;
    } else {
      upperBound = inProblemData.getJobCount() - 1;
      
      // Total jobs splits evenly amongst the allocated cranes + 1 extra if an uneven split
      lowerBound = (inProblemData.getJobCount() + inProblemData.getCraneCount() - 1 ) / inProblemData.getCraneCount();
      // Since max time slot is 0 indexed, one less than discounted job count
      --lowerBound;
    }
    
    setUpperBound(upperBound);
    setLowerBound(lowerBound);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double evaluate(Solution inSolution) {
    // The cast assumes the solution carries YardCraneResults.
    YardCraneResults results = (YardCraneResults) inSolution.getResults();
    return results.getMaxAssignedTimeSlot();
  }
}
