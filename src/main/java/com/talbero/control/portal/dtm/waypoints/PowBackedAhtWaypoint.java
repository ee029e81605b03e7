package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.persistence.HibernateApi;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AHT waypoint that references a pick/put or connect/disconnect point of work.
 *
 */
public class PowBackedAhtWaypoint extends AhtWaypoint {

    /**
     * The point of work gkey and name become this waypoint's gkey and name key.
     */
    public PowBackedAhtWaypoint(@NotNull final Serializable inPointOfWorkGkey,
                                @NotNull final String inPointOfWorkName) {
        super(inPointOfWorkGkey, inPointOfWorkName);
    }

    @Nullable
    @Override
    protected String getNameForCoordSystem(@NotNull IDriveDataProvider inProvider) {
        //The name key is used for every coordinate system; no bollard position is resolved here.
        return _nameKey;
    }

    /**
     * Reads the point of work by this waypoint's gkey on every call; nothing is cached here.
     */
    public PointOfWork getPointOfWork() {
        return (PointOfWork) HibernateApi.getInstance().get(PointOfWork.class, getGkey());
    }

    /**
     * The cast is unchecked: the value is the String name key, whatever type the caller asks for.
     */
    @SuppressWarnings("unchecked")
    public <T> T getEndpoint() {
        return (T) _nameKey;
    }

}
