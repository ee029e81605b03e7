package com.talbero.control.portal.optimization.htscheduler.model;

import com.talbero.inventory.business.atoms.WqTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * A work queue of the HT scheduler with its type, order and crane.
 */
public interface IHtWorkQueue {

    /**
     * Returns the work queue gkey.
     */
    @NotNull
    Long getWorkQueueGkey();

    /**
     * Returns the work queue type.
     */
    @NotNull
    WqTypeEnum getWorkQueueType();

    /**
     * Returns the WQ order.
     */
    Double getWqOrder();

    /**
     * Returns the WQ name.
     */
    String getWqName();

    /**
     * Returns the crane gkey.
     */
    Long getCraneGkey();

    /**
     * Returns the crane name.
     */
    String getCraneName();

}
