package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.PrioritySet;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Counts the number of assigned moves which are included in the given {@link PrioritySet}.
 *
 */
public class PrioritySetAssignedCountMeasure extends AbstractMeasure {
  
  /**
   * The set supplies both the key name and the count of included assigned jobs.
   */
  final PrioritySet _prioritySet;

  /**
   * Returns the count of assigned moves included in {@link PrioritySet}. Uses the assignments in the
   * {@link CraneAssignmentDv} at the first position of the solution's decision state.
   * <p>
   * <b>WARNING:</b> Assumes that included moves have already been identified by
   * {@link PrioritySet#findAndSetIncludedMoves(java.util.List, YardCraneProblemData)}.
   */
  @Override
  public double evaluate(Solution inSolution) {
    // Only the first entry of the decision state is read, and it must be a CraneAssignmentDv or
    // the cast throws.
    CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
    return _prioritySet.countAssignedJobsIncluded(dv);
  }

  /**
   * Constructor library calls to build this measure for the given {@link PrioritySet} and
   * {@link YardCraneProblemData}. <code>inProblemData</code> should be for the model instance in
   * which <code>inPrioritySet</code> was found.
   */
  public PrioritySetAssignedCountMeasure(PrioritySet inPrioritySet, YardCraneProblemData inProblemData) {
    super(createKey(inPrioritySet), MeasureType.INTEGER_EXACT);
    _prioritySet = inPrioritySet;
    
    // At most every job is assigned
    int upperBound = inProblemData.getJobCount();
    
    // At least no job is assigned
    int lowerBound = 0;
    
    // Alter bounds according to the move count
    setLowerBound(lowerBound);
    setUpperBound(upperBound);
  }

  /**
   * Base {@link TypedKey} for {@link PrioritySetAssignedCountMeasure} instances.
   */
  protected static final TypedKey<Integer> createKey(PrioritySet inPrioritySet) {
    // The key text includes the set name, so differently named sets get distinct measure keys.
    return TypedKey.integerKey("number of assigned moves - " + inPrioritySet.getName());
  }
}
