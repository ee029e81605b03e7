/*
 * Holds one work queue for the scheduler model: a gkey, a WqTypeEnum type, a name and an order
 * value, plus a crane gkey and crane name that can be set later. The constructor is private, so
 * the static create method is the only way to build one. It checks the four required values and
 * returns null rather than throwing when any is missing, so callers must handle a null result.
 * After construction the four required values have no setters, while the two crane values stay
 * null until setCraneGkey and setCraneName are called.
 */
package com.talbero.control.portal.optimization.htscheduler.model;

import com.google.common.base.Preconditions;
import com.talbero.inventory.business.atoms.WqTypeEnum;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class HtWorkQueue implements IHtWorkQueue {

    private static final Logger LOGGER = Logger.getLogger(HtWorkQueue.class);

    private Long _workQueueGkey;
    private WqTypeEnum _workQueueType;
    private String _wqName;
    private Double _wqOrder;
    private Long _craneGkey;
    private String _craneName;

    @NotNull
    @Override
    public Long getWorkQueueGkey() {
        return _workQueueGkey;
    }

    @NotNull
    @Override
    public WqTypeEnum getWorkQueueType() {
        return _workQueueType;
    }

    @Override
    public Double getWqOrder() {
        return _wqOrder;
    }

    @Override
    public String getWqName() {
        return _wqName;
    }

    @Override
    public Long getCraneGkey() {
        return _craneGkey;
    }

    @Override
    public String getCraneName() {
        return _craneName;
    }

    /**
     * Crane values are never set by create, so they read as null until this setter and
     * setCraneName are called.
     */
    public void setCraneGkey(final Long inCraneGkey) {
        _craneGkey = inCraneGkey;
    }

    public void setCraneName(final String inCraneName) {
        _craneName = inCraneName;
    }

    /**
     * Returns null (and logs a warning) if any argument is null.
     */
    public static HtWorkQueue create(
            final Long inWorkQueueGkey,
            final WqTypeEnum inWorkQueueType,
            final String inWqName,
            final Double inWqOrder) {
        try {
            // Checks run in argument order, and the first null throws and skips the rest:
            // create(7L, null, null, 1.0) fails on the type check, so only that message is logged
            // and null is returned.
            Preconditions.checkArgument(inWorkQueueGkey != null, "Cannot create HtWorkQueue; null inWorkQueueGkey");
            Preconditions.checkArgument(inWorkQueueType != null, "Cannot create HtWorkQueue; null inWorkQueueType");
            Preconditions.checkArgument(inWqName != null, "Cannot create HtWorkQueue; null inWqName");
            Preconditions.checkArgument(inWqOrder != null, "Cannot create HtWorkQueue; null inWqOrder");
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Failed to create HtWorkQueue: ", e);
            return null;
        }
        return new HtWorkQueue(inWorkQueueGkey, inWorkQueueType, inWqName, inWqOrder);
    }

    private HtWorkQueue(
            final Long inWorkQueueGkey,
            final WqTypeEnum inWorkQueueType,
            final String inWqName,
            final Double inWqOrder) {
        _workQueueGkey = inWorkQueueGkey;
        _workQueueType = inWorkQueueType;
        _wqName = inWqName;
        _wqOrder = inWqOrder;
    }

    /**
     * Every field is printed, with the name and crane name wrapped in single quotes; crane values
     * that were never set print as null.
     */
    @Override
    public String toString() {
        return "HtWorkQueue{" +
                "_workQueueGkey=" + _workQueueGkey +
                ", _workQueueType=" + _workQueueType +
                ", _wqName='" + _wqName + '\'' +
                ", _wqOrder=" + _wqOrder +
                ", _craneGkey=" + _craneGkey +
                ", _craneName='" + _craneName + '\'' +
                '}';
    }
}
