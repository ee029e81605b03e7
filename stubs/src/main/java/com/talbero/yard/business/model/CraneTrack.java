package com.talbero.yard.business.model;

import com.talbero.spatial.business.model.AbstractBin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for the host platform's crane track (a bin of a track plan): only what this module calls. */
public class CraneTrack extends AbstractBin {

    private static final List<CraneTrack> ALL = new ArrayList<>();

    private TrackPlan _trackPlan;
    private String _name;

    /** @return the crane track of the given name in the plan, or null */
    public static CraneTrack findCraneTrackFromPlanAndName(final TrackPlan inPlan, final String inName) {
        synchronized (ALL) {
            for (CraneTrack track : ALL) {
                if (track._trackPlan == inPlan && Objects.equals(track._name, inName)) {
                    return track;
                }
            }
        }
        return null;
    }

    /** Registers a crane track of the given name in the plan. */
    public static CraneTrack createCraneTrack(final TrackPlan inPlan, final String inName) {
        CraneTrack track = new CraneTrack();
        track._trackPlan = inPlan;
        track._name = inName;
        synchronized (ALL) {
            ALL.add(track);
        }
        return track;
    }
}
