package com.talbero.control.portal.optimization.asc.snapshot.worker;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An ASC crane as the scheduler sees it: where it is, what it is doing and which moves it is assigned.
 */
public interface IAscWorker extends IWorker, IOptionalProperties {

    /**
     * Returns true if the worker is busy.
     */
    boolean isBusy();

    /**
     * Returns the start waypoint.
     */
    IAscWaypoint getStartWaypoint();

    /**
     * Returns the kinematic constants.
     */
    IAscKinematicConstants getKinematicConstants();

    /**
     * Returns the ranges.
     */
    @NotNull
    Collection<IAscBlockRange> getRanges();

    /**
     * Returns the range over stowage block.
     */
    IAscBlockRange getRangeOverStowageBlock();

    /**
     * Returns true if the worker can reach the waypoint.
     */
    boolean isAccessible(@NotNull IAscWaypoint inWaypoint);

    /**
     * Returns the current move.
     */
    IAscMove getCurrentMove();

    /**
     * Returns the start time.
     */
    Date getStartTime();

    /**
     * Returns the assigned moves.
     */
    @NotNull
    List<IAscMove> getAssignedMoves();

    /**
     * Returns the assigned planned moves.
     */
    List<IAscMove> getAssignedPlannedMoves();

    /**
     * Returns the last known waypoint.
     */
    IAscWaypoint getLastKnownWaypoint();

    /**
     * Returns the job step state.
     */
    CheJobStepStateEnum getJobStepState();

    /**
     * Returns the che status enum.
     */
    CheStatusEnum getCheStatusEnum();

    /**
     * Returns the home waypoint.
     */
    IAscWaypoint getHomeWaypoint();

    /**
     * Returns the mutator.
     */
    IAscWorkerMutator getMutator();

    /**
     * Returns true if the worker is available.
     */
    boolean isAscWorkerAvailable();

    /**
     * Returns true if the worker is a side-loading crane.
     */
    boolean isSideLoadingCrane();

}
