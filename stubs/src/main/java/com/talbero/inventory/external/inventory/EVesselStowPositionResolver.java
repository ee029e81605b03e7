package com.talbero.inventory.external.inventory;

/** Stand-in for the host platform's extension that resolves a vessel stow position: the options it is given. */
public class EVesselStowPositionResolver {

    /** The positions passed to the extension. */
    public enum PositionOption {
        /** The planned position. */
        PLANNED_POSITION,
        /** The reported position. */
        REPORTED_POSITION,
        /** The planned bay with the planned deck. */
        PLANNED_BAY_DECK_POSITION,
        /** The reported bay with the planned deck. */
        REPORTED_BAY_PLANNED_DECK_POSITION
    }
}
