package com.talbero.control.portal.optimization.rgc.snapshot.railcar;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A rail track of the RGC model with its line, trains and railcars.
 */
public interface IRgcRailTrack extends IIndexableObject {

    /**
     * Returns the rail track gkey.
     */
    @NotNull
    Long getRailTrackGkey();

    /**
     * Returns the line string.
     */
    @NotNull
    LineString getLineString();

    /**
     * Returns the rail track start point.
     */
    @NotNull
    Point getRailTrackStartPoint();

    /**
     * Returns the trains.
     */
    @NotNull
    List<IRgcTrain> getTrains();

    /**
     * Returns the railcars.
     */
    @NotNull
    List<IRgcRailcar> getRailcars();

    /**
     * Returns the mutator.
     */
    IRgcRailTrackMutator getMutator();

    /**
     * Returns the rail track name.
     */
    @NotNull
    String getRailTrackName();

}
