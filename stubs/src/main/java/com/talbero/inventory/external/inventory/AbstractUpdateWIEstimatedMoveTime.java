package com.talbero.inventory.external.inventory;

/** Stand-in for the host platform's base of extensions that update estimated move times of work instructions. */
public abstract class AbstractUpdateWIEstimatedMoveTime {

    /** Updates the estimated move times. */
    public abstract void updateWIEstimatedMoveTime();
}
