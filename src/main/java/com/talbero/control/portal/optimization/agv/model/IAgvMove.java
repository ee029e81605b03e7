package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An encapsulation of a move or an agv to perform.
 * Shares some similarity with IMove, but is in a sense different enough to be a distinguishing class.
 * There could be scenarios where it is refactored to the extent of implementing a common interface,
 * but it demands a degree of flexibility and extensibility that can be presumed as future needs are uncertain.
 */
public interface IAgvMove extends IMove, IOptionalProperties {

    /**
     * Gets the database generated key corresponding to this move in the host system.
     *
     * @return the database primary key for this move
     */
    @NotNull
    Serializable getMoveGkey();

    /**
     * Gets the database generated key corresponding to the job of this move in the host system.
     *
     * @return the database primary key for the job of this move
     */
    @Nullable
    Serializable getJobGKey();

    /**
     * Never null. Each entry pairs a zone location group with a waypoint eligible for transfer at
     * the origin.
     */
    @NotNull
    Map<ZoneLocationGroupType, IAgvWaypoint> getEligibleTransferZonesAtOrigin();

    @NotNull
    Map<ZoneLocationGroupType, IAgvWaypoint> getEligibleTransferZonesAtDestination();

    /**
     * Pairs with the nullable getJobGKey. Unlike most setters here, it does not declare its
     * argument non-null.
     */
    void setJobGKey(Serializable inJobGkey);

    /**
     * DBBackedAgvControlActionPredicate compares this type's name key with "Dispatch" and does not
     * null-check it.
     */
    IAgvInstructionType getInstructionType();

    boolean isComplete();

    @Override
    @NotNull
    String getNameKey();

    @NotNull
    String getJobId();

    /**
     * DBBackedAgvControlActionPredicate calls asEnum() on this to answer move-kind queries.
     */
    @NotNull
    IMoveKind getMoveKind();
    void setMoveKind(@NotNull IMoveKind inMoveKind);

    @NotNull
    IAgvWaypoint getStartWaypoint();
    void setStartWaypoint(@NotNull IAgvWaypoint inWaypoint);

    @NotNull
    IAgvWaypoint getEndWaypoint();
    void setEndWaypoint(@NotNull IAgvWaypoint inWaypoint);
    /**
     * Deprecated in favour of the overload taking a drive stage, since crane times are kept per
     * stage.
     */
    @Deprecated
    Date getEstimatedCraneMoveTime();

    /**
     * Per-stage crane time. It may be null for a stage, so callers must check.
     */
    @Nullable
    Date getEstimatedCraneMoveTime(@NotNull IAgvDriveStage inSegmentDriveStage);

    @Nullable
    Serializable getIntendedCraneGkey(@NotNull IAgvDriveStage inSegmentDriveStage);

    ControlHorizTransferTypeEnum getPreferedCraneTransferType(@NotNull IAgvDriveStage inSegmentDriveStage);

    /**
     * Both stage and transfer type are required, and the getter reads back by the same stage.
     */
    void setPreferedCraneTransferType(@NotNull IAgvDriveStage inSegmentDriveStage, @NotNull ControlHorizTransferTypeEnum inPreferedCraneTransferType);

    @Deprecated
    void setEstimatedCraneMoveTime(@NotNull Date inEstimatedCraneMoveTime);

    void setEstimatedCraneMoveTime(@NotNull IAgvDriveStage inSegmentDriveStage, @NotNull Date inEstimatedCraneMoveTime);

    void setIntendedCraneGkey(@NotNull IAgvDriveStage inSegmentDriveStage, @NotNull Serializable inCraneGkey);

    Date getPlannedArrivalTime(@NotNull IAgvDriveStage inSegmentDriveStage);

    /**
     * The arrival date is not declared non-null, unlike the other per-stage setters.
     */
    void setPlannedArrivalTime(@NotNull IAgvDriveStage inSegmentDriveStage, Date inPlannedArrivalTime);

    @NotNull
    IAgvMoveStatus getStatus();

    void setStatus(@NotNull IAgvMoveStatus inAgvMoveStatus);

    @Deprecated
    String getVesselPosition();
    @Deprecated
    void setVesselPosition(String inVesselPosition);
    List<Serializable> getRelatedMoveKeys();

    /**
     * May be null for a drive stage, so callers must check before use.
     */
    @Nullable
    IAgvZone getAssociatedZone(IAgvDriveStage inDriveStage);

    boolean isPreceeding(IAgvMove inOtherMove);

    boolean isAbandoned();
}
