package com.talbero.control.portal.optimization.asc;

import com.google.common.base.Predicate;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Holds candidate moves. A lookup by work instruction gkey returns null when the gkey is null or
 * has no match, and filtering takes any predicate.
 */
public interface ICandidateMoveCollection {

    void addCandidateMove(ICandidateMove inCandidateMove);

    @Nullable
    ICandidateMove findByWiGkey(@Nullable Serializable inWiGkey);

    Iterable<ICandidateMove> filter(Predicate<ICandidateMove> inMatching);

    int filterCount(Predicate<ICandidateMove> inMatching);

}
