package com.talbero.xpscache.constants;

/** Stand-in for the host platform's trailer state of a CHE: the constants this module uses. */
public enum HasTrailer {
    /** The CHE has no trailer. */
    DOES_NOT_HAVE_TRAILER,
    /** The CHE has some trailer. */
    HAS_A_TRAILER,
    /** The CHE has a specific trailer. */
    HAS_SPECIFIC_TRAILER;

    /**
     * @return the value stored for this state: its position in this list
     */
    public int toSerialValue() {
        return ordinal();
    }
}
