package com.talbero.control.portal.optimization.rgc.snapshot.worker;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcRange;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An RGC worker that can be changed.
 */
public interface IRgcWorkerMutator extends IRgcWorker {

    /**
     * Sets the start waypoint.
     */
    void setStartWaypoint(@NotNull final IRgcWaypoint inStartWaypoint);

    /**
     * Sets the last known waypoint.
     */
    void setLastKnownWaypoint(@NotNull final IRgcWaypoint inLastKnownWaypoint);

    /**
     * Sets the last time.
     */
    void setLastTime(@NotNull final Date inLastTime);

    /**
     * Sets the kinematic constants.
     */
    void setKinematicConstants(@NotNull final IRgcKinematicConstants inKinematicConstants);

    /**
     * Sets the accessible ranges.
     */
    void setAccessibleRanges(@NotNull final Collection<? extends IRgcRange> inRanges);

    /**
     * Sets the CHE status enum.
     */
    void setCheStatusEnum(@NotNull final CheStatusEnum inCheStatusEnum);

    /**
     * Sets the start time.
     */
    void setStartTime(@NotNull final Date inStartTime);

    /**
     * Sets the assigned moves.
     */
    void setAssignedMoves(final List<IRgcMove> inAssignedMoves);

    /**
     * Sets the busy.
     */
    void setBusy();

    /**
     * Sets the move count before rebalance.
     */
    void setMoveCountBeforeRebalance(long inMoveCount);

    /**
     * Sets the working direction.
     */
    void setWorkingDirection(int inWorkingDirection);

}
