/*
 * Builds an AHT waypoint backed by a simulation bin. It records the waypoint type, zone location
 * group, transfer location and endpoint bin, and picks a queueing transfer type from an explicit
 * preference or from the endpoint's rack and grounding.
 */
package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;

public class SimBeanBackedAhtWaypoint extends AhtWaypoint {
    
    public SimBeanBackedAhtWaypoint(String inWaypointId, AhtWaypointTypeEnum inAgvWaypointType, ZoneLocationGroupType inZoneLocationGroupType,
                                    TransferLocationEnum inTransferLocationEnum, SimBin inEndpoint, QueueServerClass inPreferredTransferType) {
        // The waypoint id is passed as both superclass arguments.
        super(inWaypointId, inWaypointId);
        _agvWaypointType = inAgvWaypointType;
        _zoneLocationGroupType = inZoneLocationGroupType;
        _transferLocationEnum = inTransferLocationEnum;
        _endpoint = inEndpoint;
        // A preferred transfer type overrides the derived one. Otherwise the transfer is
        // synchronous only for an endpoint with no rack that is not grounded, and asynchronous in
        // every other case.
        if (inPreferredTransferType != null) {
            _transferType = inPreferredTransferType;
        } else {
            _transferType = !inEndpoint.hasRack() && !inEndpoint.isGrounded() ?
                QueueServerClass.getSynchronousTransferType() :
                QueueServerClass.getAsynchronousTransferType();
        }
    }

    @Override
    public <T> T getEndpoint() {
        // Unchecked cast: the caller's T must accept the SimBin given at construction, or a
        // ClassCastException occurs where the result is used.
        return (T) _endpoint;
    }

    private Serializable _endpoint;

}
