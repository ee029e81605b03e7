/*
 * Builds an AHT waypoint from explicit values and carries an arbitrary serializable endpoint
 * object alongside it.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;

public class BeanBackedAhtWaypoint extends AhtWaypoint{

	
	private Serializable _endpoint;
	

	
	
	/**
	 * The cast is unchecked, so a wrong type fails with ClassCastException only where the caller
	 * uses the result.
	 */
	public <T> T getEndpoint(){
		return (T)_endpoint;
	}
		
	public BeanBackedAhtWaypoint(String inWaypointId, AhtWaypointTypeEnum inAgvWaypointType,
								 ZoneLocationGroupType inZoneLocationGroupType,
								 TransferLocationEnum inTransferLocationEnum,
								 Serializable inEndpoint){

		// Uses the id as both key and name, so a null id throws NullPointerException; the defaults
		// set there are replaced below.
		super(inWaypointId, inWaypointId);
		
		_agvWaypointType = inAgvWaypointType;
		_zoneLocationGroupType = inZoneLocationGroupType;
		_transferLocationEnum = inTransferLocationEnum;

		_endpoint = inEndpoint;
		// Replaces the parent's undefined transfer class with the synchronous one.
		_transferType = QueueServerClass.getSynchronousTransferType();
		
	}
	
}
