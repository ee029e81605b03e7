package com.talbero.argo.business.api;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.List;

import com.talbero.framework.util.BizViolation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's control manager contract: only what this module calls. */
public interface IArgoControlManager {
    /** Creates a zone for the CHE in the block over the rows and columns. */
    void createCheZone(@NotNull Long inCheGkey, @NotNull Serializable inBlockGkey, long inFirstRow, long inLastRow, long inFirstColumn, long inLastColumn)
            throws BizViolation;

    /** Updates the zone. */
    void updateCheZone(@NotNull Long inZoneGkey, @NotNull Serializable inBlockGkey, long inFirstRow, long inLastRow, long inFirstColumn, long inLastColumn)
            throws BizViolation;

    /** Deletes the zone. */
    void deleteCheZone(@NotNull Long inZoneGkey) throws BizViolation;

    /** Deletes all zones of the CHE. */
    void deleteAllZonesForChe(@NotNull Long inCheGkey) throws BizViolation;

    /** The CHEs (of the kind, or all when null) with zones in the block. */
    @NotNull
    List<Che> getChesWithZonesInBlock(@NotNull AbstractBin inBlock, @Nullable CheKindEnum inCheKind);

    /** The CHEs with a zone covering the stack. */
    @NotNull
    List<Che> findAllCheWithZoneInStack(long inColumnIndex, long inRowIndex, @Nullable String inBlockName, @Nullable String inStackName);

    /** Whether the stack block uses passive RFID. */
    boolean isStackBlockUsingPassiveRfid(@Nullable AbstractBin inStackBlock);

    /** The active drive work assignments at the bins. */
    @NotNull
    ValueObject[] getActiveDriveWorkAssignments(@NotNull List<Serializable> inBinGkeys);

    /** Updates the carry-only history CHEs of the work instruction. */
    void updateHistoryChesForCarryOnly(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inUtrChe);

    /** The crane associated with the point of work. */
    @Nullable
    Che findAssociatedCraneCheForPOW(@Nullable PointOfWork inPointOfWork);

    /** The key of the crane associated with the point of work. */
    @Nullable
    Serializable findAssociatedCraneCheKeyForPOW(@Nullable PointOfWork inPointOfWork);

    /** The first of the work instructions that can be dispatched to the CHE kind. */
    @Nullable
    WorkInstruction findWorkInstructionDispatchableToCheKind(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull CheKindEnum inCheKind);
}
