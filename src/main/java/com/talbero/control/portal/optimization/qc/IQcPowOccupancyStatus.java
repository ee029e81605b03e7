package com.talbero.control.portal.optimization.qc;

import com.talbero.control.portal.optimization.htscheduler.model.IHtWorkQueue;
import com.talbero.inventory.business.atoms.WqTypeEnum;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * What is known of a QC point of work: its current work queue, trolley activity and free platform positions.
 */
public interface IQcPowOccupancyStatus {

    /**
     * Records when the main trolley was last active.
     */
    void updateLastMainTrolleyActivityTime(@NotNull Date inLastMainTrolleyActivityTime);

    /**
     * Records whether the portal trolley is available.
     */
    void updatePortalTrolleyAvailability(boolean inIsPortalTrolleyAvailable);

    /**
     * Records how many platform positions are available.
     */
    void updateAvailablePlatformPosCount(int inPlatformPosAvailableCount);

    /**
     * Returns the POW gkey.
     */
    Long getPowGkey();

    /**
     * Returns the QC name.
     */
    String getQcName();

    /**
     * Returns the QC max PM.
     */
    Integer getQcMaxPm();

    /**
     * Returns the current work queue.
     */
    IHtWorkQueue getCurrentWorkQueue();

    /**
     * Sets the current work queue.
     */
    void setCurrentWorkQueue(@NotNull IHtWorkQueue inWorkQueue);

    /**
     * Returns the last main trolley activity time.
     */
    Date getLastMainTrolleyActivityTime();

    /**
     * Returns the QC deemed to be active flag.
     */
    boolean isQcDeemedToBeActive();

    /**
     * Returns the portal trolley available flag.
     */
    boolean isPortalTrolleyAvailable();

    /**
     * Returns the platform position available count.
     */
    int getPlatformPosAvailableCount();

    /**
     * Returns the current work queue name.
     */
    String getCurrentWorkQueueName();

    /**
     * Returns the current work queue gkey.
     */
    Long getCurrentWorkQueueGkey();

    /**
     * Returns the current work queue type.
     */
    WqTypeEnum getCurrentWorkQueueType();

    /**
     * Returns the QC gkey.
     */
    Long getQcGkey();

}
