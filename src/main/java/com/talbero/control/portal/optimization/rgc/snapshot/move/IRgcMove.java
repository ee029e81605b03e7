package com.talbero.control.portal.optimization.rgc.snapshot.move;

import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A move of the RGC model: one work instruction between two waypoints, with its unit, railcar, work queue and state.
 */
public interface IRgcMove extends IMove, IOptionalProperties {

    /**
     * Returns the unit.
     */
    @NotNull
    IRgcUnit getUnit();

    /**
     * Returns the WI gkey.
     */
    @NotNull
    Long getWiGkey();

    /**
     * Returns the start waypoint.
     */
    @NotNull
    IRgcWaypoint getStartWaypoint();

    /**
     * Returns the end waypoint.
     */
    @NotNull
    IRgcWaypoint getEndWaypoint();

    /**
     * Returns the move kind.
     */
    @NotNull
    IRgcMoveKind getMoveKind();

    /**
     * Returns the estimated move time.
     */
    @Nullable
    Date getEstimatedMoveTime();

    /**
     * Returns the assigned worker.
     */
    @Nullable
    IRgcWorker getAssignedWorker();

    /**
     * Returns the move in progress flag.
     */
    boolean isMoveInProgress();

    /**
     * Returns the inbound move flag.
     */
    boolean isInboundMove();

    /**
     * Returns the outbound move flag.
     */
    boolean isOutboundMove();

    /**
     * Returns the included flag.
     */
    boolean isIncluded();

    /**
     * Returns the excluded flag.
     */
    boolean isExcluded();

    /**
     * Returns the accepted flag.
     */
    boolean isAccepted();

    /**
     * Returns the deleted flag.
     */
    boolean isDeleted();

    /**
     * Returns the blocked flag.
     */
    boolean isBlocked();

    /**
     * Returns the twin move flag.
     */
    boolean isTwinMove();

    /**
     * Returns the in move stage to be locked flag.
     */
    boolean isInMoveStageToBeLocked();

    /**
     * Returns the locked flag.
     */
    boolean isLocked();

    /**
     * Returns the priority flag.
     */
    boolean isPriority();

    /**
     * Returns the twin move.
     */
    IRgcMove getTwinMove();

    /**
     * Returns the WQ gkey.
     */
    Long getWqGkey();

    /**
     * Returns the WQ order.
     */
    Double getWqOrder();

    /**
     * Returns the WQ name.
     */
    String getWqName();

    /**
     * Returns the WQ type.
     */
    WqTypeEnum getWqType();

    /**
     * Returns the WQ last activation time.
     */
    Date getWqLastActivationTime();

    /**
     * Returns the WI sequence.
     */
    Long getWiSequence();

    /**
     * Returns the move state.
     */
    String getMoveState();

    /**
     * Returns the move state reason.
     */
    String getMoveStateReason();

    /**
     * Returns the railcar.
     */
    @NotNull
    IRgcRailcar getRailcar();

    /**
     * Returns the mutator.
     */
    @NotNull
    IRgcMoveMutator getMutator();

    /**
     * Returns the held load already in TZ flag.
     */
    boolean isHeldLoadAlreadyInTz();

    /**
     * Returns the held discharge and chassis in TZ flag.
     */
    boolean isHeldDischargeAndChassisInTz();

    /**
     * Returns the move on hold flag.
     */
    boolean isMoveOnHold();

    /**
     * Returns the chassis in rail TZ flag.
     */
    boolean isChassisInRailTz();

    /**
     * Returns the log label.
     */
    @NotNull
    String getLogLabel();

    /**
     * Returns the log label for move excluded.
     */
    @NotNull
    String getLogLabelForMoveExcluded();

}
