/*
 * Represents a berth bollard as an AGV waypoint: the type is always BOLLARD and the transfer type
 * synchronous. Every drive data provider sees it under its own name. Ingress and egress vertex
 * keys come straight from the BerthMarker, which is reloaded by gkey, and each key is cached once
 * found.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.business.model.BerthMarker;

import java.io.Serializable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BollardBackedAhtWaypoint extends VertexWaypoint {
	public BollardBackedAhtWaypoint(@NotNull BerthMarker inBollard) {
		super(inBollard.getBhmGkey(), inBollard.getBhmName());
		_agvWaypointType = AhtWaypointTypeEnum.BOLLARD;
		_transferType = QueueServerClass.getSynchronousTransferType();
	}

	@Nullable
	@Override
	protected String getNameForCoordSystem(@NotNull IDriveDataProvider inProvider) {
		return _nameKey;
	}

	public BerthMarker getBollard() {
		// Reloads the BerthMarker by the waypoint gkey on every call.
		return (BerthMarker) HibernateApi.getInstance().get(BerthMarker.class, getGkey());
	}
	/**
	 * Returns the graph vertex GKEY that the given waypoint corresponds to, or null if there isn't one
	 */
	@Override
	public Serializable getEgressVertexGkey() {
		// Unlike bin waypoints, there is no fallback to the ingress vertex. A missing vertex is
		// logged and left uncached, so the next call tries again.
		if(_egressVertexGkey == null) {
			GraphVertex vertex = getBollard().getBhmEgressVertex();
			if(vertex != null) {
				_egressVertexGkey = vertex.getPrimaryKey();
			} else {
				LOGGER.error("Could not get egress vertex for AGV waypoint: " + getNameKey());
			}
		}
		return _egressVertexGkey;
	}

	@Override
	public Serializable getIngressVertexGkey() {
		// Same pattern as the egress getter, using the bollard's ingress vertex with no egress
		// fallback.
		if(_ingressVertexGkey == null) {
			GraphVertex vertex = getBollard().getBhmIngressVertex();
			if(vertex != null) {
				_ingressVertexGkey = vertex.getPrimaryKey();
			} else {
				LOGGER.error("Could not get ingress vertex for AGV waypoint: " + getNameKey());
			}
		}
		return _ingressVertexGkey;
	}

	public <T> T getEndpoint() {
		// Unchecked cast: callers must assign the result to a type that accepts BerthMarker.
		return (T) getBollard();
	}


	private static final Logger LOGGER = LogManager.getLogger(BollardBackedAhtWaypoint.class);
}
