package com.talbero.control.portal.optimization.asc.snapshot.layout;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A block of the ASC layout: the stowage block or one of its transfer zones.
 */
public interface IAscBlock extends IAscBlockRange, IOptionalProperties {

    /**
     * Returns the nbr bays.
     */
    int getNbrBays();

    /**
     * Returns the nbr cells.
     */
    int getNbrCells();

    /**
     * Returns the nbr tiers.
     */
    int getNbrTiers();

    /**
     * Returns the transfer zone waypoints.
     */
    Collection<IAscTransferWaypoint> getTransferZoneWaypoints();

    /**
     * Adds a transfer zone waypoint to the block.
     */
    void addTransferZoneWaypoint(@NotNull IAscTransferWaypoint inTzWaypoint);

    /**
     * Returns the bay waypoints.
     */
    Collection<IAscWaypoint> getBayWaypoints();

    /**
     * Adds a bay waypoint to the block.
     */
    void addBayWaypoint(@NotNull IAscWaypoint inWaypoint);

    /**
     * Returns true if the block supports moves of the given kind.
     */
    boolean blockSupportsMoveKind(WiMoveKindEnum inMoveKindEnum);

    /**
     * Returns the slot at the given bay, cell and tier indexes.
     */
    IAscBlockRange getSlot(int inBayIndex, int inCellIndex, int inTierIndex);

    /**
     * Returns the range of the block between the given indexes.
     */
    IAscBlockRange getSubRange(int inFirstBayIndex, int inLastBayIndex, int inFirstCellIndex, int inLastCellIndex, int inFirstTierIndex, int inLastTierIndex);

    /**
     * Returns the bay axis.
     */
    IAscBlockAxis getBayAxis();

    /**
     * Returns the cell axis.
     */
    IAscBlockAxis getCellAxis();

    /**
     * Returns the tier axis.
     */
    IAscBlockAxis getTierAxis();

    /**
     * Returns the waypoints in same exchange lane.
     */
    List<IAscTransferWaypoint> getWaypointsInSameExchangeLane(IAscWaypoint inWaypoint);

    /**
     * Returns true if the block is wheeled.
     */
    boolean isWheeledBlock();

}
