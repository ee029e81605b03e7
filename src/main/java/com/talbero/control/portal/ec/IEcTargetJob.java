package com.talbero.control.portal.ec;

import org.jetbrains.annotations.NotNull;

/**
 * A job to a target, with its rehandle count, move kind, flags and twin.
 */
public interface IEcTargetJob extends IEcJob {

    /**
     * @return the number of rehandles the job needs
     */
    int getRehandleCount();

    /**
     * @return the kind of move
     */
    @NotNull
    String getMoveKind();

    /**
     * @return whether the delivery may be swapped
     */
    boolean getIsSwappableDelivery();

    /**
     * @return the equipment id of the twin job
     */
    String getTwinJobEquipId();

    /**
     * @return whether the job was promoted
     */
    boolean getIsJobPromoted();
}
