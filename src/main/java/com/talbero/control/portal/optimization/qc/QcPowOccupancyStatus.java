/*
 * Tracks one QC point of work for occupancy decisions. The work-point gkey, QC name, QC gkey and
 * maximum PM count are fixed at construction. Main-trolley activity time, portal-trolley
 * availability, free platform positions and the current work queue are overwritten by update and
 * set calls. The work-queue name, gkey and type are read from whichever queue is current and are
 * null until one has been set.
 */
package com.talbero.control.portal.optimization.qc;

import com.talbero.control.portal.optimization.htscheduler.model.IHtWorkQueue;
import com.talbero.inventory.business.atoms.WqTypeEnum;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class QcPowOccupancyStatus implements IQcPowOccupancyStatus {

    public QcPowOccupancyStatus(@NotNull Long inPowGkey,
                                @NotNull String inQcName,
                                @NotNull Long inQcGkey,
								@NotNull Integer inQcMaxPm) {
        _powGkey = inPowGkey;
        _qcName = inQcName;
        _qcGkey = inQcGkey;
		_qcMaxPm = inQcMaxPm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateLastMainTrolleyActivityTime(@NotNull Date inLastMainTrolleyActivityTime) {
        _lastMainTrolleyActivityTime = inLastMainTrolleyActivityTime;
        // No member resets this flag, so once any activity time is recorded the QC counts as
        // active for the rest of this object's life.
        _qcDeemedToBeActive = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePortalTrolleyAvailability(boolean inIsPortalTrolleyAvailable) {
        _isPortalTrolleyAvailable = inIsPortalTrolleyAvailable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAvailablePlatformPosCount(int inPlatformPosAvailableCount) {
        // The count is stored as given with no range check, and it reads 0 until the first update.
        _platformPosAvailableCount = inPlatformPosAvailableCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getPowGkey() {
        return _powGkey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getQcName() {
        return _qcName;
    }

    @Override
    public Integer getQcMaxPm() {
        return _qcMaxPm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IHtWorkQueue getCurrentWorkQueue() {
        return _currentWq;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentWorkQueue(@NotNull IHtWorkQueue inWorkQueue) {
        // Replacing the queue immediately changes what the three derived work-queue getters
        // return.
        _currentWq = inWorkQueue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getLastMainTrolleyActivityTime() {
        return _lastMainTrolleyActivityTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isQcDeemedToBeActive() {
        return _qcDeemedToBeActive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPortalTrolleyAvailable() {
        return _isPortalTrolleyAvailable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPlatformPosAvailableCount() {
        return _platformPosAvailableCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCurrentWorkQueueName() {
        // Like the gkey and type getters below, this returns null until setCurrentWorkQueue has
        // been called.
        return _currentWq != null ? _currentWq.getWqName() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getCurrentWorkQueueGkey() {
        return _currentWq != null ? _currentWq.getWorkQueueGkey() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WqTypeEnum getCurrentWorkQueueType() {
        return _currentWq != null ? _currentWq.getWorkQueueType() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getQcGkey() {
        return _qcGkey;
    }

    private Long _powGkey;
    private Long _qcGkey;
    private String _qcName;
    private Integer _qcMaxPm;
    /**
     * Null until updateLastMainTrolleyActivityTime is called, and it is always set together with
     * _qcDeemedToBeActive.
     */
    private Date _lastMainTrolleyActivityTime;
    private boolean _qcDeemedToBeActive;
    private boolean _isPortalTrolleyAvailable;
    private int _platformPosAvailableCount;
    private IHtWorkQueue _currentWq;
}
