package com.talbero.control.portal.optimization.rgc.snapshot;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcYardStack;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.inventory.business.monitor.IMonitoringEventCollection;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.vividsolutions.jts.geom.LineString;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of one track plan that the RGC scheduler works on: tracks, trains, railcars, workers, units and moves.
 */
public interface IRgcModel extends IOptionalProperties {

    /**
     * Returns the rail tracks.
     */
    @NotNull
    IndexSet<IRgcRailTrack> getRailTracks();

    /**
     * Returns the trains.
     */
    @NotNull
    IndexSet<IRgcTrain> getTrains();

    /**
     * Returns the rail cars.
     */
    @NotNull
    IndexSet<IRgcRailcar> getRailCars();

    /**
     * Returns the workers.
     */
    @NotNull
    IndexSet<IRgcWorker> getWorkers();

    /**
     * Returns the assigned workers.
     */
    @NotNull
    IndexSet<IRgcWorker> getAssignedWorkers();

    /**
     * Returns the units.
     */
    @NotNull
    IndexSet<IRgcUnit> getUnits();

    /**
     * Returns the RGC moves.
     */
    @NotNull
    IndexSet<IRgcMove> getRgcMoves();

    /**
     * Returns the excluded RGC moves.
     */
    @NotNull
    List<IRgcMove> getExcludedRgcMoves();

    /**
     * Returns the TZ stacks.
     */
    @NotNull
    List<IRgcYardStack> getTzStacks();

    /**
     * Finds the transfer zone stack of the bin, or null if there is none.
     */
    @Nullable
    IRgcYardStack findTzStack(@NotNull Long inBinGkey);

    /**
     * Returns whether there is a transfer zone stack for the bin.
     */
    boolean tzStackExists(@NotNull Long inBinGkey);

    /**
     * Returns the included RGC moves.
     */
    @NotNull
    Collection<IRgcMove> getIncludedRgcMoves();

    /**
     * Returns the track plan gkey.
     */
    @NotNull
    Serializable getTrackPlanGkey();

    /**
     * Returns the snapshot time.
     */
    @NotNull
    Date getSnapshotTime();

    /**
     * Returns the scheduling required flag.
     */
    boolean isSchedulingRequired();

    /**
     * Returns the high priority moves flag.
     */
    boolean isHighPriorityMoves();

    /**
     * Returns whether the solve is for the priority moves.
     */
    boolean solveForPriorityMoves();

    /**
     * Returns the model mutator.
     */
    IRgcModelMutator getModelMutator();

    /**
     * Returns the anchor line string.
     */
    LineString getAnchorLineString();

    /**
     * Returns the move by WI gkey.
     */
    IRgcMove getMoveByWiGkey(Long inWiGkey);

    /**
     * Returns the rebalance enabled flag.
     */
    boolean isRebalanceEnabled();

    /**
     * Returns the monitoring event collector.
     */
    IMonitoringEventCollection getMonitoringEventCollector();

}
