package com.talbero.control.business.asc.candidate;

import com.google.common.base.Predicate;
import java.io.Serializable;
import java.util.stream.Stream;

/**
 * The candidate moves of an ASC model.
 */
public interface ICandidateMoveCollection extends Iterable<ICandidateMove> {
    /** Add candidate move. */
    void addCandidateMove(ICandidateMove inCandidateMove);

    /** Filter. */
    Iterable<ICandidateMove> filter(Predicate<ICandidateMove> inMatching);

    /** Filter count. */
    int filterCount(Predicate<ICandidateMove> inMatching);

    /** Stream. */
    Stream<ICandidateMove> stream();

    /** Size. */
    int size();

    /** Find by wi gkey. */
    ICandidateMove findByWiGkey(Serializable inWiGkey);
}
