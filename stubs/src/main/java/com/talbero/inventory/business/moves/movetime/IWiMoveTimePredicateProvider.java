package com.talbero.inventory.business.moves.movetime;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.inventory.business.moves.WorkQueue;

/** Stand-in for the host platform's provider of move-time query predicates: only what this module calls. */
public interface IWiMoveTimePredicateProvider {

    /** @return a predicate of move times before the horizon, in seconds from now */
    PredicateIntf getWiMoveTimeBeforeHorizonPredicate(long inHorizonSeconds);

    /** @return the field to order instructions by move time */
    MetafieldId getWiMoveTimeFieldForOrdering();

    /** @return a predicate of move times of the point of work in the range, in seconds from now */
    PredicateIntf getWiMoveTimeInRangePredicate(PointOfWork inPow, long inStartSeconds, long inEndSeconds);

    /** @return a predicate of move times of the work queue in the range, in seconds from now */
    PredicateIntf getWiMoveTimeInRangePredicate(WorkQueue inWq, long inStartSeconds, long inEndSeconds);

    /** @return a predicate of move times in the range, in seconds from now, for push-rate time where asked */
    PredicateIntf getWiMoveTimeInRangePredicate(boolean inUsePushrate, long inStartSeconds, long inEndSeconds);

    /** @return a predicate of move times of the point of work within the horizon, in seconds */
    PredicateIntf getWiMoveTimeWithinHorizonPredicate(PointOfWork inPow, long inHorizonSeconds);

    /** @return a predicate of move times of the work queue within the horizon, in seconds */
    PredicateIntf getWiMoveTimeWithinHorizonPredicate(WorkQueue inWq, long inHorizonSeconds);

    /** @return a predicate of move times within the horizon, in seconds */
    PredicateIntf getWiMoveTimeWithinHorizonPredicate(long inHorizonSeconds);

    /** @return whether the move-time source is the global push-rate time */
    boolean isMoveTimeSourceSetToGlobalPushrateTime();

    /** @return whether the push-rate offset is used for the point of work */
    boolean shouldUsePushrateOffset(PointOfWork inPow);
}
