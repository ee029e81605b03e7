/*
 * Defines the contract for a time range in the ASC cycle: its horizon flags, the moves it holds, a
 * mutator view, date checks, and per-category rate bounds with an overall maximum. Three shared
 * Guava predicates each wrap one horizon flag so collections of buckets can be filtered by
 * horizon.
 */
package com.talbero.control.portal.optimization.asc.snapshot.bucket;

import com.google.common.base.Predicate;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.ITimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Ranges of time used to define opportunities in the ASC cycle.
 *
 */
public interface IAscTimeBucket extends ITimeBucket, IOptionalProperties {
  /**
   * Each predicate only delegates to the matching is method, so a bucket whose horizon is none of
   * the three passes none of them.
   */
  public static final Predicate<IAscTimeBucket> IMMINENT_PREDICATE = new Predicate<IAscTimeBucket>() {
    @Override
    public boolean apply(IAscTimeBucket inBucket) {
      return inBucket.isImminent();
    }
  };
  public static final Predicate<IAscTimeBucket> CANDIDATE_PREDICATE = new Predicate<IAscTimeBucket>() {
    @Override
    public boolean apply(IAscTimeBucket inBucket) {
      return inBucket.isCandidate();
    }
  };

  public static final Predicate<IAscTimeBucket> FAR_AHEAD_PREDICATE = new Predicate<IAscTimeBucket>() {
    @Override
    public boolean apply(IAscTimeBucket inBucket) {
      return inBucket.isFarAhead();
    }
  };

  boolean isImminent();

  boolean isCandidate();

  boolean isFarAhead();

  ControlAscTimeHorizonEnum getHorizonEnum();

  Collection<IAscMove> getMoves();

  IAscTimeBucketMutator getMutator();

  boolean containsDate(Date inDate);

  boolean isBefore(IAscTimeBucket inOtherBucket);

  /**
   * The set form replaces a category's bound while the increment form adds to it.
   */
  void setRateUpperBound(IAscMoveCategory inCategory, Number inNumber);

  void incrementRateUpperBound(IAscMoveCategory inCategory, Number inNumber);

  void setRateLowerBound(IAscMoveCategory inCategory, Number inNumber);

  void incrementRateLowerBound(IAscMoveCategory inCategory, Number inNumber);

  void setMaxRate(Number inMaxRate);

  /**
   * Null means no bound has been recorded for the category.
   */
  @Nullable
  Number getRateUpperBound(IAscMoveCategory inCategory);

  @Nullable
  Number getRateLowerBound(IAscMoveCategory inCategory);

  @Nullable
  Number getMaxRate();
}
