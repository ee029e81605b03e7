package com.talbero.control.portal.optimization.rtg.model;

import java.util.Collection;

/**
 * An assignment of the RTG schedule: a crane doing one or more moves in a time slot, in sequence.
 */
public interface IRtgAssignment {

    /**
     * Returns the time slot.
     */
    int getTimeSlot();

    /**
     * Returns the crane.
     */
    IRtgCrane getCrane();

    /**
     * Returns the moves.
     */
    Collection<IRtgMove> getMoves();

    /**
     * Returns the sequence.
     */
    int getSequence();

    /**
     * Returns the move.
     */
    IRtgMove getMove();

}
