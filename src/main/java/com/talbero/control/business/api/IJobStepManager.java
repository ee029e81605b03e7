package com.talbero.control.business.api;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates, revises and finds the job step projections of the work assignments.
 */
public interface IJobStepManager {

    /** Creates or updates job step projection. */
    List<IJobStepProjection> createOrUpdateJobStepProjection(WorkAssignment inWorkAssignment, Date inHorizonTime, JobStepRevisionReasonEnum inRevisionReasonEnum, boolean inUseLock);

    /** Creates or updates job step projection. */
    List<IJobStepProjection> createOrUpdateJobStepProjection(WorkAssignment inWorkAssignment, Date inHorizonTime, JobStepRevisionReasonEnum inRevisionReasonEnum);

    /** Creates or updates job step projections. */
    List<IJobStepProjection> createOrUpdateJobStepProjections(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inHorizonTime, @NotNull JobStepRevisionReasonEnum inRevisionReasonEnum, @NotNull List<IJobStepProjection> inProjections);

    /** Triggers asynchronous update of job step projections. */
    void triggerAsynchronousUpdateOfJobStepProjections(WorkAssignment inWorkAssignment, Date inHorizonTime, JobStepRevisionReasonEnum inRevisionReasonEnum);

    /** Updates jsp eta. */
    void updateJspEta(@NotNull WorkAssignment inWorkAssignment, @NotNull CheJobStepStateEnum inCheJobStepStateEnum, @Nullable Date inJspEta);

    /** Revises job step projection. */
    void reviseJobStepProjection(@NotNull WorkAssignment inWorkAssignment, QueueTimeWindow inTzReservationWindow, Date inHorizonTime);

    /** Reschedules job step projection. */
    void rescheduleJobStepProjection(@NotNull WorkAssignment inWorkAssignment);

    /** Splits job step projections. */
    void splitJobStepProjections(WorkAssignment inCompletedWorkAssignment, WorkAssignment inSubsequentWorkAssignment);

    /** Finds projected end time. */
    Date findProjectedEndTime(WorkAssignment inWorkAssignment);

    /** Finds projected start time. */
    Date findProjectedStartTime(WorkAssignment inWorkAssignment);

    /** Finds transfer point reservations. */
    @NotNull Map<Serializable, List<QueueJob>> findTransferPointReservations(List<Serializable> inWiGKeys, QueueTimeWindow.ValidationOption inTwValidationOption);

    /** Finds projections for primary job step model. */
    List<JobStepProjection> findProjectionsForPrimaryJobStepModel(@NotNull WorkAssignment inWorkAssignment);
}
