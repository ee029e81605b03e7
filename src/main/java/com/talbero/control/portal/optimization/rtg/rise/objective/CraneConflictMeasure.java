package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.measure.AbstractMeasure;
import com.talbero.optimization.rise.objective.measure.MeasureType;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Indicator function for whether there exists any crane resource conflict, as defined by
 * {@link YardCraneResults#hasCraneConflicts()}.
 *
 */
public class CraneConflictMeasure extends AbstractMeasure {
  
  /**
   * {@link TypedKey} identifying this measure.
   */
  public static final TypedKey<Boolean> KEY = TypedKey.booleanKey("crane conflict");

  /**
   * Creates a boolean measure keyed by {@link #KEY}.
   */
  public CraneConflictMeasure() {
    // The BOOLEAN type matches the two values evaluate returns, 1.0 for a conflict and 0.0 for
    // none.
    super(KEY, MeasureType.BOOLEAN);
  }

  /**
   * Returns 1 if a crane conflict exists for the given {@link Solution}. Returns 0 otherwise.
   */
  @Override
  public double evaluate(Solution inSolution) {
    // The cast assumes every solution scored here carries YardCraneResults; any other results type
    // throws ClassCastException.
    YardCraneResults results = (YardCraneResults) inSolution.getResults();
    return results.hasCraneConflicts()
        ? 1.0
        : 0.0;
  }
}
