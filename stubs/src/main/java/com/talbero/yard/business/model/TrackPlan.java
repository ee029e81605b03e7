package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for the host platform's rail track plan (a bin of rail tracks under a yard bin model): only what this module calls. */
public class TrackPlan extends AbstractBin {

    private static final List<TrackPlan> ALL = new ArrayList<>();

    private AbstractBin _owner;
    private String _name;

    /** @return the track plans whose owner is the model */
    public static List<TrackPlan> findAllTrackPlansForYardBinModel(final YardBinModel inModel) {
        List<TrackPlan> found = new ArrayList<>();
        synchronized (ALL) {
            for (TrackPlan plan : ALL) {
                if (plan._owner == inModel) {
                    found.add(plan);
                }
            }
        }
        return found;
    }

    /** @return the track plan of the given name under the bin, or null */
    public static TrackPlan findTrackPlanFromParentBinAndName(final AbstractBin inParent, final String inName) {
        synchronized (ALL) {
            for (TrackPlan plan : ALL) {
                if (plan._owner == inParent && Objects.equals(plan._name, inName)) {
                    return plan;
                }
            }
        }
        return null;
    }

    /** @return the track plan of the given name under the bin, made (and stored) when there is none */
    public static TrackPlan findOrCreateTrackPlan(final AbstractBin inParent, final String inName) {
        TrackPlan plan = findTrackPlanFromParentBinAndName(inParent, inName);
        if (plan == null) {
            plan = new TrackPlan();
            plan._owner = inParent;
            plan._name = inName;
            plan.setAbnName(inName);
            plan.setAbnParentBin(inParent);
            synchronized (ALL) {
                ALL.add(plan);
            }
            HibernateApi.getInstance().save(plan);
        }
        return plan;
    }

    YardBinModel getYardBinModel() {
        return _owner instanceof YardBinModel ? (YardBinModel) _owner : null;
    }
}
