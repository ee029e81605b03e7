package com.talbero.control.business.dtm.providers;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  Basic ECI Drive Data Provider.
 *  invalidateAdditionalWaypointCaches is a hook for keeping any additional waypoint caches of a subclass in sync with the WaypointMap.
 *
 */

public class BasicEciDriveDataProvider extends AbstractEciDriveDataProvider {


    public static final String BEAN_ID = "basicEciDriveDataProvider";

    /**
     * No-op: this class keeps no caches beyond the base waypoint map, so nothing else needs
     * clearing for the yard.
     */
    @Override
    protected void invalidateAdditionalWaypointCaches(@NotNull Serializable inYardKey) {

     // other WaypointMap caches created in this class can be invalidated here to keep them in sync with the base WaypointMap
    }

    private static final Logger LOGGER = Logger.getLogger(BasicEciDriveDataProvider.class);
}
