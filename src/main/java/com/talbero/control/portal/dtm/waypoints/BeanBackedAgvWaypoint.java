/*
 * Holds a waypoint whose identifier serves as both gkey and name, and whose waypoint type, zone
 * position group, transfer location and endpoint object are all supplied by the caller; the
 * transfer type keeps the base class's undefined request.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;

import java.io.Serializable;

/**
 * Java bean (POJO) backed AGV Waypoint implementation
 *
 */
public class BeanBackedAgvWaypoint extends AgvWaypoint {

	private Serializable _endpoint;

	public BeanBackedAgvWaypoint(String inWaypointId, AgvWaypointTypeEnum inAgvWaypointType,
	                             ZoneLocationGroupType inZoneLocationGroupType, TransferLocationEnum inTransferLocationEnum,
	                             Serializable inEndpoint) {
		super(inWaypointId, inWaypointId);
		_agvWaypointType = inAgvWaypointType;
		_zoneLocationGroupType = inZoneLocationGroupType;
		_transferLocationEnum = inTransferLocationEnum;
		_endpoint = inEndpoint;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getEndpoint() {
		// The cast is unchecked, so a caller asking for the wrong type gets a ClassCastException
		// where it uses the result.
		return (T) _endpoint;
	}
}
