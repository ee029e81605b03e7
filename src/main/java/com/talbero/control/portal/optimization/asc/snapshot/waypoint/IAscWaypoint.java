package com.talbero.control.portal.optimization.asc.snapshot.waypoint;

import com.talbero.control.portal.optimization.IWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.io.Serializable;

/**
 * A place of an ASC model: a slot in the block, a transfer point or a place outside the block.
 */
public interface IAscWaypoint extends IWaypoint, IOptionalProperties {

    /**
     * Returns true if the waypoint lies outside the block.
     */
    boolean isExternalToBlock();

    /**
     * Returns the coordinates.
     */
    IAscCoordinates getCoordinates();

    /**
     * Returns true if the other waypoint has the same coordinates.
     */
    boolean isSameCoordinate(IAscWaypoint inOther);

    /**
     * Returns true if the other waypoint is in the same stack.
     */
    boolean isSameStack(IAscWaypoint inOther);

    /**
     * Returns true if this waypoint is stacked above the other.
     */
    boolean isStackedAbove(IAscWaypoint inOther);

    /**
     * Returns true if fully is defined.
     */
    boolean isFullyDefined();

    /**
     * Returns true if the waypoint is in the main stowage block.
     */
    boolean isInMainStowageBlock();

    /**
     * Returns true if the waypoint is in a transfer zone.
     */
    boolean isInTransferZone();

    /**
     * Returns the bin gkey.
     */
    Serializable getBinGkey();

    /**
     * Returns a description of the waypoint.
     */
    String describeWaypoint();

    /**
     * Returns true if the waypoint is in a cantilever block.
     */
    boolean isInCantileverBlock();

    /**
     * Returns true if the waypoint is in an end-loading block.
     */
    boolean isInEndLoadingBlock();

    /**
     * Returns the distance from this waypoint to the other in centimeters.
     */
    double distanceTo(IAscWaypoint inOther);
}
