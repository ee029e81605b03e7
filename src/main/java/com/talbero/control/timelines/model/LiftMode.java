/*
 * Lists the lift modes a move can have, with UNKNOWN as a value of its own.
 */
package com.talbero.control.timelines.model;

/**
 * How many containers a quay crane lifts at once in a move.
 */
public enum LiftMode {
    SINGLE,
    TWIN,
    TANDEM,
    QUAD,
    UNKNOWN;

    /**
     * @return the name for a reader, e.g. TANDEM gives "tandem"
     */
    public String pretty() {
        // toLowerCase uses the default locale.
        return name().toLowerCase();
    }
}
