package com.talbero.control.portal.optimization.rgc.snapshot.railcar;

import java.util.Date;
import java.util.List;

/**
 * An RGC train that can be changed.
 */
public interface IRgcTrainMutator extends IRgcTrain {

    /**
     * Sets the departure date.
     */
    Date setDepartureDate(Date inDepartureDate);

    /**
     * Sets the rail tracks.
     */
    void setRailTracks(List<IRgcRailTrack> inRailTracks);

    /**
     * Sets the railcars.
     */
    void setRailcars(List<IRgcRailcar> inRailcars);

}
