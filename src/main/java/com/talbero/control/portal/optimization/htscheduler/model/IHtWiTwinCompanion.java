package com.talbero.control.portal.optimization.htscheduler.model;

import com.talbero.inventory.business.atoms.TwinWithEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The twin companion of a work instruction: its sequence, twin flags and work queue.
 */
public interface IHtWiTwinCompanion {

    /**
     * Returns the WI gkey.
     */
    @NotNull
    Long getWiGkey();

    /**
     * Returns the container ID.
     */
    @Nullable
    String getContainerId();

    /**
     * Returns the sequence.
     */
    @NotNull
    Long getSequence();

    /**
     * Returns the twin flag enum.
     */
    @NotNull
    TwinWithEnum getTwinFlagEnum();

    /**
     * Returns the twin sequence.
     */
    @NotNull
    Long getTwinSequence();

    /**
     * Returns the companion twin flag enum.
     */
    @NotNull
    TwinWithEnum getCompanionTwinFlagEnum();

    /**
     * Returns the WQ gkey.
     */
    @NotNull
    Long getWqGkey();

}
