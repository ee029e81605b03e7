package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for the host platform's rail track (a bin of a track plan): only what this module calls. */
public class RailTrack extends AbstractBin {

    private static final List<RailTrack> ALL = new ArrayList<>();

    private TrackPlan _trackPlan;
    private String _trackName;
    private double _rasCachedTrackLength;

    /** @return the tracks of the plan */
    public static List<RailTrack> findAllRailTracksFromPlan(final TrackPlan inPlan) {
        List<RailTrack> found = new ArrayList<>();
        synchronized (ALL) {
            for (RailTrack track : ALL) {
                if (track._trackPlan == inPlan) {
                    found.add(track);
                }
            }
        }
        return found;
    }

    /** @return the track of the given name in the plan, made (and stored) when there is none */
    public static RailTrack findOrCreateRailTrack(final TrackPlan inPlan, final String inName) throws BizViolation {
        synchronized (ALL) {
            for (RailTrack track : ALL) {
                if (track._trackPlan == inPlan && Objects.equals(track._trackName, inName)) {
                    return track;
                }
            }
        }
        RailTrack track = new RailTrack();
        track._trackPlan = inPlan;
        track._trackName = inName;
        track.setAbnName(inName);
        track.setAbnParentBin(inPlan);
        synchronized (ALL) {
            ALL.add(track);
        }
        HibernateApi.getInstance().save(track);
        return track;
    }

    /** @return the names of the tracks of the model's track plans, in alphanumeric ascending order */
    public static List<String> getAllTrackNamesInAlphanumericAscOrder(final YardBinModel inModel) {
        List<String> names = new ArrayList<>();
        for (TrackPlan plan : TrackPlan.findAllTrackPlansForYardBinModel(inModel)) {
            for (RailTrack track : findAllRailTracksFromPlan(plan)) {
                names.add(track._trackName);
            }
        }
        names.sort(null);
        return names;
    }

    /** @return the track name of a name written as plan and track ("PLAN.TRACK" or "TRACK") */
    public static String getRailTrackNameString(final String inTrackNameWithPlan) {
        if (inTrackNameWithPlan == null) {
            return null;
        }
        int dot = inTrackNameWithPlan.lastIndexOf('.');
        return dot < 0 ? inTrackNameWithPlan : inTrackNameWithPlan.substring(dot + 1);
    }

    /** @return the track name */
    public String getTrackName() {
        return _trackName;
    }

    /** Sets the track name. */
    public void updateName(final String inName) {
        _trackName = inName;
        setAbnName(inName);
    }

    /** Sets the bin the track belongs to. */
    public void setParentBin(final AbstractBin inParent) {
        setAbnParentBin(inParent);
    }

    /** @return the track length last worked out for rail auto-stow */
    public double getRasCachedTrackLength() {
        return _rasCachedTrackLength;
    }

    /** Sets the track length worked out for rail auto-stow. */
    public void setRasCachedTrackLength(final double inLength) {
        _rasCachedTrackLength = inLength;
    }

    /** @return the tracks of the track plans of the model with the given key */
    public static List<RailTrack> getRailTracksInYard(final Serializable inModelGkey) {
        List<RailTrack> found = new ArrayList<>();
        YardBinModel model = HibernateApi.getInstance().get(YardBinModel.class, inModelGkey);
        if (model != null) {
            for (TrackPlan plan : TrackPlan.findAllTrackPlansForYardBinModel(model)) {
                found.addAll(findAllRailTracksFromPlan(plan));
            }
        }
        return found;
    }

    /** @return the track of the given name in the model with the given key, or null */
    public static RailTrack findRailTrack(final String inName, final Serializable inModelGkey) {
        for (RailTrack track : getRailTracksInYard(inModelGkey)) {
            if (Objects.equals(track._trackName, inName)) {
                return track;
            }
        }
        return null;
    }
}
