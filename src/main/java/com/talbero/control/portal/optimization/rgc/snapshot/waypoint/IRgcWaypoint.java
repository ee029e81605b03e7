package com.talbero.control.portal.optimization.rgc.snapshot.waypoint;

import com.talbero.control.portal.optimization.IWaypoint;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import org.jetbrains.annotations.Nullable;

/**
 * A place where an RGC picks or sets a unit: a yard bin or a railcar platform slot, with its centroid.
 */
public interface IRgcWaypoint extends IWaypoint {

    /**
     * Returns the centroid.
     */
    Point getCentroid();

    /**
     * Returns the line string.
     */
    LineString getLineString();

    /**
     * Returns the tier.
     */
    int getTier();

    /**
     * Returns the platform ID.
     */
    @Nullable
    Long getPlatformId();

    /**
     * Returns the rail car ID.
     */
    @Nullable
    String getRailCarId();

}
