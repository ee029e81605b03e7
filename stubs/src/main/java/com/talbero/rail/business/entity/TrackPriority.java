package com.talbero.rail.business.entity;

import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.rail.business.atoms.RailPriorityEnum;
import com.talbero.spatial.business.model.AbstractBin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stand-in for the host platform's track priority (a high priority or target completion time for a track or a train visit): only what this module calls. */
public class TrackPriority extends HibernatingEntity {

    private Long _rtrackprtyGkey;
    private Yard _rtrackprtyYard;
    private AbstractBin _rtrackprtyTrackPlan;
    private AbstractBin _rtrackprtyTrack;
    private TrainVisitDetails _rtrackprtyTrainVisit;
    private RailPriorityEnum _rtrackprtyPrioritizeBy;
    private Boolean _rtrackprtyIsHighPriority;
    private Date _rtrackprtyTargetCompletionTime;

    /** @return the stored priorities */
    @NotNull
    public static List<TrackPriority> findAllTrackPriorities() {
        List<TrackPriority> result = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("TrackPriority"))) {
            result.add((TrackPriority) found);
        }
        return result;
    }

    /** @return the stored priorities by track of the track plan with the given key */
    @NotNull
    public static List<TrackPriority> findTrackPriorityForTrackPlan(@Nullable final Serializable inTrackPlanGkey) {
        List<TrackPriority> result = new ArrayList<>();
        for (TrackPriority priority : findAllTrackPriorities()) {
            if (RailPriorityEnum.TRACK.equals(priority.getRtrackprtyPrioritizeBy()) && priority.getRtrackprtyTrackPlan() != null
                && priority.getRtrackprtyTrackPlan().getPrimaryKey() != null && priority.getRtrackprtyTrackPlan().getPrimaryKey().equals(inTrackPlanGkey)) {
                result.add(priority);
            }
        }
        return result;
    }

    /** @return the stored priorities by train visit */
    @NotNull
    public static List<TrackPriority> findTrackPriorityPrioritizeByTrainVisits() {
        List<TrackPriority> result = new ArrayList<>();
        for (TrackPriority priority : findAllTrackPriorities()) {
            if (RailPriorityEnum.TRAIN_VISIT.equals(priority.getRtrackprtyPrioritizeBy())) {
                result.add(priority);
            }
        }
        return result;
    }

    /** Marks the tracks of the plan as high priority. */
    public static void updateOrCreateHighPriorityForTrackPlan(@NotNull final AbstractBin inTrackPlan, @Nullable final Yard inYard,
                                                              @NotNull final List<AbstractBin> inTracks) {
        for (AbstractBin track : inTracks) {
            TrackPriority priority = findOrCreate(inYard, inTrackPlan, track, null);
            priority.setRtrackprtyIsHighPriority(Boolean.TRUE);
        }
    }

    /** Gives the tracks of the plan the target completion time. */
    public static void updateOrCreateTctPriorityForTrackPlan(@NotNull final AbstractBin inTrackPlan, @Nullable final Yard inYard,
                                                             @NotNull final List<AbstractBin> inTracks, @Nullable final Date inTargetCompletionTime) {
        for (AbstractBin track : inTracks) {
            TrackPriority priority = findOrCreate(inYard, inTrackPlan, track, null);
            priority.setRtrackprtyTargetCompletionTime(inTargetCompletionTime);
        }
    }

    /** Marks the train visits as high priority. */
    public static void updateOrCreateHighPriorityForTrainVisits(@Nullable final Yard inYard, @NotNull final List<TrainVisitDetails> inTrainVisits) {
        for (TrainVisitDetails trainVisit : inTrainVisits) {
            TrackPriority priority = findOrCreate(inYard, null, null, trainVisit);
            priority.setRtrackprtyIsHighPriority(Boolean.TRUE);
        }
    }

    /** Gives the train visits the target completion time. */
    public static void updateOrCreateTctPriorityForTrainVisits(@Nullable final Yard inYard, @NotNull final List<TrainVisitDetails> inTrainVisits,
                                                               @Nullable final Date inTargetCompletionTime) {
        for (TrainVisitDetails trainVisit : inTrainVisits) {
            TrackPriority priority = findOrCreate(inYard, null, null, trainVisit);
            priority.setRtrackprtyTargetCompletionTime(inTargetCompletionTime);
        }
    }

    private static TrackPriority findOrCreate(@Nullable final Yard inYard, @Nullable final AbstractBin inTrackPlan, @Nullable final AbstractBin inTrack,
                                              @Nullable final TrainVisitDetails inTrainVisit) {
        for (TrackPriority priority : findAllTrackPriorities()) {
            if (inTrack != null ? inTrack.equals(priority.getRtrackprtyTrack()) : inTrainVisit != null && inTrainVisit.equals(priority.getRtrackprtyTrainVisit())) {
                return priority;
            }
        }
        TrackPriority priority = new TrackPriority();
        priority.setRtrackprtyYard(inYard);
        priority.setRtrackprtyTrackPlan(inTrackPlan);
        priority.setRtrackprtyTrack(inTrack);
        priority.setRtrackprtyTrainVisit(inTrainVisit);
        priority.setRtrackprtyPrioritizeBy(inTrack != null ? RailPriorityEnum.TRACK : RailPriorityEnum.TRAIN_VISIT);
        HibernateApi.getInstance().save(priority);
        return priority;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _rtrackprtyGkey;
    }

    /** @return the rtrackprty gkey */
    public Long getRtrackprtyGkey() {
        return _rtrackprtyGkey;
    }

    /** Sets the rtrackprty gkey. */
    public void setRtrackprtyGkey(final Long inValue) {
        _rtrackprtyGkey = inValue;
    }

    /** Sets the rtrackprty yard. */
    public void setRtrackprtyYard(final Yard inValue) {
        _rtrackprtyYard = inValue;
    }

    /** @return the rtrackprty track plan */
    public AbstractBin getRtrackprtyTrackPlan() {
        return _rtrackprtyTrackPlan;
    }

    /** Sets the rtrackprty track plan. */
    public void setRtrackprtyTrackPlan(final AbstractBin inValue) {
        _rtrackprtyTrackPlan = inValue;
    }

    /** @return the rtrackprty track */
    public AbstractBin getRtrackprtyTrack() {
        return _rtrackprtyTrack;
    }

    /** Sets the rtrackprty track. */
    public void setRtrackprtyTrack(final AbstractBin inValue) {
        _rtrackprtyTrack = inValue;
    }

    /** @return the rtrackprty train visit */
    public TrainVisitDetails getRtrackprtyTrainVisit() {
        return _rtrackprtyTrainVisit;
    }

    /** Sets the rtrackprty train visit. */
    public void setRtrackprtyTrainVisit(final TrainVisitDetails inValue) {
        _rtrackprtyTrainVisit = inValue;
    }

    /** @return the rtrackprty prioritize by */
    public RailPriorityEnum getRtrackprtyPrioritizeBy() {
        return _rtrackprtyPrioritizeBy;
    }

    /** Sets the rtrackprty prioritize by. */
    public void setRtrackprtyPrioritizeBy(final RailPriorityEnum inValue) {
        _rtrackprtyPrioritizeBy = inValue;
    }

    /** @return the rtrackprty is high priority */
    public Boolean getRtrackprtyIsHighPriority() {
        return _rtrackprtyIsHighPriority;
    }

    /** Sets the rtrackprty is high priority. */
    public void setRtrackprtyIsHighPriority(final Boolean inValue) {
        _rtrackprtyIsHighPriority = inValue;
    }

    /** @return the rtrackprty target completion time */
    public Date getRtrackprtyTargetCompletionTime() {
        return _rtrackprtyTargetCompletionTime;
    }

    /** Sets the rtrackprty target completion time. */
    public void setRtrackprtyTargetCompletionTime(final Date inValue) {
        _rtrackprtyTargetCompletionTime = inValue;
    }
}
