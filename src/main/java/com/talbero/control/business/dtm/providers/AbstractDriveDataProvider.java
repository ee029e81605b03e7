/*
 * Keeps a cache of waypoints for each yard, keyed by waypoint name, and leaves the loading, the
 * drive-data caching and the invalidation to subclasses. A lookup takes the yard key from the
 * thread context and reads that yard's map from _waypointCache. If the map is missing or empty, it
 * first loads the yard, which creates or fetches the map and lets the subclass's loadWaypoints
 * fill it in place. getYardKey requires both a thread user context and a yard key.
 */
package com.talbero.control.business.dtm.providers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDriveDataProvider implements IDriveDataProvider {

    @Override
    abstract public double getDriveData(IAhtWaypoint inFromWaypoint, IAhtWaypoint inToWaypoint, CheJobStepStateEnum inStepState, Date inStartTime, Date inEndTime) throws BizViolation;

    /**
     * Implementations fill the given map in place; it is the same map held in _waypointCache, so
     * lookups see the entries they add.
     */
    abstract protected void loadWaypoints(Serializable inYardKey,Map<String, IAhtWaypoint> inWaypointMap);

    /**
     * Both this and getWaypointMapForYardKey are synchronized on the instance, so only one thread
     * loads at a time. Loader exceptions are logged and swallowed, which can leave the map empty;
     * the next lookup then tries the load again.
     */
    protected synchronized void loadWaypointsForYardIfNeeded(@NotNull  Serializable inYardKey) {
        if (!isWaypointCacheWarm(inYardKey)) {
            Map<String, IAhtWaypoint> agvWaypointMap = getWaypointMapForYardKey(inYardKey);
            try {
                loadWaypoints(inYardKey,agvWaypointMap);
            } catch (Exception inThrowable) {
                LOGGER.error("loadWaypointsForYardIfNeeded: Exception while loading waypoints : " + inThrowable.getLocalizedMessage(), inThrowable);
            }
        }
    }

    @Override
    abstract public void invalidate(@NotNull Serializable inYardKey,boolean inForce);

    protected abstract  boolean isWaypointCacheWarm(@NotNull  Serializable inYardKey);

    abstract protected void putDriveDataToCache(String inFromName, String inToName, Object inValue, String inKey);

    @Nullable
    abstract protected Object getDriveDataFromCache(String inFromName, String inToName,String inKey);

    abstract protected void removeWaypointFromCache(IAhtWaypoint inWaypoint);

    @Override
    @Nullable
    public IAhtWaypoint getWaypoint(@Nullable String inWPName) {
        // A null name stops here with null, because ConcurrentHashMap.get throws
        // NullPointerException for a null key.
        if (inWPName == null) {
            LOGGER.error("inWPName is null");
            return null;
        }
        return getWaypointForYardKey(ContextHelper.getThreadYardKey(), inWPName);
    }

    @Override
    public void invalidate(@NotNull Collection<IAhtWaypoint> inAgvWaypoints) {
        // Each waypoint is handed to the subclass's removeWaypointFromCache in turn; an empty
        // collection removes nothing.
        for (IAhtWaypoint agvWaypoint : inAgvWaypoints) {
            removeWaypointFromCache(agvWaypoint);
        }
    }

    @Nullable
    protected IAhtWaypoint getWaypointForYardKey(@NotNull Serializable inYardKey, @NotNull String inWaypointName) {
        Map<String, IAhtWaypoint> agvWaypointMap = _waypointCache.get(inYardKey);

        // An empty map counts as cold, just like a missing one, so a yard whose load failed or
        // yielded nothing is reloaded on each lookup.
        if(agvWaypointMap != null && !agvWaypointMap.isEmpty()) {
            return agvWaypointMap.get(inWaypointName);
        }
        LOGGER.info("Local waypoint cache is cold for the yard key[" + inYardKey + "]: initializing it....");
        loadWaypointsForYardIfNeeded(inYardKey);
        // The map is read again through getWaypointMapForYardKey, so it exists here even if the
        // load failed; a name that is still absent gives null.
        return getWaypointMapForYardKey(inYardKey).get(inWaypointName);
    }

    /**
     * The check and the put run under the lock, so two threads cannot each create a separate map
     * for the same yard. The live map is returned, not a copy.
     */
    protected synchronized Map<String, IAhtWaypoint> getWaypointMapForYardKey(@NotNull Serializable inYardKey) {
        Map<String, IAhtWaypoint> agvWaypointMap;
        if (_waypointCache.containsKey(inYardKey)) {
            agvWaypointMap = _waypointCache.get(inYardKey);
        } else {
            agvWaypointMap = new ConcurrentHashMap<String, IAhtWaypoint>();
            _waypointCache.put(inYardKey, agvWaypointMap);
        }
        return agvWaypointMap;
    }

    /**
     * Loads the Yard entity by its key through HibernateApi and returns its bin model downcast to
     * YardBinModel.
     */
    protected static YardBinModel getYardBinModel(@NotNull Serializable inYardKey) {
        Yard yard = (Yard) HibernateApi.getInstance().get(Yard.class, inYardKey);
        return YardBinModel.downcast(yard.getYrdBinModel());

    }

    @NotNull
    protected static Serializable getYardKey() {
        UserContext userContext = ContextHelper.getThreadUserContext();
        if (userContext == null) {
            String errorMsg = "No transaction present: " + AbstractDriveDataProvider.class.getSimpleName() + " APIs can only be invoked from within a transaction";
            LOGGER.error("getDriveData: " + errorMsg);
            throw new IllegalStateException("No transaction present: " + AbstractDriveDataProvider.class.getSimpleName() + " APIs can only be invoked from within a transaction");
        }

        Serializable yardKey = ContextHelper.getThreadYardKey();
        if (yardKey == null) {
            String errorMsg = "Login scope is not yard: " + AbstractDriveDataProvider.class.getSimpleName() + " APIs can only be invoked when user is logged in the yard scope";
            LOGGER.error("getDriveData: " + errorMsg);
            throw new IllegalStateException("Login scope is not yard: " + AbstractDriveDataProvider.class.getSimpleName() + " APIs can only be invoked when user is logged in the yard scope");
        }
        return yardKey;
    }

    /**
     * The outer key is the yard key and the inner map goes from waypoint name to waypoint. Both
     * maps are concurrent, so getWaypointForYardKey can read them without taking the lock.
     */
    protected final Map<Serializable, Map<String, IAhtWaypoint>> _waypointCache = new ConcurrentHashMap<Serializable, Map<String, IAhtWaypoint>>();

    private static final Logger LOGGER = Logger.getLogger(AbstractDriveDataProvider.class);
}
