package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for the host platform's track spot (a spot along a rail track): only what this module calls. */
public class TrackSpot extends AbstractBin {

    private static final List<TrackSpot> ALL = new ArrayList<>();

    private RailTrack _track;
    private String _name;

    /** @return the spot of the given name on the track, made (and stored) when there is none */
    public static TrackSpot findOrCreateTrackSpot(final RailTrack inTrack, final String inName) {
        synchronized (ALL) {
            for (TrackSpot spot : ALL) {
                if (spot._track == inTrack && Objects.equals(spot._name, inName)) {
                    return spot;
                }
            }
        }
        TrackSpot spot = new TrackSpot();
        spot._track = inTrack;
        spot._name = inName;
        spot.setAbnName(inName);
        spot.setAbnParentBin(inTrack);
        synchronized (ALL) {
            ALL.add(spot);
        }
        HibernateApi.getInstance().save(spot);
        return spot;
    }

    /** @return the spots of the track with the given key, in the order they were made, or the reverse */
    public static List<TrackSpot> findAllSpotsForTrack(final Serializable inTrackGkey, final boolean inAscending) {
        List<TrackSpot> found = new ArrayList<>();
        synchronized (ALL) {
            for (TrackSpot spot : ALL) {
                if (spot._track != null && Objects.equals(spot._track.getPrimaryKey(), inTrackGkey)) {
                    found.add(spot);
                }
            }
        }
        if (!inAscending) {
            java.util.Collections.reverse(found);
        }
        return found;
    }
}
