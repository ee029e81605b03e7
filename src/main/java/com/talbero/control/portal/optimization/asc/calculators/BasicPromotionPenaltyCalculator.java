package com.talbero.control.portal.optimization.asc.calculators;

import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

/**
 * Basic Promotion Penalty calculator: provides the configured promotion penalties per move category, falling back
 * to penalties based on the move purpose.
 */
public class BasicPromotionPenaltyCalculator
        extends AbstractAscCalculator
        implements IPromotionPenaltyCalculator {

    @Override
    public void setAscConfigProvider(IAscConfigurationProvider inConfigProvider) {
        super.setAscConfigProvider(inConfigProvider);
        // Rows are move-category name keys and columns are penalty names; a missing cell yields
        // null.
        _penalties = inConfigProvider.getPromotionPenalties();
    }

    @Override
    public int getCandidateMoveBucketPenalty( IAscMove inMove, IAscTimeBucket inBucket ) {
        Number penalty = findPenaltyInTable(inMove, inBucket);
        if (penalty != null) {
            return penalty.intValue();
        }
        return isCandidateMovePromotable( inMove ) ? 0 : getDefaultPromotionPenalty();
    }

    protected Number findPenaltyInTable(IAscMove inMove, IAscTimeBucket inBucket) {
        IAscTimeBucket currentBucket = inMove.getCurrentBucket();
        String category = inMove.getMoveCategory().getNameKey();
        // Far-ahead is checked first, so such a move gets that penalty even when the target bucket
        // is later. Next, a later target counts as demotion and an earlier one as promotion.
        if (currentBucket.isFarAhead()) {
            return _penalties.get(category, "FAR_AHEAD_PROMOTION_PENALTY");
        }
        if (currentBucket.isBefore(inBucket)) {
            return _penalties.get(category, "DEMOTION_PENALTY");
        }
        if (inBucket.isBefore(currentBucket)) {
            return _penalties.get(category, "PROMOTION_PENALTY");
        }
        return null;
    }

    @Override
    public int getFarAheadMovePromotionPenalty( IAscMove inMove ) {
        String category = inMove.getMoveCategory().getNameKey();
        Number penalty = _penalties.get(category, "FAR_AHEAD_PROMOTION_PENALTY");
        if (penalty != null) {
            return penalty.intValue();
        }
        // Unlike candidate moves, REHANDLE is also promotable here.
        return isFarAheadMovePromotable( inMove ) ? 0 : getDefaultPromotionPenalty();
    }

    /**
     * Determines if a candidate move is promotable, based on its move purpose.
     */
    protected boolean isCandidateMovePromotable( IAscMove inMove ) {
        WaMovePurposeEnum movePurpose = inMove.getMovePurpose();
        return WaMovePurposeEnum.HOUSEKEEPING.equals( movePurpose ) ||
               WaMovePurposeEnum.PREPOSITION.equals( movePurpose );
    }

    /**
     * Determines if a far-ahead move is promotable, based on its move purpose.
     */
    protected boolean isFarAheadMovePromotable( IAscMove inMove ) {
        WaMovePurposeEnum movePurpose = inMove.getMovePurpose();
        return WaMovePurposeEnum.HOUSEKEEPING.equals( movePurpose ) ||
               WaMovePurposeEnum.REHANDLE.equals( movePurpose ) ||
               WaMovePurposeEnum.PREPOSITION.equals( movePurpose );
    }

    /**
     * Default penalty for promoting a non-promotable move without a configured penalty.
     */
    public int getDefaultPromotionPenalty() { return _defaultPenalty; }

    /**
     * Sets the default penalty for promoting a non-promotable move without a configured penalty.
     */
    public void setDefaultPromtionPenalty( int inPenalty ) { _defaultPenalty = inPenalty; }

    /**
     * 4 applies until setDefaultPromtionPenalty is called.
     */
    private int _defaultPenalty = 4;
    protected Table<String, String, Number> _penalties;
}
