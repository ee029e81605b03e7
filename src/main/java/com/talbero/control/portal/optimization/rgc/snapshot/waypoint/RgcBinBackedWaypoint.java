/*
 * Wraps an AbstractBin as a waypoint. The bin's gkey and name become the waypoint's gkey and name
 * key, and the centroid of the supplied geometry becomes its point. It has no line string,
 * platform id or rail car id, and its tier starts at 1 and can be changed only through setTier.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.waypoint;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.spatial.business.model.AbstractBin;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This implementation of IRgcWaypoint uses underlying bins for placing units in the RGC
 *
 */
public class RgcBinBackedWaypoint extends AbstractIndexableObject implements IRgcWaypoint {


    public RgcBinBackedWaypoint(@NotNull AbstractBin inBin, @NotNull Geometry inCentroid){

        // A null bin leaves the gkey and name null instead of failing; the bin reference itself is
        // kept either way.
        _binGkey = inBin != null ? inBin.getAbnGkey() : null;
        _nameKey = inBin != null ? inBin.getAbnName() : null;
        _bin = inBin;
        _tier = 1;
        // Only the centroid of the given geometry is kept, computed once here; a null geometry
        // leaves it null.
        _centroid = inCentroid != null ? inCentroid.getCentroid() : null;
    }

    public Serializable getBinGkey() {
        return _binGkey;
    }

    public String getBinName() {
        return _nameKey;
    }

    @Override
    public Point getCentroid() {
        return _centroid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineString getLineString() {
        // Bin-backed waypoints carry no line string, so only the centroid places them.
        return null;
    }

    public AbstractBin getBin() {
        return _bin;
    }


    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Serializable getGkey() {
        // Returns the same value as getBinGkey, so the index key is the bin's gkey.
        return _binGkey;
    }


    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String getNameKey() {

        return _nameKey;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getTier() {

        return _tier;
    }

    public void setTier(int inTier) {

        _tier = inTier;
    }

    @Nullable
    @Override
    public Long getPlatformId() {
        return null;
    }

    @Nullable
    @Override
    public String getRailCarId() {
        return null;
    }

    protected static final Logger LOGGER = LogManager.getLogger(RgcBinBackedWaypoint.class);
    //property

    protected final Serializable _binGkey;
    protected final String _nameKey;
    protected final Point _centroid;
    protected final AbstractBin _bin;
    protected int _tier;
}
