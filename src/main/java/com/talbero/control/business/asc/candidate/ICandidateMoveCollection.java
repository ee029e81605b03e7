package com.talbero.control.business.asc.candidate;

import com.google.common.base.Predicate;

import java.io.Serializable;
import java.util.stream.Stream;

/**
 * The candidate moves of an ASC model.
 */
public interface ICandidateMoveCollection extends Iterable<ICandidateMove> {
    /** Adds the candidate move. */
    void addCandidateMove(ICandidateMove inCandidateMove);

    /** @return the elements that match */
    Iterable<ICandidateMove> filter(Predicate<ICandidateMove> inMatching);

    /** @return the number of elements that match */
    int filterCount(Predicate<ICandidateMove> inMatching);

    /** @return a stream of the elements */
    Stream<ICandidateMove> stream();

    /** @return the number of elements */
    int size();

    /** Finds by wi gkey. */
    ICandidateMove findByWiGkey(Serializable inWiGkey);
}
