package com.talbero.control.portal.optimization.rgc.snapshot.railcar;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A railcar of the RGC model: its track, train, platforms and moves.
 */
public interface IRgcRailcar extends IIndexableObject {

    /**
     * Returns the railcar gkey.
     */
    @NotNull
    Long getRcarGkey();

    /**
     * Returns the railcar visit gkey.
     */
    @NotNull
    Long getRcarVisitGkey();

    /**
     * Returns the rail track.
     */
    @NotNull
    IRgcRailTrack getRailTrack();

    /**
     * Returns the train.
     */
    @NotNull
    IRgcTrain getTrain();

    /**
     * Returns the railcar centroid.
     */
    Point getRailcarCentroid();

    /**
     * Returns how many 20-foot units fit on a platform.
     */
    @NotNull
    Long getMax20sPerPlatform();

    /**
     * Returns the mutator.
     */
    IRgcRailcarMutator getMutator();

    /**
     * Returns the railcar ID.
     */
    @NotNull
    String getRailcarId();

    /**
     * Returns the moves.
     */
    @NotNull
    IndexSet<IRgcMove> getMoves();

    /**
     * Returns the platform centroid map.
     */
    Map<Long, Point> getPlatformCentroidMap();

    /**
     * Returns the platform to TP geometry map.
     */
    Map<Long, Geometry> getPlatformToTpGeometryMap();

    /**
     * The part of a railcar's mutator that sets its moves.
     */
    interface IMutator {

        /**
         * Sets the moves.
         */
        void setMoves(IndexSet<IRgcMove> inMoves);
    }

}
