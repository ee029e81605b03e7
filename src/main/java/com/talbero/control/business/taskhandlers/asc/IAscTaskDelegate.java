package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes the tasks of an ASC.
 */
public interface IAscTaskDelegate {
    /** Processes the asc moving to lift container. */
    void processAscMovingToLiftContainer(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the asc laden order accepted. */
    void processAscLadenOrderAccepted(@NotNull WorkAssignment inWorkAssignment) throws BizViolation;

    /** Processes the asc order progress updated. */
    void processAscOrderProgressUpdated(@NotNull WorkAssignment inWorkAssignment, @Nullable String inProgress, @NotNull Date inSourceTime);

    /** Processes the asc order completed. */
    void processAscOrderCompleted(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the asc order error details updated. */
    void processAscOrderErrorDetailsUpdated(@NotNull WorkAssignment inWorkAssignment, @Nullable String inErrorDetails, @NotNull Date inSourceTime);

    /** Processes the asc container lifted. */
    void processAscContainerLifted(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inOriginPosition, @Nullable Double inMeasuredWeightKg, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the asc container lifted. */
    void processAscContainerLifted(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inOriginPosition, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the asc container lifted unordered. */
    void processAscContainerLiftedUnordered(@NotNull WorkAssignment inWorkAssignment, @NotNull List<YcContainerMoveData> inYcUnorderedContainerMoveData, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the asc at tz unladen. */
    void processAscAtTzUnladen(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the asc at tz laden. */
    void processAscAtTzLaden(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the asc container landed. */
    void processAscContainerLanded(@NotNull WorkAssignment inWorkAssignment, EciPosition inActualEciPos, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the asc container landed. */
    void processAscContainerLanded(@NotNull WorkAssignment inWorkAssignment, EciPosition inActualEciPos, @NotNull Date inSourceTime, @Nullable Double inMeasuredWeightKg) throws BizViolation;

    /** Processes the unordered asc order completed. */
    void processUnorderedAscOrderCompleted(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @NotNull Date inSourceTime, @NotNull List<YcContainerMoveData> inYcUnorderedContainerMoveData) throws BizViolation;

    /** Processes the asc request cancel. */
    void processAscRequestCancel(@NotNull WorkAssignment inWorkAssignment, @Nullable String inReason) throws BizViolation;

    /** Processes the asc cancel accepted. */
    void processAscCancelAccepted(@NotNull WorkAssignment inWorkAssignment, @Nullable String inReason, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the asc order rejected. */
    void processAscOrderRejected(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime, @Nullable String inReason) throws BizViolation;

    /** Processes the asc order rejected. */
    void processAscOrderRejected(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime, @Nullable String inReason, @Nullable Double inMeasuredWeightKg) throws BizViolation;

    /** Processes the asc repos complete. */
    void processAscReposComplete(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the asc travel to repos. */
    void processAscTravelToRepos(WorkAssignment inWorkAssignment, Date inSourceTime) throws BizViolation;

    /** Processes the asc container landed. */
    void processAscContainerLanded(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @NotNull Date inSourceTime, @NotNull List<YcContainerMoveData> inCtrLandedParams) throws BizViolation;
}
