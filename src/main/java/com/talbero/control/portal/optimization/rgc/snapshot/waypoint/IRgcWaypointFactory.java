package com.talbero.control.portal.optimization.rgc.snapshot.waypoint;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the waypoints of the RGC model.
 */
public interface IRgcWaypointFactory {

    /**
     * Creates the waypoint of a yard bin, or null.
     */
    @Nullable
    IRgcWaypoint createRgcBinBackedWaypoint(@NotNull AbstractBin inBin, @NotNull Geometry inCentroid);

    /**
     * Creates the waypoint of a position on a railcar.
     */
    IRgcWaypoint createRgcRailcarWaypoint(LocPosition inLocPosition, IRgcRailcar inRailcar, Map<Long, Point> inPlatformCentroidMap, EquipBasicLengthEnum inUnitLength);

    /**
     * Calculates the centroid of a unit on a railcar platform, or null.
     */
    @Nullable
    Point calculateUnitCentroid(@NotNull RgcRailcarWaypoint inWaypoint, @NotNull Long inMax20sPerPlatform, @NotNull Point inPlatformCentroid, @NotNull LineString inLineString, @NotNull EquipBasicLengthEnum inUnitLength);

    /**
     * Reads the platform and slot of the position into the waypoint.
     */
    void extractPosSlot(RgcRailcarWaypoint inWaypoint, LocPosition inLocPosition, IRgcRailcar inRailcar);

}
