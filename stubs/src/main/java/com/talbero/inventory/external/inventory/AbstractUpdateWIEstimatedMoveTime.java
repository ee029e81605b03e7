package com.talbero.inventory.external.inventory;

/** Stand-in for the host platform's base of extensions that update estimated move times of work instructions. */
public abstract class AbstractUpdateWIEstimatedMoveTime {

    /** @return the points of work whose move times the extension updates */
    public abstract java.util.List<com.talbero.argo.business.xps.model.PointOfWork> getApplicablePowsForMoveTimeUpdate();

    /** Updates the estimated move times. */
    public abstract void updateWIEstimatedMoveTime();
}
