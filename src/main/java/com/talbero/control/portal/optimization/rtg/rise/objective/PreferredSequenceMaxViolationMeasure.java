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
 * Measures the <b>maximum</b> number of moves in a preferred sequence which are handled other than
 * the preference indicates. Each crane performs the moves as ordered in {@link PreferredSequence},
 * and the largest number of out of order moves for a crane determines the value.
 *
 */
public class PreferredSequenceMaxViolationMeasure extends AbstractMeasure {

  /**
   * Only the index of this sequence is used in evaluate. It must match the sequence's position in
   * the problem data, or another sequence's metrics are read.
   */
  private final PreferredSequence _preferredSequence;

  /**
   * Builds a unique {@link TypedKey} for this measure using the name of
   * <code>inPreferredSequence</code>.
   */
  static final TypedKey<Integer> createKey(PreferredSequence inPreferredSequence) {
    // The key text includes the sequence name, so measures for differently named sequences get
    // different keys.
    return TypedKey.integerKey("max sequence violation - " + inPreferredSequence.getName());
  }

  /**
   * Constructor library calls to build this measure for the given {@link YardCraneProblemData}.
   * <code>inPreferredSequence</code> <i>must</i> be the one stored in problem data at
   * {@link YardCraneProblemData#getPreferredSequences()}, indexed according to
   * {@link PreferredSequence#getName()}.
   */
  public PreferredSequenceMaxViolationMeasure(YardCraneProblemData inProblemData,
      PreferredSequence inPreferredSequence) {
    super(createKey(inPreferredSequence), MeasureType.INTEGER_EXACT);
    _preferredSequence = inPreferredSequence;
    // These bounds are fixed at 0 to 7. They do not depend on inProblemData or on how many jobs
    // the sequence includes.
    setLowerBound(0);
    setUpperBound(7);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double evaluate(Solution inSolution) {
    YardCraneResults results = (YardCraneResults) inSolution.getResults();
    results.getMaxAssignedTimeSlot();
    // Metrics are looked up by the sequence's index, not by its name. The value is the largest
    // out-of-order count over all cranes.
    SequenceMetrics sequenceMetrics = results.getSequenceMetrics(_preferredSequence.getIndex());
    return sequenceMetrics.getMaxSequenceViolation();
  }
}
