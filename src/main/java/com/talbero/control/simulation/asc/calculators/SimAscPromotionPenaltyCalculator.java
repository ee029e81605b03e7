/*
 * Picks a promotion or demotion penalty for a move by comparing the move's target bucket with the
 * given bucket. It reads the value from the inherited penalty table, keyed by the move category's
 * name key.
 */
package com.talbero.control.simulation.asc.calculators;

import com.talbero.control.portal.optimization.asc.calculators.BasicPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

public class SimAscPromotionPenaltyCalculator extends BasicPromotionPenaltyCalculator {

   // -----------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
	@Override
   protected Number findPenaltyInTable(IAscMove inMove, IAscTimeBucket inBucket) {
      IAscTimeBucket currentBucket = inMove.getTargetBucket();
      String category = inMove.getMoveCategory().getNameKey();

      // The far-ahead test comes first, so a far-ahead target gets that penalty however it
      // compares with inBucket.
      if (currentBucket.isFarAhead()) {
         return _penalties.get(category, "FAR_AHEAD_PROMOTION_PENALTY");
      } else if (currentBucket.isBefore(inBucket)) {
         return _penalties.get(category, "DEMOTION_PENALTY");
      } else if (inBucket.isBefore(currentBucket)) {
         return _penalties.get(category, "PROMOTION_PENALTY");
      }

      // If neither bucket is before the other, no penalty is returned.
      return null; 
   }   
   

}
