package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * A comparator to compare two dates, represented as Longs, within some acceptable tolerance. Compare returns 0 if the difference between two dates is not
 * more than the equivalence threshold.
 */
public class FuzzyLongDateComparator
    implements Comparator<Long> {

  /**
   * Tolerance in milliseconds, inclusive; never negative.
   */
  final long _equivalenceMillis;

  public FuzzyLongDateComparator(long inEquivalenceMillis) {
    super();
    Preconditions.checkArgument(inEquivalenceMillis >= 0L);
    _equivalenceMillis = inEquivalenceMillis;
  }

  public FuzzyLongDateComparator(long inTime, TimeUnit inTimeUnit) {
    this(inTimeUnit.toMillis(inTime));
  }

  @Override
  public int compare(Long inDateOne, Long inDateTwo) {
    // Both arguments are unboxed here, so a null throws NullPointerException. With a tolerance of
    // 1, values 1 and 2 are equal but 1 and 3 are not.
    if (Math.abs(inDateOne - inDateTwo) <= _equivalenceMillis) {
      return 0;
    }
    // Outside the tolerance, the smaller value sorts first.
    return inDateOne.compareTo(inDateTwo);
  }
}
