package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.taskhandlers.aht.IAhtTaskDelegate;
import com.talbero.control.business.taskhandlers.qc.dischargebento.DischargeEventInfo;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Comparator;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes the tasks of an AGV.
 */
public interface IAgvTaskDelegate extends IAhtTaskDelegate {
    /** Processes the aht at asc to unload. */
    void processAhtAtAscToUnload(@NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inActualEciPos, @NotNull Date inSourceTime, @Nullable String inCntr1Id, @Nullable EciPosition inCntr1EciPos, @Nullable String inCntr2Id, @Nullable EciPosition inCntr2EciPos) throws BizViolation;

    /** Processes the aht unloaded at asc. */
    void processAhtUnloadedAtAsc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime, @Nullable EciPosition inActualEciPos, @Nullable String inCntr1Id, @Nullable EciPosition inCntr1EciPos, @Nullable String inCntr2Id, @Nullable EciPosition inCntr2EciPos) throws BizViolation;

    /** Processes the agv entered pbuffer. */
    void processAgvEnteredPBuffer(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the agv exited pbuffer. */
    void processAgvExitedPBuffer(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation;

    /** Processes the aht unloaded at rgc. */
    void processAhtUnloadedAtRgc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime, @Nullable EciPosition inActualEciPos, @Nullable String inCntr1Id, @Nullable EciPosition inCntr1EciPos, @Nullable String inCntr2Id, @Nullable EciPosition inCntr2EciPos) throws BizViolation;

    /** Processes the agv order rejected. */
    void processAgvOrderRejected(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime, @Nullable String inReason) throws BizViolation;

    /** @return the relative door dir comparator */
    Comparator<WorkInstruction> getRelativeDoorDirComparator();

    /** Discharges the units on agv. */
    void dischargeUnitsOnAgv(@NotNull DischargeEventInfo inDischargeEventInfo, @Nullable EciCraneLiftMode inEciCraneLiftMode) throws BizViolation;
}
