package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.BucketAssignment;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes an ASC move while the model is read or scheduled.
 */
public interface IAscMoveMutator extends IAscMove {

    /**
     * Sets the transport id.
     */
    void setTransportId(String inTransportId);

    /**
     * Sets the transport sequence.
     */
    void setTransportSequence(int inTransportSequence);

    /**
     * Sets the start waypoint.
     */
    void setStartWaypoint(@NotNull IAscWaypoint inStartWaypoint);

    /**
     * Sets the end waypoint.
     */
    void setEndWaypoint(@NotNull IAscWaypoint inEndWaypoint);

    /**
     * Sets the transfer type.
     */
    void setTransferType(ITransferType inTransferType);

    /**
     * Sets the time horizon.
     */
    void setTimeHorizon(@NotNull ControlAscTimeHorizonEnum inTimeHorizon);

    /**
     * Sets the block gkey.
     */
    void setBlockGkey(@NotNull Serializable inBlockGkey);

    /**
     * Sets the target time.
     */
    void setTargetTime(Date inTime);

    /**
     * Sets the work instruction gkey.
     */
    void setWiGkey(@NotNull Serializable inWiGkey);

    /**
     * Sets the holistic target time.
     */
    void setHolisticTargetTime(@Nullable Date inHolisticTargetTime);

    /**
     * Sets the transport interchange time.
     */
    void setTransportInterchangeTime(@Nullable Date inTransportInterchangeTime);

    /**
     * Sets the assigned worker.
     */
    void setAssignedWorker(@NotNull IAscWorker inWorker, int inSequence);

    /**
     * Removes the assigned worker.
     */
    void clearAssignedWorker();

    /**
     * Sets the move workflow.
     */
    void setMoveWorkflow(@NotNull IMoveWorkflow inMoveWorkflow);

    /**
     * Sets the unit.
     */
    void setUnit(@NotNull IAscUnit inUnit);

    /**
     * Sets the twin unit.
     */
    void setTwinUnit(IAscUnit inTwinUnit);

    /**
     * Sets the move purpose.
     */
    void setMovePurpose(@NotNull WaMovePurposeEnum inMovePurpose);

    /**
     * Sets the move steps.
     */
    void setMoveSteps(@NotNull List<IAscMoveStep> inMoveSteps);

    /**
     * Sets whether the move was initiated by the ASC.
     */
    void setAscInitiatedMove(boolean inInitiated);

    /**
     * Sets the current bucket.
     */
    void setCurrentBucket(IAscTimeBucket inBucket);

    /**
     * Sets the move category.
     */
    void setMoveCategory(IAscMoveCategory inMoveCategory);

    /**
     * Sets the intrastack deadline.
     */
    void setIntrastackDeadline(Date inIntrastackDeadline);

    /**
     * Sets the start time.
     */
    void setStartTime(Date inTime);

    /**
     * Sets the end time.
     */
    void setEndTime(Date inTime);

    /**
     * Sets the ASC move gkey.
     */
    void setAscMoveGkey(@NotNull Long inAscMoveGkey);

    /**
     * Sets the time shift.
     */
    void setTimeShift(long inTimeShift, TimeUnit inTimeUnit);

    /**
     * Sets the bucket assignment.
     */
    void setBucketAssignment(BucketAssignment inBucketAssignment);

    /**
     * Sets the target bucket.
     */
    void setTargetBucket(IAscTimeBucket inBucket);

    /**
     * Sets the component id.
     */
    void setComponentId(String inComponentId);

    /**
     * Sets the lateness penalty offset.
     */
    void setLatenessPenaltyOffset(int inOffset);

}
