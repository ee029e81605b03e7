package com.talbero.control.portal.optimization.rgc.snapshot;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcYardStack;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.vividsolutions.jts.geom.LineString;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * An RGC model that can be changed.
 */
public interface IRgcModelMutator extends IRgcModel {

    /**
     * Sets the rail tracks.
     */
    void setRailTracks(IndexSet<IRgcRailTrack> inRailTracks);

    /**
     * Sets the trains.
     */
    void setTrains(IndexSet<IRgcTrain> inTrains);

    /**
     * Sets the rail cars.
     */
    void setRailCars(@NotNull IndexSet<? extends IRgcRailcar> inRgcRailcars);

    /**
     * Sets the workers.
     */
    void setWorkers(@NotNull IndexSet<? extends IRgcWorker> inWorkers);

    /**
     * Sets the assigned workers.
     */
    void setAssignedWorkers(@NotNull IndexSet<? extends IRgcWorker> inAssignedWorkers);

    /**
     * Sets the units.
     */
    void setUnits(@NotNull IndexSet<? extends IRgcUnit> inUnits);

    /**
     * Sets the RGC moves.
     */
    void setRgcMoves(@NotNull IndexSet<? extends IRgcMove> inRgcMoves);

    /**
     * Sets the track plan gkey.
     */
    void setTrackPlanGkey(Serializable inTrackPlanGkey);

    /**
     * Sets the snapshot time.
     */
    void setSnapshotTime(@NotNull Date inSnapshotTime);

    /**
     * Sets the scheduling not required.
     */
    void setSchedulingNotRequired(String inReason);

    /**
     * Sets the anchor line string.
     */
    void setAnchorLineString(@NotNull LineString inAnchorLineString);

    /**
     * Sets the is high priority moves.
     */
    void setIsHighPriorityMoves(boolean inIsHighPriorityMoves);

    /**
     * Sets the solve for priority moves.
     */
    void setSolveForPriorityMoves(boolean inSolveForPriorityMoves);

    /**
     * Sets the is rebalance enabled.
     */
    void setIsRebalanceEnabled(boolean inIsRebalanceEnabled);

    /**
     * Adds a transfer zone stack.
     */
    void addTzStack(IRgcYardStack inTzStack);

}
