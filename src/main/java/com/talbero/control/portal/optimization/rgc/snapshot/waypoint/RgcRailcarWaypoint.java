package com.talbero.control.portal.optimization.rgc.snapshot.waypoint;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * An implementation of IRgcWaypoint used to identify a position on a rail car in the RGC
 *
 */
public class RgcRailcarWaypoint extends AbstractIndexableObject implements IRgcWaypoint {

    public RgcRailcarWaypoint(String inRailCarId) {
        _railCarId = inRailCarId;
        // These defaults of platform 1, tier 1 and position 1 remain whenever slot parsing rejects
        // the slot.
        _platformId = 1L;
        _tier = 1;
        _containerPosition = 1;
    }

    /**
     * Railcar id of this waypoint
     *
     * @return RailcarId
     */
    @Override
    public String getRailCarId() {
        return _railCarId;
    }

    /**
     * Platform id of this waypoint
     *
     * @return PlatformId
     */
    @Override
    public Long getPlatformId() {
        return _platformId;
    }

    @Override
    public int getTier() {
        return _tier;
    }

    /**
     * Container position on the platform, starting at 1 for the front
     *
     * @return Container Position on platform
     */
    public int getContainerPosition() {
        // Positions 1 to 4 are the ones the factory's centroid calculation distinguishes, and
        // setContainerPosition does not check the range.
        return _containerPosition;
    }

    @Override
    public Point getCentroid() {
        return _centroid;
    }

    @Override
    public LineString getLineString() {
        return _lineString;
    }

    public Serializable getRailTrackGkey() {
        return _railTrackGkey;
    }

    /**
     * {@inheritDoc}
     *
     * @see IRgcWaypoint#getGkey()
     */
    @Override
    public Serializable getGkey() {
        return _gkey;
    }

    /**
     * {@inheritDoc}
     * @see IRgcWaypoint#getNameKey()
     */
    @Override
    public String getNameKey() {
        // Example: railcar "ABC1", platform 2 and tier 1 give "ABC121".
        return _railCarId + _platformId + _tier;
    }

    public void setRailCarId(String inRailCarId) {
        _railCarId = inRailCarId;
    }

    public void setPlatFormId(Long inPlatFormId) {
        _platformId = inPlatFormId;
    }

    public void setTier(int inTier) {
        _tier = inTier;
    }

    public void setContainerPosition(int inContainerPosition) {
        _containerPosition = inContainerPosition;
    }

    public void setCentroid(Point inCentroid) {
        _centroid = inCentroid;
    }

    public void setLineString(LineString inLineString) {
        _lineString = inLineString;
    }

    public void setRailTrackGkey(Serializable inRailTrackGkey) {
        _railTrackGkey = inRailTrackGkey;
    }

    private static final Logger LOGGER = LogManager.getLogger(RgcRailcarWaypoint.class);
    //property
    protected Serializable _railTrackGkey;
    protected String _railCarId;
    protected Long _platformId;
    protected int _tier;
    protected int _containerPosition;
    protected Point _centroid;
    protected LineString _lineString;
    //GKEY is generated per instance from a running counter
    protected final String _gkey = createGkey();


    private String createGkey() {
        // The counter is static and atomic, so every instance gets a distinct number even when
        // built concurrently. The gkey is fixed at construction and does not follow later
        // setRailCarId calls.
        return _railCarId + "-Waypoint-" + REF_COUNTER.incrementAndGet();
    }

    /**
     * Shared by all instances and never reset.
     */
    protected static final AtomicInteger REF_COUNTER = new AtomicInteger();
}
