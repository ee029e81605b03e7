package com.talbero.control.business.htscheduler.reader;

import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a candidate move is part of an active CHE swap.
 */
public interface IHtCheSwapHandler {
    /** Checks if move is part of active che swap. */
    boolean checkIfMoveIsPartOfActiveCheSwap(@NotNull IHtCandidateMove inCandidateMove);
}
