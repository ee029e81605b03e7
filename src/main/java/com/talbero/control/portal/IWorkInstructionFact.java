package com.talbero.control.portal;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the dispatch rules ask about one work instruction.
 */
public interface IWorkInstructionFact {

    /**
     * @return the work instruction EC state ITV dispatch
     */
    Boolean getWiEcStateItvDispatch();

    /**
     * @return the work instruction EC state dispatch
     */
    Boolean getWiEcStateDispatch();

    /**
     * @return whether the for TBD unit
     */
    boolean isForTbdUnit();

    /**
     * @return the field value
     */
    Object getFieldValue(MetafieldId inMetafieldId);

    /**
     * @return the next work instruction
     */
    IWorkInstructionFact getNextWorkInstruction();

    /**
     * @return the previous work instruction
     */
    IWorkInstructionFact getPreviousWorkInstruction();

    /**
     * @return the work instruction ITV
     */
    ICheFact getWiItv();

    /**
     * @return whether the move time valid for dispatch
     */
    boolean isMoveTimeValidForDispatch();

    /**
     * @return the dispatched ITV work assignment
     */
    WorkAssignment getDispatchedItvWorkAssignment();

    /**
     * @return whether the work instruction handled by UTR
     */
    boolean isWorkInstructionHandledByUtr();

    /**
     * @return the work assignment
     */
    @Nullable
    WorkAssignment getWorkAssignment();

    /**
     * @return whether the carry or put complete
     */
    boolean isCarryOrPutComplete();

    /**
     * @return whether the move to or from apron
     */
    boolean isMoveToOrFromApron();

    /**
     * @return whether does work instruction have valid point of work
     */
    boolean doesWiHaveValidPow();

    /**
     * @return whether does unit have relevant holds
     */
    boolean doesUnitHaveRelevantHolds();

    /**
     * @return whether the twin work instruction attached to work assignment
     */
    boolean isTwinWiAttachedToWa();

    /**
     * @return whether the suspended
     */
    boolean isSuspended();

    /**
     * @return whether the bypassed
     */
    boolean isBypassed();

    /**
     * @return whether the current door dir valid
     */
    boolean isCurrentDoorDirValid();

    /**
     * @return whether the planned door dir valid
     */
    boolean isPlannedDoorDirValid();

    /**
     * @return the current door direction of the unit facility visit
     */
    DoorDirectionEnum getUfvCurDoorDirection();

    /**
     * @return the work instruction planned door direction
     */
    DoorDirectionEnum getWiPlannedDoorDirection();

    /**
     * @return whether the work instruction twin lift feasible for yard crane
     */
    boolean isWiTwinLiftFeasibleForYardCrane(@NotNull ICheFact inChe) throws BizViolation;

    /**
     * @return whether the reefer stowed in reefer slot
     */
    boolean isReeferStowedInReeferSlot();

    /**
     * @return whether the reefer plugged
     */
    boolean isReeferPlugged();

    /**
     * @return whether the reefer wants power
     */
    boolean isReeferWantsPower();

    /**
     * @return whether the rack suitable
     */
    boolean isRackSuitable(@Nullable ICheFact inChe);

    /**
     * @return the work instruction to position
     */
    LocPosition getWiToPosition();

    /**
     * @return the work instruction from position
     */
    LocPosition getWiFromPosition();

    /**
     * @return the work instruction from bin block
     */
    AbstractBin getWiFromBinBlock();

    /**
     * @return the unit yard visit
     */
    UnitYardVisit getUyv();

    /**
     * @return the work instruction unit facility visit unit gross weight
     */
    Double getWiUfvUnitGrossWeight();

    /**
     * @return the twin companion
     */
    IWorkInstructionFact getTwinCompanion();

    /**
     * @return the work instruction move stage
     */
    WiMoveStageEnum getWiMoveStage();

    /**
     * @return the work instruction work queue
     */
    WorkQueue getWiWorkQueue();

    /**
     * @return the work instruction gkey
     */
    Long getWiGkey();

    /**
     * @return whether the carried by CHE
     */
    boolean isCarriedByChe(ICheFact inCheFact);

    /**
     * @return the unit facility visit
     */
    @Nullable
    UnitFacilityVisit getUfv();

    /**
     * @return the work instruction move kind enum
     */
    WiMoveKindEnum getWiMoveKindEnum();

    /**
     * @return the work instruction estimated move time
     */
    Date getWiEstimatedMoveTime();

    /**
     * @return the work instruction container number
     */
    String getWiContainerNumber();

    /**
     * @return the work instruction chassis number
     */
    String getWiChassisNumber();

    /**
     * @return the work instruction
     */
    WorkInstruction getWorkInstruction();

    /**
     * @return the work instruction suspend state enum
     */
    @Nullable
    WiSuspendStateEnum getWiSuspendStateEnum();

    /**
     * @return whether the dispatching second twin
     */
    boolean isDispatchingSecondTwin();

    /**
     * @return whether the container will float in the transfer zone
     */
    boolean containerWillFloatInTz();

    /**
     * @return whether the over stowed in transfer zone
     */
    boolean isOverStowedInTz();

    /**
     * @return whether the slot occupied in transfer zone
     */
    boolean isSlotOccupiedInTz(@NotNull LocPosition inPosition) throws BizViolation;

    /**
     * @return whether the twin intended carry
     */
    boolean isTwinIntendedCarry();

    /**
     * @return the stack height of the origin stack (mm)
     */
    long getStackHeightOfTheOriginStackMm();

    /**
     * @return the stack height of the destination stack (mm)
     */
    long getStackHeightOfTheDestinationStackMm();

}
