/*
 * Promotion penalty calculator that charges nothing: both the candidate move bucket penalty and
 * the far-ahead promotion penalty are zero for every move and bucket.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

public class ZeroPromotionPenaltyCalculator extends AbstractAscCalculator implements IPromotionPenaltyCalculator {
  @Override
  public int getCandidateMoveBucketPenalty(IAscMove inMove, IAscTimeBucket inBucket) {
    return 0;
  }

  @Override
  public int getFarAheadMovePromotionPenalty(IAscMove inMove) {
    return 0;
  }
}
