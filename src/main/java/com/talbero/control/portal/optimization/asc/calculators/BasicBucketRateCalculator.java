/*
 * Rate bounds and penalties for time buckets, where any value stored on the bucket takes
 * precedence over the inherited unbounded behaviour. Penalties come from a table in the
 * configuration provider, keyed by category name key and penalty kind. When the table has no
 * entry, a default of 10 is used. setAscConfigProvider must run before either penalty getter,
 * because it fills the penalty table.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;

public class BasicBucketRateCalculator extends UnboundedRateCalculator {

  /**
   * Rows are category name keys and columns are penalty kinds such as UPPER_BOUND_PENALTY. The
   * field stays null until setAscConfigProvider runs.
   */
  private Table<String, String, Number> _ratePenalties;

  @Override
  public void setAscConfigProvider(IAscConfigurationProvider inConfigProvider) {
    super.setAscConfigProvider(inConfigProvider);
    _ratePenalties = inConfigProvider.getRatePenalties();
  }

  @Override
  public int getRateLowerBound(IAscTimeBucket inBucket, IAscMoveCategory inCategory) {
    final Number n = inBucket.getRateLowerBound(inCategory);
    // A bucket value wins over the parent's result. intValue truncates it, so a bound of 4.7
    // becomes 4, and a null bound falls through to UnboundedRateCalculator.
    return n != null ? n.intValue() : super.getRateLowerBound(inBucket, inCategory);
  }

  @Override
  public int getRateUpperBound(IAscTimeBucket inBucket, IAscMoveCategory inCategory) {
    final Number n = inBucket.getRateUpperBound(inCategory);
    return n != null ? n.intValue() : super.getRateUpperBound(inBucket, inCategory);
  }

  @Override
  public int getMaxRateForBucket(IAscTimeBucket inBucket) {
    final Number n = inBucket.getMaxRate();
    return n != null ? n.intValue() : super.getMaxRateForBucket(inBucket);
  }

  @Override
  public Number getUpperBoundPenalty(IAscTimeBucket inBucket, IAscMoveCategory inCategory) {
    final String categoryName = inCategory.getNameKey();
    // Looks up the category's row in the UPPER_BOUND_PENALTY column. A missing row or column gives
    // null, which selects the default.
    final Number penalty = _ratePenalties.get(categoryName, "UPPER_BOUND_PENALTY");

    return penalty == null ? getDefaultUpperBoundPenalty() : penalty;
  }

  @Override
  public Number getLowerBoundPenalty(IAscTimeBucket inBucket, IAscMoveCategory inCategory) {
    final String categoryName = inCategory.getNameKey();
    final Number penalty = _ratePenalties.get(categoryName, "LOWER_BOUND_PENALTY");

    return penalty == null ? getDefaultLowerBoundPenalty() : penalty;
  }

  /**
   * Subclasses can override the fallback values; both currently return 10.
   */
  protected Number getDefaultUpperBoundPenalty() {
    return 10;
  }

  protected Number getDefaultLowerBoundPenalty() {
    return 10;
  }
}
