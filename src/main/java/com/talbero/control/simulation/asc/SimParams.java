/*
 * Holds the key of the CHE assignment list in the move list model and the occupant marker of an
 * empty position.
 */
package com.talbero.control.simulation.asc;

/**
 * Keys and marker values shared by the agents of the ASC simulation.
 */
public final class SimParams {

    /**
     * The key of the list of CHE assignments in the move list model.
     */
    public static final String MOVE_LIST_GKEY = "MOVE_LIST_GKEY";

    /**
     * The occupant of a position that holds nothing.
     */
    public static final String NOT_OCCUPIED = "NOT_OCCUPIED";

    private SimParams() {
    }
}
