package com.talbero.control.portal.optimization.rgc.snapshot.railcar;

import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.List;

/**
 * An RGC rail track that can be changed.
 */
public interface IRgcRailTrackMutator extends IRgcRailTrack {

    /**
     * Sets the rail track start point.
     */
    void setRailTrackStartPoint(Point inStartPoint);

    /**
     * Sets the trains.
     */
    void setTrains(List<IRgcTrain> inTrains);

    /**
     * Sets the railcars.
     */
    void setRailcars(List<IRgcRailcar> inRailcars);

    /**
     * Sets the line string.
     */
    void setLineString(LineString inLineString);

}
