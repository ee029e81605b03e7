/*
 * Wraps a point of work's gkey and name as an AGV waypoint. That name serves unchanged as both its
 * coordinate-system name and its endpoint, whatever the drive data provider. The full point of
 * work is loaded on demand by gkey.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.persistence.HibernateApi;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PowBackedAgvWaypoint extends AgvWaypoint {

    public PowBackedAgvWaypoint(@NotNull Serializable inPowGkey, @NotNull String inPowName) {
        super(inPowGkey, inPowName);
    }

    @Nullable
    @Override
    protected String getNameForCoordSystem(@NotNull IDriveDataProvider inDriveDataProvider) {
        return _nameKey;
    }

    public PointOfWork getPointOfWork() {
        // Loads through HibernateApi on each call; nothing is cached in the waypoint.
        return (PointOfWork) HibernateApi.getInstance().get(PointOfWork.class, getGkey());
    }

    @Override
    public<T> T getEndpoint() {
        return (T) _nameKey;
    }
}
