/*
 * Describes a waypoint that is both an optimization waypoint and a distance endpoint, classifies
 * where and how a transfer happens there, and converts itself for another coordinate system.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.optimization.IWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.model.IDistanceEndpoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAgvWaypoint extends IWaypoint, IDistanceEndpoint {

    AgvWaypointTypeEnum getAgvWaypointType();

    TransferLocationEnum getTransferLocationEnum();
    
    ZoneLocationGroupType getTransferPositionType();

    QueueServerClass getTransferType();
    
    /**
     * Implementations may return null, so callers must check the result before use.
     */
    @Nullable
    IAhtWaypoint convertToCoordSystem(@NotNull IDriveDataProvider inDriveDataProvider);
    
    boolean isMatching(ZoneLocationGroupType inIsMatchingLocationGroupType);
}
