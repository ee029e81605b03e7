package com.talbero.rail.business.entity;

import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for the host platform's railcar: only what this module calls. */
public class Railcar extends HibernatingEntity {

    private Long _rcarGkey;
    private String _rcarId;
    private RailcarType _rcarRailcarTemplateType;
    private Railroad _rcarRailroad;
    private RailcarDetails _rcarRailcarDetails;
    private Set<RailcarPlatform> _rcarPlatforms;
    private LifeCycleStateEnum _lifeCycleState;
    private double _rasUnitWeightKg;

    /** @return the stored Railcar entities */
    @NotNull
    public static java.util.List<Railcar> findAllRailcars() {
        java.util.List<Railcar> result = new java.util.ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Railcar"))) {
            result.add((Railcar) found);
        }
        return result;
    }

    /** @return the stored railcar with the given key, or null */
    @Nullable
    public static Railcar hydrate(@Nullable final java.io.Serializable inGkey) {
        return HibernateApi.getInstance().get(Railcar.class, inGkey);
    }

    /** @return the stored railcar with the given id, or null */
    @Nullable
    public static Railcar findRailcar(@Nullable final String inId) {
        for (Railcar railcar : findAllRailcars()) {
            if (inId != null && inId.equals(railcar.getRcarId())) {
                return railcar;
            }
        }
        return null;
    }

    /** @return a new stored railcar of the type and railroad, with details of its own (platforms are added with RailcarPlatform.createRailcarPlatform) */
    @NotNull
    public static Railcar createRailcar(@NotNull final String inId, @Nullable final RailcarType inType, @Nullable final Railroad inRailroad) {
        Railcar railcar = new Railcar();
        railcar.setRcarId(inId);
        railcar.setRcarRailcarTemplateType(inType);
        railcar.setRcarRailroad(inRailroad);
        railcar.setRcarPlatforms(new LinkedHashSet<>());
        RailcarDetails details = new RailcarDetails();
        if (inType != null && inType.getRcartypRailcarDetails() != null) {
            details.setRcdIsHighSide(inType.getRcartypRailcarDetails().getRcdIsHighSide());
        }
        HibernateApi.getInstance().save(details);
        railcar.setRcarRailcarDetails(details);
        HibernateApi.getInstance().save(railcar);
        return railcar;
    }

    /** @return the railcar with the given id, made when there is none */
    @NotNull
    public static Railcar findOrCreateRailcar(@NotNull final String inId, @Nullable final RailcarType inType, @Nullable final Railroad inRailroad) {
        Railcar railcar = findRailcar(inId);
        return railcar != null ? railcar : createRailcar(inId, inType, inRailroad);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _rcarGkey;
    }

    /** @return the rcar gkey */
    public Long getRcarGkey() {
        return _rcarGkey;
    }

    /** Sets the rcar gkey. */
    public void setRcarGkey(final Long inValue) {
        _rcarGkey = inValue;
    }

    /** @return the rcar id */
    public String getRcarId() {
        return _rcarId;
    }

    /** Sets the rcar id. */
    public void setRcarId(final String inValue) {
        _rcarId = inValue;
    }

    /** @return the rcar railcar template type */
    public RailcarType getRcarRailcarTemplateType() {
        return _rcarRailcarTemplateType;
    }

    /** Sets the rcar railcar template type. */
    public void setRcarRailcarTemplateType(final RailcarType inValue) {
        _rcarRailcarTemplateType = inValue;
    }

    /** Sets the rcar railroad. */
    public void setRcarRailroad(final Railroad inValue) {
        _rcarRailroad = inValue;
    }

    /** @return the rcar railcar details */
    public RailcarDetails getRcarRailcarDetails() {
        return _rcarRailcarDetails;
    }

    /** Sets the rcar railcar details. */
    public void setRcarRailcarDetails(final RailcarDetails inValue) {
        _rcarRailcarDetails = inValue;
    }

    /** @return the rcar platforms */
    public Set<RailcarPlatform> getRcarPlatforms() {
        return _rcarPlatforms;
    }

    /** Sets the rcar platforms. */
    public void setRcarPlatforms(final Set<RailcarPlatform> inValue) {
        _rcarPlatforms = inValue;
    }

    /** @return the life cycle state */
    public LifeCycleStateEnum getLifeCycleState() {
        return _lifeCycleState;
    }

    /** Sets the life cycle state. */
    public void setLifeCycleState(final LifeCycleStateEnum inValue) {
        _lifeCycleState = inValue;
    }

    /** @return the ras unit weight kg */
    public double getRasUnitWeightKg() {
        return _rasUnitWeightKg;
    }

    /** @return whether the railcar carries units two high: whether its details allow more than one tier per platform */
    public boolean isDoubleStacked() {
        return _rcarRailcarDetails != null && _rcarRailcarDetails.getRcdMaxTiersPerPlatform() != null && _rcarRailcarDetails.getRcdMaxTiersPerPlatform() > 1;
    }
}
