/*
 * Describes a move that AHT control actions carry. It holds the move's keys, kind, start and end
 * waypoints, and eligible transfer zones at origin and destination. It also holds status and crane
 * data such as move time, intended crane, preferred transfer type and planned arrival. It offers
 * precedence and swap tests against other moves, dispatch-related flags, and the set of control
 * action types allowed for the move. Default methods supply inclusion behaviour and a fallback
 * dispatched time.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAhtMove extends IMove, IOptionalProperties {

    @NotNull
    Serializable getMoveGkey();

    @Nullable
    Serializable getJobGKey();

    /**
     * Keyed by zone location group type, with one waypoint per group type at the move's origin;
     * the destination form below has the same shape.
     */
    @NotNull
    Map<ZoneLocationGroupType, IAhtWaypoint> getEligibleTransferZonesAtOrigin();

    @NotNull
    Map<ZoneLocationGroupType, IAhtWaypoint> getEligibleTransferZonesAtDestination();

    void setJobGKey(Serializable inJobGKey);

    IAhtInstructionType getInstructionType();

    boolean isComplete();

    boolean isTwinnable();

    boolean isOpportunisticTwin();

    @NotNull
    String getNameKey();

    @NotNull
    String getJobId();

    @NotNull
    IMoveKind getMoveKind();

    void setMoveKind(@NotNull IMoveKind inMoveKind);

    IAhtWaypoint getStartWaypoint();

    void setStartWaypoint(@NotNull IAhtWaypoint inStartWaypoint);

    IAhtWaypoint getEndWaypoint();

    void setEndWaypoint(@NotNull IAhtWaypoint inEndWaypoint);

    @Deprecated
    Date getEstimatedCraneMoveTime();

    /**
     * Replaces the deprecated getter above. Here the crane time is looked up by drive stage, as
     * are the intended crane, preferred transfer type and planned arrival in the methods below.
     */
    @Nullable
    Date getEstimatedCraneMoveTime(@NotNull IAhtDriveStage inDriveStage);

    @Nullable
    Serializable getIntendedCraneGkey(@NotNull IAhtDriveStage inDriveStage);

    ControlHorizTransferTypeEnum getPreferedCraneTransferType(@NotNull IAhtDriveStage inDriveStage);

    void setPreferedCraneTransferType(@NotNull IAhtDriveStage inDriveStage, @NotNull ControlHorizTransferTypeEnum inTransferType);

    @Deprecated
    void setEstimatedCraneMoveTime(@NotNull Date inEstimatedCraneMoveTime);

    void setEstimatedCraneMoveTime(@NotNull IAhtDriveStage inDriveStage, @Nullable Date inEstimatedCraneMoveTime);

    void setIntendedCraneGkey(@NotNull IAhtDriveStage inDriveStage, @NotNull Serializable inCraneGkey);

    Date getPlannedArrivalTime(@NotNull IAhtDriveStage inDriveStage);

    void setPlannedArrivalTime(@NotNull IAhtDriveStage inDriveStage, Date inPlannedArrivalTime);

    IAhtMoveStatus getStatus();

    void setStatus(@NotNull IAhtMoveStatus inStatus);

    void setItvDispatchedTime(@NotNull Date inItvDispatchedTime);

    // Default: one hour from now
    @NotNull
    default Date getItvDispatchedTime() {
        // Computed from the current time on every call, so the result moves forward between calls.
        // It does not read anything passed to setItvDispatchedTime unless an implementation
        // overrides this method.
        return DateUtils.addSeconds(ArgoUtils.timeNow(), 3600);
    }

    @Deprecated
    String getVesselPosition();

    @Deprecated
    void setVesselPosition(String inVesselPosition);

    List<Serializable> getRelatedMoveKeys();

    @Nullable
    IAhtZone getAssociatedZone(IAhtDriveStage inDriveStage);

    @Deprecated
    boolean isPreceeding(@NotNull IAhtMove inMove);

    @Deprecated
    boolean isPreceeding(@NotNull IAhtMove inMove, @NotNull IAhtDriveStage inDriveStage);

    boolean isDriveStagePrecedingAnyOfInputMovesDriveStages(@NotNull IAhtDriveStage inDriveStage, @NotNull IAhtMove inMove);

    boolean isAnyDriveStagePrecedingAnyOfInputMovesDriveStages(@NotNull IAhtMove inMove);

    boolean isMustFetchDirectIfSecondTwin();

    boolean isSwappableWith(@NotNull IAhtMove inMove, @NotNull IAhtDriveStage inDriveStage);

    boolean isAbandoned();

    boolean isAscWaActive();

    boolean isAsynchDeliver();

    boolean isAgvEnrouteOrArrivedAtAsc();

    boolean isDispatchable();

    boolean isCarried();

    boolean isBlocked();

    void setAgvEnrouteOrArrivedAtAsc(boolean inAgvEnrouteOrArrivedAtAsc);

    void setAscWaActive(boolean inAscWaActive);

    void setAsynchDeliver(boolean inAsynchDeliver);

    void setDispatchToBusyFlags(WorkInstruction inWorkInstruction, WiMoveKindEnum inMoveKind);

    boolean isAgvDeliveringToSameZone(IAhtWorker inWorker);

    void addToAllowableControlActions(IAhtControlActionType inControlActionType);

    boolean isControlActionTypeAllowable(IAhtControlActionType inControlActionType);

    boolean isInFirstActiveWq();

    void setInFirstActiveWq(boolean inInFirstActiveWq);

    void setWiSequenceByWqPos(int inWiSequence);

    int getWiSequenceByWqPow();

    /**
     * By default every move counts as included, and the default excludeMove and includeMove below
     * do not change that.
     */
    default boolean isIncluded() {
        return true;
    }

    default void excludeMove(@NotNull String inReason) {
        // Throws IllegalArgumentException with the given message when the move is not
        // dispatchable, and otherwise does nothing; the reason argument is not used.
        Preconditions.checkArgument(isDispatchable(), "Cannot exclude non-productive move");
    }

    /**
     * Does nothing by default, so the reason is discarded and the default isIncluded keeps
     * returning true.
     */
    default void includeMove(@NotNull String inReason) {
    }
}
