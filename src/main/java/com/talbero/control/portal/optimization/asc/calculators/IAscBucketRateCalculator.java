package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;

/**
 * Bounds and penalties on how many moves of each category may be done in a time bucket.
 */
public interface IAscBucketRateCalculator extends IAscCalculator {

    /**
     * Evaluates to "IAscBucketRateCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IAscBucketRateCalculator.class.getSimpleName();

    /**
     * Returns the least number of moves of the category to be done in the bucket.
     */
    int getRateLowerBound(IAscTimeBucket inBucket, IAscMoveCategory inCategory);

    /**
     * Returns the most moves of the category that may be done in the bucket.
     */
    int getRateUpperBound(IAscTimeBucket inBucket, IAscMoveCategory inCategory);

    /**
     * Returns the most moves of all categories that may be done in the bucket.
     */
    int getMaxRateForBucket(IAscTimeBucket inBucket);

    /**
     * Returns how many moves the given move counts as.
     */
    int getMoveCountWeight(IAscMove inMove);

    /**
     * Returns the penalty for going above the upper bound.
     */
    Number getUpperBoundPenalty(IAscTimeBucket inBucket, IAscMoveCategory inCategory);

    /**
     * Returns the penalty for staying below the lower bound.
     */
    Number getLowerBoundPenalty(IAscTimeBucket inBucket, IAscMoveCategory inCategory);

}
