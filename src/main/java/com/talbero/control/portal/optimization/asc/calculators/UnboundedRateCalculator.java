package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;

/**
 * An IAscBucketRateCalculator which imposes no lower bounds and no penalties on upper or lower
 * bounds. The upper bound is the number of moves in the model, so it never limits the rate.
 */
public class UnboundedRateCalculator extends AbstractAscCalculator implements IAscBucketRateCalculator {

  private int _upperBound;

  @Override
  public void setAscModel(IAscModel inModel) {
    super.setAscModel(inModel);
    // No bucket can hold more moves than the model contains, so this bound never restricts the
    // rate. An empty model gives 0.
    _upperBound = inModel.getMoves().size();
  }

  @Override
  public int getRateLowerBound(IAscTimeBucket inBucket, IAscMoveCategory inCategory) {
    return 0;
  }

  @Override
  public int getRateUpperBound(IAscTimeBucket inBucket, IAscMoveCategory inCategory) {
    return _upperBound;
  }

  @Override
  public int getMaxRateForBucket(IAscTimeBucket inBucket) {
    return _upperBound;
  }

  @Override
  public int getMoveCountWeight(IAscMove inMove) {
    // Imminent moves weigh 0, so they do not count toward bucket rates; every other move counts as
    // 1.
    return inMove.isImminent() ? 0 : 1;
  }

  @Override
  public Number getUpperBoundPenalty(IAscTimeBucket inBucket, IAscMoveCategory inCategory) {
    return 0;
  }

  @Override
  public Number getLowerBoundPenalty(IAscTimeBucket inBucket, IAscMoveCategory inCategory) {
    return 0;
  }
}
