package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A comparator to compare two dates within some acceptable tolerance. Compare returns 0 if the difference between two dates is not more than the
 * equivalence threshold. Null dates sort after non-null dates.
 */
public class FuzzyDateComparator
    implements Comparator<Date> {

  /**
   * Tolerance in milliseconds, inclusive: dates this far apart or less compare as equal.
   */
  final long _equivalenceMillis;

  public FuzzyDateComparator(long inEquivalenceMillis) {
    super();
    // A negative tolerance fails with IllegalArgumentException; zero gives an exact comparison.
    Preconditions.checkArgument(inEquivalenceMillis >= 0L);
    _equivalenceMillis = inEquivalenceMillis;
  }

  public FuzzyDateComparator(long inTime, TimeUnit inTimeUnit) {
    this(inTimeUnit.toMillis(inTime));
  }

  @Override
  public int compare(Date inDateOne, Date inDateTwo) {
    // Two nulls are equal, and a single null sorts after any date.
    if (inDateOne == null && inDateTwo == null) {
      return 0;
    }
    if (inDateOne == null) {
      return 1;
    }
    if (inDateTwo == null) {
      return -1;
    }
    // Inclusive bound, e.g. with 1000 ms, dates 900 ms or 1000 ms apart return 0, but 1001 ms
    // apart do not.
    if (Math.abs(inDateOne.getTime() - inDateTwo.getTime()) <= _equivalenceMillis) {
      return 0;
    }
    // Outside the tolerance, the earlier date sorts first.
    return inDateOne.compareTo(inDateTwo);
  }
}
