package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for the host platform's prestage group (named prestage locations of a track plan): only what this module calls. */
public class PrestageGroup extends HibernatingEntity {

    private static final List<PrestageGroup> ALL = new ArrayList<>();

    private Long _psgGkey;
    private TrackPlan _psgTrackPlan;
    private String _psgName;

    /** @return the groups of the track plan */
    public static List<PrestageGroup> findAllPrestageGroupsForTrackPlan(final TrackPlan inPlan) {
        List<PrestageGroup> found = new ArrayList<>();
        synchronized (ALL) {
            for (PrestageGroup group : ALL) {
                if (group._psgTrackPlan == inPlan) {
                    found.add(group);
                }
            }
        }
        return found;
    }

    /** @return the group of the given name in the track plan, made (and stored) when there is none */
    public static PrestageGroup findOrCreatePrestageGroup(final TrackPlan inPlan, final String inName) {
        for (PrestageGroup group : findAllPrestageGroupsForTrackPlan(inPlan)) {
            if (Objects.equals(group._psgName, inName)) {
                return group;
            }
        }
        PrestageGroup group = new PrestageGroup();
        group._psgTrackPlan = inPlan;
        group._psgName = inName;
        synchronized (ALL) {
            ALL.add(group);
        }
        HibernateApi.getInstance().save(group);
        return group;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _psgGkey;
    }

    /** @return the key */
    public Long getPsgGkey() {
        return _psgGkey;
    }

    /** Sets the key. */
    public void setPsgGkey(final Long inGkey) {
        _psgGkey = inGkey;
    }

    /** @return the track plan of the group */
    public TrackPlan getPsgTrackPlan() {
        return _psgTrackPlan;
    }
}
