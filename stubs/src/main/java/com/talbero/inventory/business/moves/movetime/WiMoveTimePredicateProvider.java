/*
 * Builds query predicates on a work instruction's estimated move time, each bound taken as seconds
 * from the current clock. The horizon overloads ask for a range from zero seconds, the
 * point-of-work and work-queue overloads decide through shouldUsePushrateOffset, and any request
 * for the push-rate form throws UnsupportedOperationException.
 */
package com.talbero.inventory.business.moves.movetime;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.query.Junction;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkQueue;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

/**
 * Stand-in for the host platform's provider of move-time predicates. The push-rate offset applies only when the move-time
 * source is the global push-rate time and the point of work is a vessel one or has an inter- or intra-block push-rate
 * strategy; otherwise the estimated move time is used. The push-rate form of a predicate needs the host's query language.
 */
public class WiMoveTimePredicateProvider implements IWiMoveTimePredicateProvider {

    private static final String GLOBAL_PUSH_RATE_TIME = "GLOBAL_PUSH_RATE_TIME";

    @Override
    public boolean isMoveTimeSourceSetToGlobalPushrateTime() {
        return InventoryConfig.MOVE_TIME_SOURCE.isSetTo(GLOBAL_PUSH_RATE_TIME, ContextHelper.getThreadUserContext());
    }

    @Override
    public boolean shouldUsePushrateOffset(@Nullable final PointOfWork inPow) {
        return isMoveTimeSourceSetToGlobalPushrateTime() && inPow != null
                && (inPow.isVesselPow() || inPow.isPushRateStrategyTypeSetToInterOrIntra());
    }

    @Override
    public MetafieldId getWiMoveTimeFieldForOrdering() {
        return MovesField.WI_ESTIMATED_MOVE_TIME;
    }

    @Override
    public PredicateIntf getWiMoveTimeBeforeHorizonPredicate(final long inHorizonSeconds) {
        return PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, secondsFromNow(inHorizonSeconds));
    }

    @Override
    public PredicateIntf getWiMoveTimeWithinHorizonPredicate(final long inHorizonSeconds) {
        return getWiMoveTimeInRangePredicate(false, 0L, inHorizonSeconds);
    }

    @Override
    public PredicateIntf getWiMoveTimeWithinHorizonPredicate(@Nullable final PointOfWork inPow, final long inHorizonSeconds) {
        return getWiMoveTimeInRangePredicate(inPow, 0L, inHorizonSeconds);
    }

    @Override
    public PredicateIntf getWiMoveTimeWithinHorizonPredicate(final WorkQueue inWq, final long inHorizonSeconds) {
        return getWiMoveTimeInRangePredicate(inWq, 0L, inHorizonSeconds);
    }

    @Override
    public PredicateIntf getWiMoveTimeInRangePredicate(@Nullable final PointOfWork inPow, final long inStartSeconds, final long inEndSeconds) {
        return getWiMoveTimeInRangePredicate(shouldUsePushrateOffset(inPow), inStartSeconds, inEndSeconds);
    }

    @Override
    public PredicateIntf getWiMoveTimeInRangePredicate(final WorkQueue inWq, final long inStartSeconds, final long inEndSeconds) {
        Junction both = PredicateFactory.conjunction();
        both.add(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWq.getWqGkey()));
        both.add(getWiMoveTimeInRangePredicate(inWq.getWqPowViaWorkShift(), inStartSeconds, inEndSeconds));
        return both;
    }

    @Override
    public PredicateIntf getWiMoveTimeInRangePredicate(final boolean inUsePushrate, final long inStartSeconds, final long inEndSeconds) {
        if (inUsePushrate) {
            throw new UnsupportedOperationException("the push-rate time predicate needs the host's query language");
        }
        return PredicateFactory.between(MovesField.WI_ESTIMATED_MOVE_TIME, secondsFromNow(inStartSeconds), secondsFromNow(inEndSeconds));
    }

    private static Date secondsFromNow(final long inSeconds) {
        return new Date(System.currentTimeMillis() + inSeconds * 1000L);
    }
}
