/*
 * Describes, through accessors, one candidate move the scheduler may assign: its work instruction
 * gkey and move kind, stage, twin companion, work queue, positions, assigned and intended che,
 * weight and move time. Most members only read values, and @NotNull or @Nullable marks which of
 * those may be absent. Setters for the move time and two twin flags, plus a clear method for the
 * twin companion, change state on the implementation, so a move is not read-only once handed out.
 */
package com.talbero.control.portal.optimization.htscheduler.model;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IHtCandidateMove {

    @NotNull
    Long getWiGkey();

    @NotNull
    String describeWi();

    @NotNull
    WiMoveKindEnum getWiMoveKind();

    @NotNull
    WiMoveKindEnum getWiEffectiveMoveKind();

    @NotNull
    WiMoveStageEnum getWiMoveStage();

    @NotNull
    TwinWithEnum getWiTwinWith();

    @NotNull
    Long getWiWorkQueueGkey();

    @NotNull
    WqTypeEnum getWiWorkQueueType();

    @NotNull
    Long getWiUfvGkey();

    @NotNull
    Long getWiUyvGkey();

    @NotNull
    String getPrimaryEqId();

    @Nullable
    Long getWiItvWorkAssignmentGkey();

    @Nullable
    WaStatusEnum getWiItvWorkAssignmentStatus();

    boolean isWiItvWorkAssignmentAbortedOrRejected();

    boolean doesWiHaveIntendedChe();

    @Nullable
    Long getTwinCompanionWiGkey();

    void clearTwinCompanionWiGkey();

    boolean getWiEcStateItvDispatch();

    @Nullable
    Long getWiToPositionBinGkey();

    // if our planned to-position is vessel
    boolean isWiPlannedToVesselPosition();

    /**
     * Carries no nullness mark, unlike setMoveTime, which accepts only a non-null date.
     */
    Date getMoveTime();

    void setMoveTime(final @NotNull Date inMoveTime);

    Long getMoveToPosBlockGkey();

    /**
     * Returns the work queue model type that HtWorkQueue implements.
     */
    IHtWorkQueue getHtWorkQueue();

    IHtLocPosition getFromPosition();

    IHtLocPosition getToPosition();

    IHtLocPosition getUfvLastKnownPosition();

    boolean isWiUnitPluggedReefer();

    IHtChe getAssignedChe();

    IHtChe getIntendedChe();

    Long getWiNominatedCheGkey();

    void setAllowedAsyncIfSecondTwin(final boolean inAllowedAsyncIfSecondTwin);

    boolean getAllowedAsyncIfSecondTwin();

    Double getUnitGoodsAndCtrWtKg();

    boolean mustCollectFirstInTwinPair();

    void setMustCollectFirstInTwinPair(final boolean inMustCollectFirstInTwinPair);
}
