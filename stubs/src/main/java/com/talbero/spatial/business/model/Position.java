package com.talbero.spatial.business.model;

/** Stand-in for the host platform's spatial position (a place in a bin model): only what this module calls. */
public interface Position {

    /** @return the bin of the position */
    AbstractBin getPosBin();

    /** @return the slot of the position */
    String getPosSlot();

    /** @return the orientation of the position */
    String getPosOrientation();

    /** @return the operational position id */
    String getPosOperationalPosId();
}
