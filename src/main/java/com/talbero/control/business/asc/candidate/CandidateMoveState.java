package com.talbero.control.business.asc.candidate;

import com.google.common.base.Predicate;

/**
 * The possible candidate move states. The interface implementation makes it easy to use the states as predicate for filters.
 */
public enum CandidateMoveState implements Predicate<ICandidateMove> {
  INCLUDED,
  EXCLUDED,
  ACCEPTED,
  DELETED,
  BLOCKED,
  DEFERRED,

  ;

  /**
   * Lets a constant serve directly as a filter. For example, filter(CandidateMoveState.BLOCKED)
   * yields the blocked moves.
   */
  @Override
  public boolean apply(ICandidateMove inCandidateMove) {
    return equals(inCandidateMove.getState());
  }

}
