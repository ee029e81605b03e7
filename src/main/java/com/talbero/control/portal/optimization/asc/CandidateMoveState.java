package com.talbero.control.portal.optimization.asc;

import com.google.common.base.Predicate;

/**
 * Each state is also a predicate matching moves currently in that state, e.g.
 * filterCount(CandidateMoveState.INCLUDED).
 */
public enum CandidateMoveState implements Predicate<ICandidateMove> {
    /**
     * Move is to be included in the Model and optimization
     */
    INCLUDED,
    EXCLUDED,
    ACCEPTED,
    DELETED,
    BLOCKED,
    DEFERRED;


    @Override
    public boolean apply(final ICandidateMove inCandidateMove) {
        return this.equals(inCandidateMove.getState());
    }
}
