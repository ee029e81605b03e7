package com.talbero.yard.business.api;


/** Stand-in for the host platform's view of what occupies a quay crane position: only what this module calls. */
public interface ICranePositionOccupant {

    /** @return the operational position id */
    String getOpsPosId();

    /** @return the key of the position's bin */
    Long getPosBin();

    /** @return the key of the occupying unit facility visit */
    Long getUfvGkey();

    /** @return the id of the occupying unit */
    String getUnitId();

    /** @return the reference of the occupying unit */
    String getUnitReference();

    /** @return whether something occupies the position */
    boolean isOccupied();

    /** @return whether the position is a backreach lane position */
    boolean isBackreach();

    /** @return whether the position is on the platform */
    boolean isPlatform();

    /** @return whether the position is on the portal trolley */
    boolean isPortalTrolley();
}
