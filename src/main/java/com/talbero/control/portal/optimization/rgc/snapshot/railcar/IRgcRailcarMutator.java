package com.talbero.control.portal.optimization.rgc.snapshot.railcar;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An RGC railcar that can be changed.
 */
public interface IRgcRailcarMutator extends IRgcRailcar, IRgcRailcar.IMutator {

    /**
     * Sets the train.
     */
    void setTrain(IRgcTrain inTrain);

    /**
     * Sets the rail track.
     */
    void setRailTrack(IRgcRailTrack inRailTrack);

    /**
     * Sets the railcar centroid.
     */
    void setRailcarCentroid(Point inRailcarCentroid);

    /**
     * Sets the railcar ID.
     */
    void setRailcarId(String inRailcarId);

    /**
     * Sets how many 20-foot units fit on a platform.
     */
    void setMax20sPerPlatform(Long inMax20sPerPlatform);

    /**
     * Sets the moves.
     */
    void setMoves(IndexSet<IRgcMove> inMoves);

    /**
     * Adds the centroids of the platforms, by platform id.
     */
    void addAllPlatformCentroids(Map<Long, Point> inPlatformCentroidMap);

    /**
     * Adds the transfer point geometry of a platform.
     */
    void addPlatformToTpGeometry(@NotNull Long inPlatformId, @Nullable Geometry inPolygon);

}
