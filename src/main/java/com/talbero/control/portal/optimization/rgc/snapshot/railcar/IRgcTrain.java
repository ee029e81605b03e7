package com.talbero.control.portal.optimization.rgc.snapshot.railcar;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A train visit of the RGC model with its tracks and railcars.
 */
public interface IRgcTrain extends IIndexableObject {

    /**
     * Returns the train visit gkey.
     */
    @NotNull
    Long getTrainVisitGkey();

    /**
     * Returns the departure date.
     */
    @NotNull
    Date getDepartureDate();

    /**
     * Returns the rail tracks.
     */
    @NotNull
    List<IRgcRailTrack> getRailTracks();

    /**
     * Returns the railcars.
     */
    @NotNull
    List<IRgcRailcar> getRailcars();

    /**
     * Returns the mutator.
     */
    @NotNull
    IRgcTrainMutator getMutator();

}
