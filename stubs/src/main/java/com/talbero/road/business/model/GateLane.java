package com.talbero.road.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.road.business.atoms.GateLaneClassEnum;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's gate lane: only what this module calls. */
public class GateLane extends HibernatingEntity {

    private Long _laneGkey;
    private String _laneId;
    private GateLaneClassEnum _laneClass;
    private Gate _laneGate;

    /** @return the stored lane of the gate with the given id, made of the given class when there is none */
    @NotNull
    public static GateLane findOrCreateLane(@NotNull final String inId, @Nullable final GateLaneClassEnum inClass, @NotNull final Gate inGate) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("GateLane"))) {
            GateLane lane = (GateLane) found;
            if (inId.equals(lane.getLaneId()) && inGate.equals(lane.getLaneGate())) {
                return lane;
            }
        }
        GateLane lane = new GateLane();
        lane.setLaneId(inId);
        lane.setLaneClass(inClass);
        lane.setLaneGate(inGate);
        HibernateApi.getInstance().save(lane);
        return lane;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _laneGkey;
    }

    /** @return the lane gkey */
    public Long getLaneGkey() {
        return _laneGkey;
    }

    /** Sets the lane gkey. */
    public void setLaneGkey(final Long inValue) {
        _laneGkey = inValue;
    }

    /** @return the lane id */
    public String getLaneId() {
        return _laneId;
    }

    /** Sets the lane id. */
    public void setLaneId(final String inValue) {
        _laneId = inValue;
    }

    /** Sets the lane class. */
    public void setLaneClass(final GateLaneClassEnum inValue) {
        _laneClass = inValue;
    }

    /** @return the lane gate */
    public Gate getLaneGate() {
        return _laneGate;
    }

    /** Sets the lane gate. */
    public void setLaneGate(final Gate inValue) {
        _laneGate = inValue;
    }
}
