package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.soln.SequenceMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Counts the number of times a preferred sequence was violated in the solution.
 *
 */
public class PreferredSequenceViolationCountMeasure extends AbstractMeasure {
  
  /**
   * Evaluate uses this sequence's index to find its metrics in the results.
   */
  final PreferredSequence _preferredSequence;

  /**
   * Builds a unique {@link TypedKey} for this measure using the name of
   * <code>inPreferredSequence</code>.
   */
  static final TypedKey<Integer> createKey(PreferredSequence inPreferredSequence) {
    // The key text includes the sequence name, so each named sequence gets its own measure key.
    return TypedKey.integerKey("sequence violation count - " + inPreferredSequence.getName());
  }

  /**
   * Constructor library calls to build this measure for the given {@link YardCraneProblemData}.
   * <code>inPreferredSequence</code> <i>must</i> be the one stored in problem data at
   * {@link YardCraneProblemData#getPreferredSequences()}, indexed according to
   * {@link PreferredSequence#getName()}.
   */
  public PreferredSequenceViolationCountMeasure(YardCraneProblemData inProblemData,
      PreferredSequence inPreferredSequence) {
    super(createKey(inPreferredSequence), MeasureType.INTEGER_EXACT);
    _preferredSequence = inPreferredSequence;

    // Initialize measure bounds
    int includedCount = _preferredSequence.getIncludedJobs().length;
    // With no included jobs the suite expects the value to stay 0. An upper bound of 1 keeps the
    // range from collapsing to the single point 0.
    if (includedCount == 0) {
      // Nothing to prescribe => a "violation" is absolutely not possible
      setLowerBound(0);
      setUpperBound(1);
    } else {
      // Lower bound is when all moves are handled in prescribed sequence
      setLowerBound(0);
      // Upper bound is when number of violations is largest possible
      setUpperBound(includedCount);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double evaluate(Solution inSolution) {
    YardCraneResults results = (YardCraneResults) inSolution.getResults();
    SequenceMetrics sequenceMetrics = results.getSequenceMetrics(_preferredSequence.getIndex());
    // The maximum slot is 0-indexed, so adding 1 gives the number of slots used. Example: a
    // maximum slot of 2 passes 3.
    int lastTimeSlot = results.getMaxAssignedTimeSlot();
    return sequenceMetrics.countSequenceViolations(lastTimeSlot + 1);
  }
}
