package com.talbero.control.portal.optimization.htscheduler.model;

import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A move of an ITV for a work instruction, with its status and times.
 */
public interface IItvMove {

    /**
     * Returns the ITV move gkey.
     */
    Long getItvMoveGkey();

    /**
     * Returns the WI gkey.
     */
    Long getWiGkey();

    /**
     * Returns the move status.
     */
    ControlItvMoveStatusEnum getMoveStatus();

    /**
     * Returns the snapshot time.
     */
    Date getSnapshotTime();

    /**
     * Returns the start time.
     */
    Date getStartTime();

    /**
     * Returns the CHE gkey.
     */
    Long getCheGkey();

    /**
     * Sets the snapshot time.
     */
    void setSnapshotTime(@NotNull Date inSnapshotTime);

}
