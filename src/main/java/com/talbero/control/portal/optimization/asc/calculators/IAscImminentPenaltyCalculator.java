package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;

import org.jetbrains.annotations.NotNull;

/**
 * Target times and penalties of imminent moves.
 */
public interface IAscImminentPenaltyCalculator extends IAscCalculator {

    /**
     * Evaluates to "IAscImminentPenaltyCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IAscImminentPenaltyCalculator.class.getSimpleName();

    /**
     * Returns the target time of the move after its lateness offset.
     */
    int getAdjustedTargetTime(@NotNull IAscMove inMove);

    /**
     * Returns the lateness offset of the move.
     */
    int getLatenessOffset(@NotNull IAscMove inMove);

    /**
     * Returns the penalty for lateness of the move beyond its offset.
     */
    Number getExcessLatenessPenalty(@NotNull IAscMove inMove);

    /**
     * Returns the penalty for delaying a move of the category and transfer type.
     */
    Number getMoveDelayPenalty(@NotNull IAscMoveCategory inCategory, @NotNull ITransferType inTransferType);

    /**
     * Returns the penalty of an operation type for moves of the category.
     */
    Number getOperationalPenalty(@NotNull IAscMoveCategory inCategory, @NotNull IAscOperationType inOperationType);

}
