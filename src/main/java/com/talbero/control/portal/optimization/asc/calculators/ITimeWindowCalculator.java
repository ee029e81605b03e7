package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.IMove;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * The time window of a move: when it can start at the earliest and when it is due.
 */
public interface ITimeWindowCalculator<M extends IMove> extends IAscCalculator {

    /**
     * Evaluates to "ITimeWindowCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = ITimeWindowCalculator.class.getSimpleName();

    /**
     * Returns the time from which the move can be done.
     */
    Date getReadyTime(@NotNull M inMove);

    /**
     * Returns the time the move is due.
     */
    Date getDueTime(@NotNull M inMove);

}
