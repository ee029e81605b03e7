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
import com.talbero.inventory.business.monitor.IMonitoringEventCollection;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of one ASC block that the scheduler works on: its layout, workers, moves and the objects they refer to.
 */
public interface IAscModel extends IOptionalProperties {

    /**
     * Returns the block name.
     */
    String getBlockName();

    /**
     * Returns the ASC layout.
     */
    @NotNull
    IAscLayout getASCLayout();

    /**
     * Returns the moves.
     */
    @NotNull
    IndexSet<IAscMove> getMoves();

    /**
     * Returns the waypoints.
     */
    @NotNull
    IndexSet<IAscWaypoint> getWaypoints();

    /**
     * Returns the workers.
     */
    @NotNull
    IndexSet<IAscWorker> getWorkers();

    /**
     * Returns the move categories.
     */
    @NotNull
    IndexSet<IAscMoveCategory> getMoveCategories();

    /**
     * Returns the operation types.
     */
    @NotNull
    IndexSet<IAscOperationType> getOperationTypes();

    /**
     * Returns the move steps.
     */
    @NotNull
    IndexSet<IAscMoveStep> getMoveSteps();

    /**
     * Returns the snapshot time.
     */
    @NotNull
    Date getSnapshotTime();

    /**
     * Returns the units.
     */
    @NotNull
    IndexSet<IAscUnit> getUnits();

    /**
     * Returns the move workflows.
     */
    @NotNull
    IndexSet<IMoveWorkflow> getMoveWorkflows();

    /**
     * Returns the transfer types.
     */
    @NotNull
    IndexSet<ITransferType> getTransferTypes();

    /**
     * Returns the time buckets.
     */
    IndexSet<IAscTimeBucket> getTimeBuckets();

    /**
     * Returns the first move of the unit of the given id, or null.
     */
    @Nullable
    IAscMove findFirstMoveForUnit(String inUnitId);

    /**
     * Returns the monitoring event collector.
     */
    @NotNull
    IMonitoringEventCollection getMonitoringEventCollector();

    /**
     * Returns true if scheduling is required.
     */
    boolean isSchedulingRequired();

    /**
     * Marks the model as needing no scheduling, for the given reason.
     */
    void setSchedulingNotRequired(String inReason);

}
