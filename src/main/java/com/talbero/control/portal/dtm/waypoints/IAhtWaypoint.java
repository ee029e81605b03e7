package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.optimization.IWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.model.IDistanceEndpoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A point on the horizontal transport track where a drive can stop for a while.
 */
public interface IAhtWaypoint extends IWaypoint, IDistanceEndpoint {

    /**
     * @return the kind of waypoint
     */
    AhtWaypointTypeEnum getAgvWaypointType();

    /**
     * @return the transfer location of this waypoint
     */
    TransferLocationEnum getTransferLocationEnum();

    /**
     * @return where in its transfer zone this waypoint lies
     */
    ZoneLocationGroupType getTransferPositionType();

    /**
     * @return the transfer type served at this waypoint
     */
    QueueServerClass getTransferType();

    /**
     * @param inDriveDataProvider the provider whose coordinate system is wanted
     * @return the provider's waypoint for this one, or null if it has none
     */
    @Nullable
    IAhtWaypoint convertToCoordSystem(@NotNull IDriveDataProvider inDriveDataProvider);

    /**
     * @param inIsMatchingLocationGroupType the position type asked for
     * @return whether this waypoint lies at that position type (UNSPECIFIED matches any)
     */
    boolean isMatching(ZoneLocationGroupType inIsMatchingLocationGroupType);
}
