package com.talbero.control.portal.optimization.asc.snapshot.worker;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes an ASC worker while the model is read or scheduled.
 */
public interface IAscWorkerMutator extends IAscWorker {

    /**
     * Sets the kinematic constants.
     */
    void setKinematicConstants(@NotNull IAscKinematicConstants inKinematicConstants);

    /**
     * Sets the start time.
     */
    void setStartTime(@NotNull Date inStartTime);

    /**
     * Sets the start waypoint.
     */
    void setStartWaypoint(@NotNull IAscWaypoint inStartWaypoint);

    /**
     * Sets the current move.
     */
    void setCurrentMove(@Nullable IAscMove inCurrentMove);

    /**
     * Assigns a move after the worker's other assigned moves.
     */
    void addNextAssignedMove(@NotNull IAscMove inMove);

    /**
     * Unassigns all moves, the worker becoming free at the given time.
     */
    void unassignAllMoves(@NotNull Date inStartTime);

    /**
     * Unassigns all moves but the current one.
     */
    void unassignAllButCurrentMove();

    /**
     * Unassigns the move, the worker becoming free at the given time.
     */
    void unassignMove(IAscMove inMove, Date inStartTime);

    /**
     * Sets the last known waypoint.
     */
    void setLastKnownWaypoint(@NotNull IAscWaypoint inLastKnownWaypoint);

    /**
     * Sets the ranges.
     */
    void setRanges(@NotNull Collection<? extends IAscBlockRange> inRanges);

    /**
     * Sets the CHE status.
     */
    void setCheStatusEnum(@NotNull CheStatusEnum inCheStatusEnum);

    /**
     * Sets the job step state.
     */
    void setJobStepStateEnum(@NotNull CheJobStepStateEnum inJobStepStateEnum);

    /**
     * Sets the home waypoint.
     */
    void setHomeWaypoint(@NotNull IAscWaypoint inWaypoint);

}
