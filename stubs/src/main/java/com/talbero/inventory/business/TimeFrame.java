package com.talbero.inventory.business;

/** Stand-in for the host platform's time frames of inventory queries: the frames this module uses. */
public enum TimeFrame {
    /** Where things are now. */
    CURRENT,
    /** Where things are about to be. */
    IMMINENT,
    /** Now and about to be together. */
    COMPOSITE,
    /** Where things will be once all planned moves are done. */
    FUTURE,
    /** The uncommitted (stow plus) frame. */
    STOWPLUS
}
