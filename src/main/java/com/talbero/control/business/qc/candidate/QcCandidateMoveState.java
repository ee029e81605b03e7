/*
 * Each state doubles as a Guava predicate that matches candidates whose current state equals it.
 */
package com.talbero.control.business.qc.candidate;

import com.google.common.base.Predicate;

public enum QcCandidateMoveState implements Predicate<IQcCandidateMove> {
    UNDECIDED, INCLUDED, EXCLUDED;

    @Override
    public boolean apply(IQcCandidateMove inMove) {
        return this.equals(inMove.getState());
    }
}
