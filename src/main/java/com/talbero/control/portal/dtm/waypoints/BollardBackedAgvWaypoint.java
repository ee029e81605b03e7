/*
 * Wraps a berth marker as an AGV waypoint of type BOLLARD with the synchronous transfer type,
 * reloading the marker by gkey whenever it is needed. Its ingress and egress vertex keys come
 * straight from the marker and are cached after the first successful lookup, and its name is used
 * unchanged in every provider's coordinate system.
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

public class BollardBackedAgvWaypoint extends VertexWaypoint {

	public BollardBackedAgvWaypoint(@NotNull BerthMarker inBollard) {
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
		// Loads the marker by gkey on each call; getEndpoint and both vertex getters go through
		// it.
		return (BerthMarker) HibernateApi.getInstance().get(BerthMarker.class, getGkey());
	}

	@Override
	public Serializable getEgressVertexGkey() {
		// There is no fallback to the other direction: a marker without an egress vertex leaves
		// the cache null, so every call reloads the marker and logs the error again.
		if (_egressVertexGkey == null) {
			GraphVertex vertex = getBollard().getBhmEgressVertex();
			if (vertex != null) {
				_egressVertexGkey = vertex.getPrimaryKey();
			} else {
				LOGGER.error("Could not get egress vertex for AGV waypoint: " + getNameKey());
			}
		}
		return _egressVertexGkey;
	}

	@Override
	public Serializable getIngressVertexGkey() {
		if (_ingressVertexGkey == null) {
			GraphVertex vertex = getBollard().getBhmIngressVertex();
			if (vertex != null) {
				_ingressVertexGkey = vertex.getPrimaryKey();
			} else {
				LOGGER.error("Could not get ingress vertex for AGV waypoint: " + getNameKey());
			}
		}
		return _ingressVertexGkey;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getEndpoint() {
		return (T) getBollard();
	}

	private static final Logger LOGGER = LogManager.getLogger(BollardBackedAgvWaypoint.class);
}
