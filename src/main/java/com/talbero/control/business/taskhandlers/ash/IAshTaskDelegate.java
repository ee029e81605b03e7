package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.taskhandlers.aht.IAhtTaskDelegate;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes the tasks of an ASH.
 */
public interface IAshTaskDelegate extends IAhtTaskDelegate {
    /** Processes the aht unloaded at asc. */
    void processAhtUnloadedAtAsc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime, @Nullable EciPosition inActualEciPos, @Nullable String inCntr1Id, @Nullable EciPosition inCntr1EciPos, @Nullable String inCntr2Id, @Nullable EciPosition inCntr2EciPos) throws BizViolation;

    /** Processes the aht at rgc to unload. */
    void processAhtAtRgcToUnload(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @NotNull Date inSourceTime, @Nullable String inCntr1Id, @Nullable EciPosition inCntr1EciPos, @Nullable String inCntr2Id, @Nullable EciPosition inCntr2EciPos) throws BizViolation;

    /** Processes the aht unloaded at rgc. */
    void processAhtUnloadedAtRgc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime, @Nullable EciPosition inActualEciPos, @Nullable String inCntr1Id, @Nullable EciPosition inCntr1EciPos, @Nullable String inCntr2Id, @Nullable EciPosition inCntr2EciPos) throws BizViolation;

    /** Processes the ash container lifted. */
    void processAshContainerLifted(@NotNull WorkAssignment inWorkAssignment, @Nullable String inCntrId, @NotNull Date inSourceTime, @Nullable EciPosition inActualEciPos) throws BizViolation;

    /** Processes the ash container grounded. */
    void processAshContainerGrounded(@NotNull WorkAssignment inWorkAssignment, @Nullable String inCntrId, @NotNull Date inSourceTime, @Nullable EciPosition inActualEciPos, @Nullable Double inMeasuredWeightKg) throws BizViolation;

    /** Processes the ash moving to lift container. */
    void processAshMovingToLiftContainer(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the ash unordered container lifted. */
    void processAshUnorderedContainerLifted(@NotNull WorkAssignment inWorkAssignment, @NotNull List<Long> inUfvGkeys, @NotNull List<EciPosition> inOriginPosList, @NotNull Date inSourceTime, @NotNull List<String> inUnitReferences) throws BizViolation;

    /** Processes the ash unordered order completed. */
    void processAshUnorderedOrderCompleted(@NotNull WorkAssignment inWorkAssignment, @NotNull List<EciPosition> inActualPosList, @NotNull List<EciPosition> inOriginPosList, @NotNull List<Long> inUfvGkeyList, @NotNull Date inSourceTime, @NotNull List<String> inUnitReferences) throws BizViolation;

    /** Processes the target locked at backreach. */
    void processTargetLockedAtBackreach(@NotNull WorkAssignment inQcWorkAssignment, @NotNull String inUnitRefIds, @NotNull Long inAhtWaGkey, @Nullable Date inSourceTime) throws BizViolation;
}
