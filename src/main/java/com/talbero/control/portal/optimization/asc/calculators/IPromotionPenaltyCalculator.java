package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

/**
 * Penalties for doing moves earlier than their own time bucket.
 */
public interface IPromotionPenaltyCalculator extends IAscCalculator {

    /**
     * Evaluates to "IPromotionPenaltyCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IPromotionPenaltyCalculator.class.getSimpleName();

    /**
     * Returns the penalty for doing the candidate move in the given bucket.
     */
    int getCandidateMoveBucketPenalty(IAscMove inMove, IAscTimeBucket inBucket);

    /**
     * Returns the penalty for promoting the far-ahead move.
     */
    int getFarAheadMovePromotionPenalty(IAscMove inMove);

}
