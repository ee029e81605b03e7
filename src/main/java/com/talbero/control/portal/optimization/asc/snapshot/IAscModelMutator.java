package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Changes an ASC model while it is read.
 */
public interface IAscModelMutator extends IAscModel {

    /**
     * Sets the layout.
     */
    void setLayout(@NotNull IAscLayout inLayout);

    /**
     * Sets the move categories.
     */
    void setMoveCategories(@NotNull IndexSet<? extends IAscMoveCategory> inMoveCategories);

    /**
     * Sets the moves.
     */
    void setMoves(@NotNull IndexSet<? extends IAscMove> inMoves);

    /**
     * Sets the operation types.
     */
    void setOperationTypes(@NotNull IndexSet<? extends IAscOperationType> inOperationTypes);

    /**
     * Sets the move steps.
     */
    void setMoveSteps(@NotNull IndexSet<? extends IAscMoveStep> inMoveSteps);

    /**
     * Sets the waypoints.
     */
    void setWaypoints(@NotNull IndexSet<? extends IAscWaypoint> inWaypoints);

    /**
     * Sets the workers.
     */
    void setWorkers(@NotNull IndexSet<? extends IAscWorker> inWorkers);

    /**
     * Sets the units.
     */
    void setUnits(@NotNull IndexSet<? extends IAscUnit> inUnits);

    /**
     * Sets the snapshot time.
     */
    void setSnapshotTime(@NotNull Date inSnapshotTime);

    /**
     * Sets the move workflows.
     */
    void setMoveWorkflows(@NotNull IndexSet<? extends IMoveWorkflow> inMoveWorkflows);

    /**
     * Sets the transfer types.
     */
    void setTransferTypes(@NotNull IndexSet<? extends ITransferType> inTransferTypes);

    /**
     * Sets the time buckets.
     */
    void setTimeBuckets(@NotNull IndexSet<? extends IAscTimeBucket> inTimeBuckets);

}
