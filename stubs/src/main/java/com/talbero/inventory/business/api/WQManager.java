package com.talbero.inventory.business.api;

/** Stand-in for the host platform's work-queue manager service: only what this module calls. */
public interface WQManager {

    /** @return whether automated equipment blocks the activation change of the work queue */
    boolean isActivationChangeBlockedByAutoChe(Long inWqGkey, boolean inActivate);

    /** @return whether the work queue is a load queue with units on hold */
    boolean isLoadQueueWithHolds(Long inWqGkey);

    /** @return whether the work queue has reefers whose power would be flipped */
    boolean isWqWithReefersNeedingPowerFlip(Long inWqGkey, boolean inFlipReeferPower);

    /** Activates or deactivates the work queue, flipping reefer power where asked. */
    void setWQActivation(Long inWqGkey, boolean inActivate, boolean inFlipReeferPower);
}
