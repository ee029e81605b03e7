package com.talbero.control.portal.optimization.rgc.snapshot.worker;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcRange;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A rail gantry crane of the RGC model: where and when it starts, its moves, ranges and status.
 */
public interface IRgcWorker extends IWorker {

    /**
     * Returns the start waypoint.
     */
    @NotNull
    IRgcWaypoint getStartWaypoint();

    /**
     * Returns the last known waypoint.
     */
    @NotNull
    IRgcWaypoint getLastKnownWaypoint();

    /**
     * Returns the last time.
     */
    @NotNull
    Date getLastTime();

    /**
     * Returns the kinematic constants.
     */
    @NotNull
    IRgcKinematicConstants getKinematicConstants();

    /**
     * Returns the assigned moves.
     */
    @NotNull
    List<IRgcMove> getAssignedMoves();

    /**
     * Returns the accessible ranges.
     */
    @NotNull
    Collection<IRgcRange> getAccessibleRanges();

    /**
     * Returns the CHE status enum.
     */
    @NotNull
    CheStatusEnum getCheStatusEnum();

    /**
     * Returns the start time.
     */
    @NotNull
    Date getStartTime();

    /**
     * Returns the mutator.
     */
    IRgcWorkerMutator getMutator();

    /**
     * Returns the move count before rebalance.
     */
    long getMoveCountBeforeRebalance();

    /**
     * Returns the busy flag.
     */
    boolean isBusy();

    /**
     * Returns the ongoing move.
     */
    @Nullable
    IRgcMove getOngoingMove();

    /**
     * Returns the accessible flag.
     */
    boolean isAccessible(@NotNull IRgcWaypoint inWaypoint);

    /**
     * Returns the working direction.
     */
    int getWorkingDirection();

}
